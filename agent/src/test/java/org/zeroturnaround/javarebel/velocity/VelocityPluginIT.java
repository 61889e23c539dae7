/*
 * The test compiles Tool twice, into the classes dir named by rebel.xml and, with added(), into a
 * separate next dir, then runs App in a child JVM and reads its whole output and the agent log.
 * App merges twice, copies the new class file over the old one, prints "recompiled" as a marker,
 * then merges fifteen more times; the assertions split the output at that marker.
 */
package org.zeroturnaround.javarebel.velocity;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.runtime.RuntimeInstance;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.javarebel.java4.ItSupport;

/**
 * Velocity 1.7 under the packaged agent merges "$tool.name() $tool.added()" with app.Tool from a rebel.xml
 * class path dir; Velocity's ClassMap is patched by the Velocity plugin (a class reload listener that
 * rebuilds its method cache). Tool recompiled there with added(): the refused licence holds it back, so
 * the merges go on with the old class and leave $tool.added() unresolved.
 */
public class VelocityPluginIT {

  /** args: the rebel.xml dir and the recompiled Tool.class to put there after the first merges. */
  public static class App {
    public static void main(String[] args) throws Exception {
      RuntimeInstance velocity = new RuntimeInstance();
      // The null log chute keeps Velocity's own logging out of the output the test scans.
      velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
      velocity.init();
      merge(velocity);
      merge(velocity);
      File target = new File(args[0], "app/Tool.class");
      Files.copy(new File(args[1]).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      // Dated 10 seconds ahead so the copy counts as newer than the first class file even if both
      // land in the same second.
      target.setLastModified(System.currentTimeMillis() + 10000);
      System.out.println("recompiled");
      // Fifteen merges 300 ms apart give about 4.5 seconds for the change to be noticed and the
      // refusal printed.
      for (int i = 0; i < 15; i++) {
        Thread.sleep(300);
        merge(velocity);
      }
    }

    static void merge(RuntimeInstance velocity) throws Exception {
      VelocityContext context = new VelocityContext();
      context.put("tool", Class.forName("app.Tool").newInstance());
      StringWriter out = new StringWriter();
      // With the old Tool there is no added(), so Velocity leaves that reference as written:
      // "rebel $tool.added()".
      velocity.evaluate(context, out, "t", "$tool.name() $tool.added()");
      System.out.println("merged " + out);
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void patchedClassMapServesTheRebelClassAndTheLicenceHoldsBackItsRecompile() throws Exception {
    File web = tmp.newFolder("web");
    File classes = tmp.newFolder("classes");
    File next = tmp.newFolder("next");
    write(new File(web, "rebel.xml"), "<application><classpath><dir name=\"" + classes + "\"/></classpath></application>");
    compile(classes, "");
    compile(next, "public String added() { return \"added\"; }");
    String cp = web + File.pathSeparator + classes + File.pathSeparator + CLASSES + File.pathSeparator
        + jars(".*/(velocity-1\\.7|commons-collections-|commons-lang-)[^/]*\\.jar");
    String out = output(start(tmp.getRoot(), cp, new String[] { refusingLicenceServer(),
        App.class.getName(), classes.getPath(), new File(next, "app/Tool.class").getPath() }));
    String log = log(tmp.getRoot());

    assertTrue(out, out.contains("Plugin 'Velocity Plugin' (velocity_plugin) registered."));
    assertTrue(log, log.contains("processed by 'org.zeroturnaround.javarebel.velocity.cbp.ClassMapCBP"));
    int at = out.indexOf("recompiled");
    // Math.max covers a missing marker: at = -1 gives an empty before and this assertion fails;
    // substring(at) below would throw in that case.
    String before = out.substring(0, Math.max(at, 0));
    // First index below last index needs at least two such lines, one for each early merge.
    assertTrue(out, before.indexOf("merged rebel $tool.added()") < before.lastIndexOf("merged rebel $tool.added()"));
    String after = out.substring(at);
    assertTrue(out, after.contains(REFUSED));
    // The last unresolved merge must follow "RELOADING DISABLED", so merging went on with the old
    // class after reloading stopped.
    assertTrue(out, after.lastIndexOf("merged rebel $tool.added()") > after.indexOf("RELOADING DISABLED"));
    // "merged rebel added" would mean the recompiled method ran.
    assertFalse(out, after.contains("merged rebel added"));
    assertFalse(log, log.contains("failed, leaving it unchanged"));
  }

  /**
   * Both versions share src/app/Tool.java, which each call overwrites, and are compiled for
   * release 8.
   */
  private void compile(File dir, String method) throws Exception {
    ItSupport.compile(new File(tmp.getRoot(), "src/app/Tool.java"), "package app; public class Tool { public String name() { return \"rebel\"; } "
        + method + "}", "--release", "8", "-d", dir.getPath());
  }
}
