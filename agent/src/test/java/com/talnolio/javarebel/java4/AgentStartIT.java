package com.talnolio.javarebel.java4;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the README example under the packaged agent jar: the banner is printed, the Velocity
 * plugin registers, and its processor patches ClassMap as the example loads it. A malformed
 * rebel.xml on the class path is reported and the start goes on. With Velocity in a loader of its
 * own (as in a web application), the plugin registers once that loader defines its first class.
 * Switched off in the settings file (-Drebel.properties), the plugin does not register.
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
}
