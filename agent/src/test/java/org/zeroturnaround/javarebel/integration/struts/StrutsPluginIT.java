package org.zeroturnaround.javarebel.integration.struts;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.javarebel.java4.ItSupport;

/**
 * example.StrutsApp (Struts 1.1 in Jetty) under the packaged agent: an action mapping added to
 * struts-config.xml while it runs is routed on the next request.
 */
public class StrutsPluginIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void actionMappingAddedToConfigIsRouted() throws Exception {
    String out = ItSupport.run(tmp.getRoot(), tmp.newFolder("web"), "example.StrutsApp", new String[] { "struts-1.1",
        "commons-digester-", "commons-beanutils-", "commons-collections-", "commons-logging-", "javax.servlet-api-",
        "javax.servlet.jsp-api-", "jetty-server-", "jetty-servlet-", "jetty-util-", "jetty-http-", "jetty-io-",
        "jetty-security-" }, tmp.getRoot() + "/web");

    assertTrue(out, out.contains("Plugin 'Struts 1 plugin' (struts_plugin) registered."));
    assertTrue(out, out.contains("a before: A"));
    assertTrue(out, out.contains("b before: status 400"));
    assertTrue(out, out.contains("b after: B"));
  }
}
