package org.zeroturnaround.javarebel.integration.spring.web;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import com.talnolio.javarebel.java4.ItSupport;

/**
 * A Spring Web MVC app (DispatcherServlet on embedded Jetty 9.4) under the packaged agent: its annotation
 * config, its @Controller and the lib.Greeting the controller answers from compiled into a rebel.xml dir,
 * so Spring introspects instrumented classes. The mapped path answers, an unmapped one is 404.
 * Greeting recompiled and the controller recompiled with a new @GetMapping method: the change is held
 * back by the licence check (the stand-in refuses), the refusal is printed, the old mapping still answers
 * with the old text, the new path stays 404, and no processor of a class loaded on the way is logged as failed.
 * The context's component scan is recorded on its bean factory, which watches the scanned package dir.
 */
public class SpringMvcIT {

  /**
   * Serves a DispatcherServlet over an annotation config context that scans the package args[0] at a free localhost
   * port, prints the port, stops when stdin closes.
   */
  public static class App {
    public static void main(String[] args) throws Exception {
      AnnotationConfigWebApplicationContext ctx = new AnnotationConfigWebApplicationContext();
      ctx.scan(args[0]);
      Server server = new Server(new InetSocketAddress("localhost", 0));
      ServletContextHandler context = new ServletContextHandler();
      context.addServlet(new ServletHolder(new DispatcherServlet(ctx)), "/");
      server.setHandler(context);
      server.start();
      System.out.println("port " + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
      while (System.in.read() >= 0);
      server.stop();
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void newMappingHeldBackByTheLicenceCheck() throws Exception {
    File rebel = tmp.newFolder("rebel");
    write(new File(rebel, "rebel.xml"), "<application><classpath><dir name=\"" + rebel + "\"/></classpath></application>");
    String cp = CLASSES + File.pathSeparator + jars(".*/(spring-(core|jcl|beans|context|aop|expression|web|webmvc)"
        + "|jetty-(server|servlet|http|io|util|security)|javax\\.servlet-api)-[^/]*\\.jar");
    compile(rebel, cp, "lib", "Greeting", greeting("a"));
    cp = rebel + File.pathSeparator + cp;
    compile(rebel, cp, "app", "Config", "@org.springframework.context.annotation.Configuration @org.springframework.web.servlet.config.annotation.EnableWebMvc"
        + " @org.springframework.context.annotation.ComponentScan(\"app\") public class Config {}");
    compile(rebel, cp, "app", "Hello", hello(""));
    Process p = start(tmp.getRoot(), cp, new String[] { refusingLicenceServer(), App.class.getName(), "app" });
    StringBuffer out = drain(p);
    try {
      String port = await(out, "port ", 0, 60000);
      assertNotNull(out.toString(), port);
      String base = "http://localhost:" + port;
      assertEquals(out.toString(), "200 a", get(base + "/a"));
      assertEquals(out.toString(), "404", get(base + "/b"));
      Thread.sleep(1000); // a newer time stamp than the first class file
      int recompiled = out.length();
      compile(rebel, cp, "lib", "Greeting", greeting("b"));
      compile(rebel, cp, "app", "Hello", hello("@org.springframework.web.bind.annotation.GetMapping(\"/b\") @org.springframework.web.bind.annotation.ResponseBody"
          + " public String b() { return \"b\"; }"));
      callUntilRefused(out, recompiled, base + "/a", "200 a");
      assertEquals(out.toString(), "200 a", get(base + "/a"));
      assertEquals(out.toString(), "404", get(base + "/b"));
      String text = log(tmp.getRoot());
      assertTrue(text, text.contains("Plugin 'Spring web plugin' (spring_plugin) registered."));
      assertTrue(text, text.contains("processed by 'org.zeroturnaround.javarebel.integration.spring.web.cbp.FrameworkServletCBP"));
      assertTrue(text, text.contains("processed by 'org.zeroturnaround.javarebel.integration.spring.web.cbp.AnnotationConfigWebApplicationContextCBP"));
      assertTrue(text, text.contains("scannedFilesMonitor: FileMonitorAdapter[" + new File(rebel, "app") + "]"));
      assertFalse(text, text.contains("failed, leaving it unchanged"));
    } finally {
      stop(p);
    }
  }

  private static String greeting(String text) {
    return "public class Greeting { public String text() { return \"" + text + "\"; } }";
  }

  private static String hello(String more) {
    return "@org.springframework.stereotype.Controller public class Hello {"
        + " @org.springframework.web.bind.annotation.GetMapping(\"/a\") @org.springframework.web.bind.annotation.ResponseBody"
        + " public String a() { return new lib.Greeting().text(); } " + more + " }";
  }

  private void compile(File dir, String cp, String pkg, String name, String body) throws Exception {
    ItSupport.compile(new File(tmp.getRoot(), "src/" + pkg + "/" + name + ".java"), "package " + pkg + "; " + body, "-cp", cp, "-d", dir.getPath());
  }
}
