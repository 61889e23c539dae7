package com.talnolio.javarebel.java4;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * Starts the README example under the packaged agent jar: the banner is printed, the Velocity
 * plugin registers, and its processor patches ClassMap as the example loads it.
 */
public class AgentStartIT {

  @Test
  public void startsAgentRegistersPluginsAndPatchesOnLoad() throws Exception {
    String velocity = null;
    String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
    for (int i = 0; i < cp.length; i++) {
      if (cp[i].endsWith("velocity-1.7.jar")) velocity = cp[i];
    }
    String classes = new File("target/test-classes").getAbsolutePath();
    String java = System.getProperty("java.home") + "/bin/java";
    ProcessBuilder pb = new ProcessBuilder(Arrays.asList(new String[] { java,
        "-javaagent:" + System.getProperty("agent.jar"), "-Drebel.log=true",
        "-cp", classes + File.pathSeparator + velocity, "example.Hello" }));
    pb.redirectErrorStream(true);
    Process p = pb.start();
    InputStream in = p.getInputStream();
    String out = new String(RuntimeInstall.read(in), "UTF-8");
    p.waitFor();

    assertTrue(out, out.contains("agent started"));
    assertTrue(out, out.contains("Plugin 'Velocity Plugin' (velocity_plugin) registered."));
    assertTrue(out, out.contains("ClassMap patched: true"));
  }
}
