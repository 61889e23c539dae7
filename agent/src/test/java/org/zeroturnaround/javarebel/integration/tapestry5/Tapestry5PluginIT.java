package org.zeroturnaround.javarebel.integration.tapestry5;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.javarebel.java4.ItSupport;

/**
 * example.TapestryApp (Tapestry 5.8 in Jetty, production mode left to its default) under the
 * packaged agent: a page template changed while it runs renders the new text.
 */
public class Tapestry5PluginIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void changedTemplateRendersNewText() throws Exception {
    String out = ItSupport.run(tmp.getRoot(), tmp.newFolder("web"), "example.TapestryApp", new String[] {
        "/org/apache/tapestry/", "javax.inject-", "javax.annotation-api-", "antlr-runtime-", "commons-codec-", "slf4j-api-",
        "javax.servlet-api-", "jetty-server-", "jetty-servlet-", "jetty-util-", "jetty-http-", "jetty-io-", "jetty-security-" },
        tmp.getRoot() + "/web");

    assertTrue(out, out.contains("Plugin 'Tapestry 5 plugin' (tapestry5_plugin) registered."));
    assertTrue(out, out.contains("page before: first text"));
    assertTrue(out, out.contains("page after: second text"));
  }
}
