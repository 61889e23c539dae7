package com.talnolio.javarebel.java4;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the README example under the packaged agent jar: the banner is printed, the Velocity
 * plugin registers, and its processor patches ClassMap as the example loads it. A malformed
 * rebel.xml on the class path is reported and the start goes on. With Velocity in a loader of its
 * own (as in a web application), the plugin registers once that loader defines its first class.
 */
public class AgentStartIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void startsAgentRegistersPluginsAndPatchesOnLoad() throws Exception {
    String velocity = null;
    String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
    for (int i = 0; i < cp.length; i++) {
      if (cp[i].endsWith("velocity-1.7.jar")) velocity = cp[i];
    }
    String classes = new File("target/test-classes").getAbsolutePath();
    File bad = tmp.newFolder("bad");
    FileOutputStream xml = new FileOutputStream(new File(bad, "rebel.xml"));
    xml.write("<application><classpath><dir name=\"x\"></classpath>".getBytes("UTF-8"));
    xml.close();
    String java = System.getProperty("java.home") + "/bin/java";
    ProcessBuilder pb = new ProcessBuilder(Arrays.asList(new String[] { java,
        "-javaagent:" + System.getProperty("agent.jar"), "-Drebel.log=true", "-Drebel.metrics=false",
        "-cp", bad + File.pathSeparator + classes + File.pathSeparator + velocity, "example.Hello" }));
    pb.redirectErrorStream(true);
    Process p = pb.start();
    InputStream in = p.getInputStream();
    String out = new String(RuntimeInstall.read(in), "UTF-8");
    p.waitFor();

    assertTrue(out, out.contains("agent started"));
    assertTrue(out, out.contains("Failed to read rebel.xml"));
    assertTrue(out, out.contains("Plugin 'Velocity Plugin' (velocity_plugin) registered."));
    assertTrue(out, out.contains("ClassMap patched: true"));
  }

  @Test
  public void pluginRegistersForALoaderThatHoldsItsClasses() throws Exception {
    String velocity = null;
    String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
    for (int i = 0; i < cp.length; i++) {
      if (cp[i].endsWith("velocity-1.7.jar")) velocity = cp[i];
    }
    Process p = ItSupport.start(tmp.getRoot(), new File("target/test-classes").getAbsolutePath(), new String[] { "example.Hello", velocity });
    String out = new String(RuntimeInstall.read(p.getInputStream()), "UTF-8");
    p.waitFor();

    assertTrue(out, out.matches("(?s).*Plugin 'Velocity Plugin' \\(velocity_plugin\\) registered for java.net.URLClassLoader.*"));
    assertTrue(out, out.contains("ClassMap patched: true"));
  }
}
