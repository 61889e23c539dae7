package org.zeroturnaround.javarebel.integration.spring.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

import javax.tools.ToolProvider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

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
    String cp = new File("target/test-classes").getAbsolutePath();
    String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
    for (int i = 0; i < entries.length; i++) {
      if (entries[i].matches(".*/(spring-(core|jcl|beans|context|aop|expression|web|webmvc)|jetty-(server|servlet|http|io|util|security)|javax\\.servlet-api)-[^/]*\\.jar")) {
        cp += File.pathSeparator + entries[i];
      }
    }
    compile(rebel, cp, "lib", "Greeting", greeting("a"));
    cp = rebel + File.pathSeparator + cp;
    compile(rebel, cp, "app", "Config", "@org.springframework.context.annotation.Configuration @org.springframework.web.servlet.config.annotation.EnableWebMvc"
        + " @org.springframework.context.annotation.ComponentScan(\"app\") public class Config {}");
    compile(rebel, cp, "app", "Hello", hello(""));
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    File out = new File(tmp.getRoot(), "out.txt");
    File log = new File(tmp.getRoot(), "agent.log");
    ProcessBuilder pb = new ProcessBuilder(Arrays.asList(new String[] { System.getProperty("java.home") + "/bin/java",
        "-javaagent:" + System.getProperty("agent.jar"), "-Drebel.metrics=false", "-Drebel.base=" + tmp.newFolder("base"),
        "-Drebel.log=true", "-Drebel.log.file=" + log, "-Drebel.license.port=" + closed.getLocalPort(),
        "-cp", cp, App.class.getName(), "app" }));
    pb.redirectErrorStream(true).redirectOutput(out);
    Process p = pb.start();
    try {
      String port = null;
      for (long end = System.currentTimeMillis() + 60000; port == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
        String text = read(out);
        int at = text.indexOf("port ");
        if (at >= 0 && text.indexOf('\n', at) > 0) port = text.substring(at + 5, text.indexOf('\n', at)).trim();
      }
      assertNotNull(read(out), port);
      String base = "http://localhost:" + port;
      assertEquals(read(out), "200 a", get(base + "/a"));
      assertEquals(read(out), "404", get(base + "/b"));
      Thread.sleep(1000); // a newer time stamp than the first class file
      int recompiled = read(out).length();
      compile(rebel, cp, "lib", "Greeting", greeting("b"));
      compile(rebel, cp, "app", "Hello", hello("@org.springframework.web.bind.annotation.GetMapping(\"/b\") @org.springframework.web.bind.annotation.ResponseBody"
          + " public String b() { return \"b\"; }"));
      String refused = "COULD NOT ACQUIRE LICENSE FROM THE SERVER; RELOADING DISABLED!";
      for (long end = System.currentTimeMillis() + 20000; read(out).indexOf(refused, recompiled) < 0 && System.currentTimeMillis() < end; Thread.sleep(300)) {
        assertEquals(read(out), "200 a", get(base + "/a"));
      }
      assertTrue(read(out), read(out).indexOf(refused, recompiled) >= 0);
      assertEquals(read(out), "200 a", get(base + "/a"));
      assertEquals(read(out), "404", get(base + "/b"));
      String text = read(log);
      assertTrue(text, text.contains("Plugin 'Spring web plugin' (spring_plugin) registered."));
      assertTrue(text, text.contains("processed by 'org.zeroturnaround.javarebel.integration.spring.web.cbp.FrameworkServletCBP"));
      assertTrue(text, text.contains("processed by 'org.zeroturnaround.javarebel.integration.spring.web.cbp.AnnotationConfigWebApplicationContextCBP"));
      assertTrue(text, text.contains("scannedFilesMonitor: FileMonitorAdapter[" + new File(rebel, "app") + "]"));
      assertFalse(text, text.contains("failed, leaving it unchanged"));
    } finally {
      p.getOutputStream().close();
      p.waitFor();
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
    File src = new File(tmp.getRoot(), "src/" + pkg + "/" + name + ".java");
    src.getParentFile().mkdirs();
    write(src, "package " + pkg + "; " + body);
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", dir.getPath(), src.getPath()));
  }

  private static String get(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    int code = c.getResponseCode();
    return code != 200 ? String.valueOf(code) : code + " " + new String(IoUtil.getBytesAndClose(c.getInputStream()), "UTF-8");
  }

  private static String read(File f) throws Exception {
    return f.isFile() ? new String(IoUtil.getBytesAndClose(new FileInputStream(f)), "UTF-8") : "";
  }

  private static void write(File f, String text) throws Exception {
    FileOutputStream out = new FileOutputStream(f);
    out.write(text.getBytes("UTF-8"));
    out.close();
  }
}
