package org.zeroturnaround.javarebel.integration.spring.reactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

import com.talnolio.javarebel.java4.ItSupport;

import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/**
 * A Spring WebFlux app on Reactor Netty under the packaged agent: its config, an annotated controller and a
 * router function compiled into a rebel.xml dir. The WebFlux processors patch the dispatcher and the mapping
 * classes as they load, none fails, and both the controller's and the router's path answer.
 * The controller recompiled with a new @GetMapping: the change is held back by the licence check (the stand-in
 * refuses), the old mappings still answer and the new path stays 404.
 */
public class SpringWebFluxIT {

  /**
   * Serves the WebFlux context that scans the package args[0] on Reactor Netty at a free localhost port, prints the
   * port, stops when stdin closes.
   */
  public static class App {
    public static void main(String[] args) throws Exception {
      AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(args[0]);
      DisposableServer server = HttpServer.create().host("localhost").port(0)
          .handle(new ReactorHttpHandlerAdapter(WebHttpHandlerBuilder.applicationContext(ctx).build())).bindNow();
      System.out.println("port " + server.port());
      while (System.in.read() >= 0);
      server.disposeNow();
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final StringBuffer out = new StringBuffer();

  @Test
  public void newMappingHeldBackByTheLicenceCheck() throws Exception {
    File rebel = tmp.newFolder("rebel");
    write(new File(rebel, "rebel.xml"), "<application><classpath><dir name=\"" + rebel + "\"/></classpath></application>");
    String cp = new File("target/test-classes").getAbsolutePath();
    String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
    for (int i = 0; i < entries.length; i++) {
      if (entries[i].matches(".*/(spring-(core|jcl|beans|context|aop|expression|web|webflux)|reactor-|netty-|reactive-streams)[^/]*\\.jar")) {
        cp += File.pathSeparator + entries[i];
      }
    }
    cp = rebel + File.pathSeparator + cp;
    compile(rebel, cp, "Config", "@org.springframework.context.annotation.Configuration @org.springframework.web.reactive.config.EnableWebFlux"
        + " public class Config {}");
    compile(rebel, cp, "Routes", "@org.springframework.context.annotation.Configuration public class Routes {"
        + " @org.springframework.context.annotation.Bean public org.springframework.web.reactive.function.server.RouterFunction route() {"
        + " return org.springframework.web.reactive.function.server.RouterFunctions.route(org.springframework.web.reactive.function.server."
        + "RequestPredicates.GET(\"/r\"), r -> org.springframework.web.reactive.function.server.ServerResponse.ok().bodyValue(\"r\")); } }");
    compile(rebel, cp, "Hello", hello(""));
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    final Process p = ItSupport.start(tmp.getRoot(), cp, new String[] { "-Drebel.license.port=" + closed.getLocalPort(), App.class.getName(), "app" });
    new Thread() {
      public void run() {
        try {
          InputStream in = p.getInputStream();
          for (int c; (c = in.read()) >= 0; out.append((char) c));
        } catch (Exception e) {
        }
      }
    }.start();
    try {
      String port = null;
      for (long end = System.currentTimeMillis() + 40000; port == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
        String text = out.toString();
        int at = text.indexOf("port ");
        if (at >= 0 && text.indexOf('\n', at) > 0) port = text.substring(at + 5, text.indexOf('\n', at)).trim();
      }
      assertNotNull(out.toString(), port);
      String base = "http://localhost:" + port;
      assertEquals(out.toString(), "200 a", get(base + "/a"));
      assertEquals(out.toString(), "200 r", get(base + "/r"));
      assertEquals(out.toString(), "404", get(base + "/b"));
      Thread.sleep(1000); // a newer time stamp than the first class file
      compile(rebel, cp, "Hello", hello("@org.springframework.web.bind.annotation.GetMapping(\"/b\") public String b() { return \"b\"; }"));
      int recompiled = out.length();
      String refused = "COULD NOT ACQUIRE LICENSE FROM THE SERVER; RELOADING DISABLED!";
      for (long end = System.currentTimeMillis() + 20000; out.indexOf(refused, recompiled) < 0 && System.currentTimeMillis() < end; Thread.sleep(300)) {
        assertEquals(out.toString(), "200 a", get(base + "/a"));
      }
      assertTrue(out.toString(), out.indexOf(refused, recompiled) >= 0);
      assertEquals(out.toString(), "200 a", get(base + "/a"));
      assertEquals(out.toString(), "200 r", get(base + "/r"));
      assertEquals(out.toString(), "404", get(base + "/b"));
      String log = new String(IoUtil.getBytesAndClose(new FileInputStream(new File(tmp.getRoot(), "agent.log"))), "UTF-8");
      assertTrue(log, log.contains("Plugin 'Spring WebFlux plugin' (spring_plugin) registered."));
      String[] cbps = { "DispatcherHandlerCBP", "MappingRegistryCBP", "AbstractHandlerMethodMappingCBP", "ControllerMethodResolverCBP",
          "AbstractNamedValueArgumentResolverCBP", "RouterFunctionMappingCBP" };
      for (int i = 0; i < cbps.length; i++) {
        assertTrue(cbps[i] + "\n" + log, log.contains("processed by 'org.zeroturnaround.javarebel.integration.spring.reactive.cbp." + cbps[i]));
      }
      assertFalse(log, log.contains("failed, leaving it unchanged"));
    } finally {
      p.getOutputStream().close();
      p.waitFor();
    }
  }

  private static String hello(String more) {
    return "@org.springframework.web.bind.annotation.RestController public class Hello {"
        + " @org.springframework.web.bind.annotation.GetMapping(\"/a\") public String a() { return \"a\"; } " + more + " }";
  }

  private void compile(File dir, String cp, String name, String body) throws Exception {
    File src = new File(tmp.getRoot(), "src/app/" + name + ".java");
    src.getParentFile().mkdirs();
    write(src, "package app; " + body);
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", dir.getPath(), src.getPath()));
  }

  private static String get(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    int code = c.getResponseCode();
    return code != 200 ? String.valueOf(code) : code + " " + new String(IoUtil.getBytesAndClose(c.getInputStream()), "UTF-8");
  }

  private static void write(File f, String text) throws Exception {
    FileOutputStream o = new FileOutputStream(f);
    o.write(text.getBytes("UTF-8"));
    o.close();
  }
}
