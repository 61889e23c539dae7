/*
 * The test lays out three dirs (war, classes, web root), starts App in a child JVM under the
 * agent, then checks HTTP answers and scans the agent log. App plays the server container: a
 * proxied DeploymentUnit and phase context share one attachment store, App fills it with what the
 * processors read, runs them, and turns the parsed WebMetaData into an Undertow DeploymentInfo.
 * Test and App meet through the "port N" line App prints, which the test waits for in the drained
 * output.
 */
package org.zeroturnaround.javarebel.integration.wildfly.undertow;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.servlet.Servlet;

import org.jboss.as.controller.services.path.PathEntry;
import org.jboss.as.controller.services.path.PathManager;
import org.jboss.as.ee.structure.DeploymentType;
import org.jboss.as.ee.structure.DeploymentTypeMarker;
import org.jboss.as.server.deployment.Attachable;
import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.SimpleAttachable;
import org.jboss.as.server.deployment.module.ModuleSpecification;
import org.jboss.as.server.deployment.module.ResourceRoot;
import org.jboss.as.web.common.WarMetaData;
import org.jboss.metadata.web.spec.ServletMappingMetaData;
import org.jboss.metadata.web.spec.ServletMetaData;
import org.jboss.metadata.web.spec.WebMetaData;
import org.jboss.vfs.VFS;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.wildfly.extension.undertow.deployment.WarStructureDeploymentProcessor;
import org.wildfly.extension.undertow.deployment.WebParsingDeploymentProcessor;
import org.zeroturnaround.javarebel.integration.wildfly.undertow.cbp.WarStructureDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.integration.wildfly.undertow.cbp.WebParsingDeploymentProcessorCBP;

import com.talnolio.javarebel.java4.ItSupport;

import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.DeploymentManager;

/**
 * WildFly 10.1's own deployment processors under the packaged agent prepare a war dir: the WildFly plugin's
 * processors patch WarStructureDeploymentProcessor (its WEB-INF/lib jar is mounted through JrVFSHelper, which
 * monitors it) and WebParsingDeploymentProcessor (the web.xml of the rebel.xml web root stands in for the
 * deployed one). The parsed servlets and mappings are deployed on Undertow 1.4 (DeploymentManager); the servlet
 * class comes from the rebel.xml class path dir. HTTP answers at the web root's mapping, not at the deployed one;
 * the servlet recompiled in the dir is held back by the refused licence and the old code keeps answering.
 */
public class UndertowIT {

