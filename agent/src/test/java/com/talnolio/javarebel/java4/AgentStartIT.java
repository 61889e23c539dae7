package com.talnolio.javarebel.java4;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.ResourceIntegration;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;

/**
 * Starts the README example under the packaged agent jar: the banner is printed, the Velocity
 * plugin registers, and its processor patches ClassMap as the example loads it. A malformed
 * rebel.xml on the class path is reported and the start goes on. With Velocity in a loader of its
 * own (as in a web application), the plugin registers once that loader defines its first class.
 * Switched off in the settings file (-Drebel.properties), the plugin does not register.
 * The start installs the file event service: {@link FileEvents} is told of each file added, changed
 * and removed, in a sub-dir too, until it is removed.
 */
public class AgentStartIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void startsAgentRegistersPluginsAndPatchesOnLoad() throws Exception {
    File bad = tmp.newFolder("bad");
    write(new File(bad, "rebel.xml"), "<application><classpath><dir name=\"x\"></classpath>");
    String out = output(start(tmp.getRoot(), bad + File.pathSeparator + CLASSES + File.pathSeparator
        + jars(".*velocity-1\\.7\\.jar"), new String[] { "example.Hello" }));

    assertTrue(out, out.contains("agent started"));
    assertTrue(out, out.contains("Failed to read rebel.xml"));
    assertTrue(out, out.contains("Plugin 'Velocity Plugin' (velocity_plugin) registered."));
    assertTrue(out, out.contains("ClassMap patched: true"));
  }

  @Test
  public void pluginRegistersForALoaderThatHoldsItsClasses() throws Exception {
    String out = output(start(tmp.getRoot(), CLASSES, new String[] { "example.Hello",
        jars(".*velocity-1\\.7\\.jar") }));

    assertTrue(out, out.matches("(?s).*Plugin 'Velocity Plugin' \\(velocity_plugin\\) registered for java.net.URLClassLoader.*"));
    assertTrue(out, out.contains("ClassMap patched: true"));
  }

  @Test
  public void pluginSwitchedOffInTheSettingsFile() throws Exception {
    File props = new File(tmp.getRoot(), "settings.properties");
    write(props, "rebel.velocity_plugin=false\n");
    String out = output(start(tmp.getRoot(), CLASSES + File.pathSeparator + jars(".*velocity-1\\.7\\.jar"),
        new String[] { "-Drebel.properties=" + props, "example.Hello" }));

    assertFalse(out, out.contains("Velocity Plugin"));
    assertTrue(out, out.contains("ClassMap patched: false"));
    assertTrue(log(tmp.getRoot()), log(tmp.getRoot()).contains("disabled by rebel.velocity_plugin=false"));
  }

  @Test
  public void fileEventServiceTellsAddChangeRemoveUntilRemoved() throws Exception {
    String out = output(start(tmp.getRoot(), CLASSES, new String[] { FileEvents.class.getName(), tmp.newFolder("w").getPath() }));

    assertEquals(out.substring(out.indexOf("enabled=")), "enabled=true added=true\nadd a.txt\nchange a.txt\nadd sub/b.txt\nremove a.txt\ndone\n");
  }

  /** The child's main: registers itself for the dir (args[0]) through the factory, then changes files there. */
  public static class FileEvents implements FileEventListener {
    private static File dir;

    public static void main(String[] args) throws Exception {
      dir = new File(args[0]);
      FileEvents listener = new FileEvents();
      ResourceIntegration ri = ResourceIntegrationFactory.getInstance();
      System.out.println("enabled=" + ri.isEnabled() + " added=" + ri.addFileListener(dir, listener));
      File a = new File(dir, "a.txt");
      step(a, "one");
      step(a, "three");
      step(new File(dir, "sub/b.txt"), "two");
      a.delete();
      step(null, null);
      ri.removeFileListener(listener);
      step(new File(dir, "c.txt"), "four");
      System.out.println("done");
    }

    /** Writes text to f (when given) and waits for the events. */
    private static void step(File f, String text) throws Exception {
      if (f != null) write(f, text);
      Thread.sleep(1200);
    }

    private static void print(String event, File f) {
      System.out.println(event + " " + f.getPath().substring(dir.getPath().length() + 1).replace(File.separatorChar, '/'));
    }

    public boolean isRecursive() {
      return true;
    }

    public void onFileAdd(File file) {
      print("add", file);
    }

    public void onFileChange(File file) {
      print("change", file);
    }

    public void onFileRemove(File file) {
      print("remove", file);
    }

    public void onFileDirty(File file) {
      print("dirty", file);
    }

    public void onFailure() {
      System.out.println("failure");
    }
  }
}
