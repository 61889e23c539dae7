/*
 * Runs example.LogbackApp under the agent through ItSupport.run, with the conf folder passed in
 * and Logback and SLF4J jars chosen by name prefix, then checks the captured output for the plugin
 * registration and for debug being off before and on after.
 */
package org.zeroturnaround.jrebel.integration.logback;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.javarebel.java4.ItSupport;

/**
 * example.LogbackApp under the packaged agent: its logback.xml level raised to DEBUG while it
 * runs applies to the next log call.
 */
public class LogbackPluginIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void levelChangedInLogbackXmlAppliesToNextLogCall() throws Exception {
    File conf = tmp.newFolder("conf");
    File xml = new File(conf, "logback.xml");
    // The root level starts at INFO, so the app's first check is expected to print "debug before:
    // false".
    ItSupport.write(xml, "<configuration><root level=\"INFO\"/></configuration>");
    String output = ItSupport.run(tmp.getRoot(), conf, "example.LogbackApp", new String[] { "logback-classic-", "logback-core-", "slf4j-api-" },
        conf.getPath());

    assertTrue(output, output.contains("Plugin 'Logback plugin' (logback_plugin) registered."));
    assertTrue(output, output.contains("debug before: false"));
    assertTrue(output, output.contains("debug after: true"));
  }
}