  /** Deploys the war dir args[0] at a free localhost port, prints the port, stops when stdin closes. */
  public static class App {
    /**
     * args[0] is the war dir path.
     */
    public static void main(String[] args) throws Exception {
      // The one store behind every attachment: processors that put or get attachments on the unit
      // all reach this object.
      final SimpleAttachable attachments = new SimpleAttachable();
      // Methods declared on Attachable go to the store, getName answers "app.war", and any other
      // unit method returns null.
      final DeploymentUnit unit = (DeploymentUnit) Proxy.newProxyInstance(App.class.getClassLoader(), new Class[] { DeploymentUnit.class },
          new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
              if (m.getDeclaringClass() == Attachable.class) {
                try {
                  return m.invoke(attachments, a);
                } catch (InvocationTargetException e) {
                  // Unwraps the reflective wrapper so a processor sees the store's own exception
                  // rather than InvocationTargetException.
                  throw e.getCause();
                }
              }
              return "getName".equals(m.getName()) ? "app.war" : null;
            }
          });
      // The processors only need the unit from the context; every other call answers null.
      DeploymentPhaseContext context = (DeploymentPhaseContext) Proxy.newProxyInstance(App.class.getClassLoader(),
          new Class[] { DeploymentPhaseContext.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] a) {
              return "getDeploymentUnit".equals(m.getName()) ? unit : null;
            }
          });
      // what the server attaches before these processors: the root, its type, module spec, overlays, temp dir
      unit.putAttachment(Attachments.DEPLOYMENT_ROOT, new ResourceRoot(VFS.getChild(new File(args[0]).getCanonicalPath()), null));
      DeploymentTypeMarker.setType(DeploymentType.WAR, unit);
      unit.putAttachment(Attachments.MODULE_SPECIFICATION, new ModuleSpecification());
      unit.putAttachment(Attachments.DEPLOYMENT_OVERLAY_LOCATIONS, new HashMap());
      unit.putAttachment(org.jboss.as.ee.structure.Attachments.SPEC_DESCRIPTOR_PROPERTY_REPLACEMENT, Boolean.FALSE);
      // PathResolver is a nested type loaded by name; getDeclaredConstructor with setAccessible
      // reaches the PathEntry constructor whatever its access.
      Class resolver = Class.forName("org.jboss.as.controller.services.path.PathEntry$PathResolver");
      Constructor c = PathEntry.class.getDeclaredConstructor(new Class[] { String.class, String.class, String.class, boolean.class, resolver });
      c.setAccessible(true);
      // The temp-dir entry points at the war dir's parent, e.g. .../junit123/app.war gives
      // .../junit123, the test's temporary root; the resolver proxy just returns its second
      // argument.
      final Object temp = c.newInstance(new Object[] { "jboss.server.temp.dir", new File(args[0]).getParent(), null, Boolean.FALSE,
          Proxy.newProxyInstance(App.class.getClassLoader(), new Class[] { resolver }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] a) {
              return a[1];
            }
          }) });
      // Every getPathEntry call gets that one temp entry, whatever name is asked for; other calls
      // return null.
      unit.putAttachment(Attachments.PATH_MANAGER, (PathManager) Proxy.newProxyInstance(App.class.getClassLoader(),
          new Class[] { PathManager.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] a) {
              return "getPathEntry".equals(m.getName()) ? temp : null;
            }
          }));
      // Structure before parsing, in deployment order; both work on the shared store, and
      // WarMetaData is read from it only after both have run.
      new WarStructureDeploymentProcessor(null).deploy(context);
      new WebParsingDeploymentProcessor().deploy(context);

      // If parsing attached no WarMetaData, getAttachment gives null and this line throws, so App
      // ends before printing a port and the test's await finds none.
      WebMetaData web = ((WarMetaData) unit.getAttachment(WarMetaData.ATTACHMENT_KEY)).getWebMetaData();
      // Servlet classes load through App's own loader, whose class path includes the classes dir
      // named in rebel.xml, so app.Hello comes from there.
      DeploymentInfo info = Servlets.deployment().setClassLoader(App.class.getClassLoader()).setContextPath("/").setDeploymentName("app.war");
      // Registers each parsed servlet by name with its class; with the web root's web.xml that is
      // hello mapped to app.Hello.
      for (Iterator it = web.getServlets().iterator(); it.hasNext();) {
        ServletMetaData s = (ServletMetaData) it.next();
        info.addServlet(Servlets.servlet(s.getServletName(), (Class<? extends Servlet>) Class.forName(s.getServletClass())));
      }
      for (Iterator it = web.getServletMappings().iterator(); it.hasNext();) {
        ServletMappingMetaData m = (ServletMappingMetaData) it.next();
        // Mappings attach by servlet name, so hello gets "/hello" from the web root's web.xml and
        // "/deployed" stays unmapped, which is why it answers 404.
        info.getServlets().get(m.getServletName()).addMappings(m.getUrlPatterns());
      }
      // deploy builds the deployment; start returns the handler that the Undertow listener serves.
      DeploymentManager manager = Servlets.defaultContainer().addDeployment(info);
      manager.deploy();
      // Port 0 lets the OS pick a free port; the real one is read back from the first listener and
      // printed.
      Undertow server = Undertow.builder().addHttpListener(0, "localhost").setHandler(manager.start()).build();
      server.start();
      System.out.println("port " + ((InetSocketAddress) ((Undertow.ListenerInfo) server.getListenerInfo().get(0)).getAddress()).getPort());
      while (System.in.read() >= 0);
      // Reached only when stdin hits end of stream and read returns -1.
      server.stop();
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void servletFromTheRebelXmlDirsOnUndertow() throws Exception {
    // The war as deployed, plus the classes dir and web root that its rebel.xml names.
    File war = tmp.newFolder("app.war");
    File classes = tmp.newFolder("classes");
    File web = tmp.newFolder("web");
    new File(war, "WEB-INF/lib").mkdirs();
    // The two web.xml files differ only in url-pattern, so which path answers shows which file was
    // parsed: "/deployed" in the war, "/hello" in the web root.
    write(new File(war, "WEB-INF/web.xml"), webXml("/deployed"));
    write(new File(web, "WEB-INF/web.xml"), webXml("/hello"));
    // rebel.xml at the war root: its classpath dir is classes, and its web link maps "/" to the
    // web dir.
    write(new File(war, "rebel.xml"), "<application><classpath><dir name=\"" + classes + "\"/></classpath>"
        + "<web><link target=\"/\"><dir name=\"" + web + "\"/></link></web></application>");
    // A jar with one empty entry, just so WEB-INF/lib holds an archive for the structure step to
    // mount and monitor.
    JarOutputStream lib = new JarOutputStream(new FileOutputStream(new File(war, "WEB-INF/lib/lib.jar")));
    lib.putNextEntry(new ZipEntry("lib.txt"));
    lib.close();
    // Hello printing "a" goes only into classes, never into the war.
    compile(classes, "a");
    // The war dir is on the class path so its rebel.xml is visible; then classes, the test
    // classes, and the Undertow, JBoss, WildFly and servlet API jars.
    String cp = war + File.pathSeparator + classes + File.pathSeparator + CLASSES + File.pathSeparator
        + jars(".*/(io/undertow|org/jboss|org/wildfly|javax/servlet/javax.servlet-api)/.*");
    // Starts App in a new JVM with the refusing licence server and java.security opened to unnamed
    // modules.
    Process p = start(tmp.getRoot(), cp, new String[] { refusingLicenceServer(),
        "--add-opens", "java.base/java.security=ALL-UNNAMED", App.class.getName(), war.getPath() });
    StringBuffer out = drain(p);
    try {
      // Waits up to 40 seconds for the "port " line.
      String port = await(out, "port ", 0, 40000);
      assertNotNull(out.toString(), port);
      String base = "http://localhost:" + port;
      assertEquals(out.toString(), "200 a", get(base + "/hello"));
      assertEquals(out.toString(), "404", get(base + "/deployed"));
      Thread.sleep(1000); // a newer time stamp than the first class file
      compile(classes, "b");
      callUntilRefused(out, 0, base + "/hello", "200 a");
      // After the refusal the old class still answers "a", not the recompiled "b".
      assertEquals(out.toString(), "200 a", get(base + "/hello"));
      String log = log(tmp.getRoot());
      assertTrue(log, log.contains("Plugin 'WildFly plugin' (wildfly_plugin) registered."));
      assertTrue(log, log.contains("processed by '" + WarStructureDeploymentProcessorCBP.class.getName()));
      assertTrue(log, log.contains("processed by '" + WebParsingDeploymentProcessorCBP.class.getName()));
      // Canonical path, because App built the deployment root from the war's canonical path and
      // the logged archive path follows it.
      assertTrue(log, log.contains("Archive in path: '" + new File(war, "WEB-INF/lib/lib.jar").getCanonicalPath() + "' will be monitored"));
      assertTrue(log, log.contains("Using web.xml from rebel sources: " + new File(web, "WEB-INF/web.xml")));
      assertFalse(log, log.contains("failed, leaving it unchanged"));
    } finally {
      stop(p);
    }
  }

  /**
   * Same servlet element each time; only the url-pattern varies.
   */
  private static String webXml(String pattern) {
    return "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><servlet><servlet-name>hello</servlet-name>"
        + "<servlet-class>app.Hello</servlet-class></servlet><servlet-mapping><servlet-name>hello</servlet-name>"
        + "<url-pattern>" + pattern + "</url-pattern></servlet-mapping></web-app>";
  }

  /**
   * Compiled for release 8 against just the servlet API jar; each call overwrites
   * src/app/Hello.java and the Hello class file in dir.
   */
  private void compile(File dir, String text) throws Exception {
    ItSupport.compile(new File(tmp.getRoot(), "src/app/Hello.java"), "package app; public class Hello extends javax.servlet.http.HttpServlet {"
        + " protected void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r) throws java.io.IOException {"
        + " r.getWriter().print(\"" + text + "\"); } }", "--release", "8", "-cp",
        location(Servlet.class), "-d", dir.getPath());
  }
}
