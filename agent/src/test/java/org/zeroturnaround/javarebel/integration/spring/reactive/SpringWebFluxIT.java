package org.zeroturnaround.javarebel.integration.spring.reactive;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import com.talnolio.javarebel.ClassRegistry2;
import com.talnolio.javarebel.java4.ItSupport;

import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/**
 * A Spring WebFlux app on Reactor Netty under the packaged agent: its config, an annotated controller and a
 * router function compiled into a rebel.xml dir. The WebFlux processors patch the dispatcher and the mapping
 * classes as they load, none fails, and both the controller's and the router's path answer.
 * The controller recompiled with another @GetMapping path: the licence check (the stand-in refuses) holds it back
 * and the old path answers; then the app reloads it as a passed check would, and the new path answers, the old one
 * is 404. So is the router configuration recompiled with another route path (its check runs as the old route's
 * handler, a lambda in that class, answers).
 */
public class SpringWebFluxIT {

  /**
   * Serves the WebFlux context that scans the package args[0] on Reactor Netty at a free localhost port, prints the
   * port; reloads each class named on a line of stdin (the step that a passed licence check runs) and prints
   * "reloaded " and its name; stops when stdin closes.
   */
  public static class App {
    public static void main(String[] args) throws Exception {
      AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(args[0]);
      DisposableServer server = HttpServer.create().host("localhost").port(0)
          .handle(new ReactorHttpHandlerAdapter(WebHttpHandlerBuilder.applicationContext(ctx).build())).bindNow();
      System.out.println("port " + server.port());
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String name; (name = in.readLine()) != null;) {
        ClassRegistry2.getRuntime(App.class.getClassLoader()).reloadClass(name);
        System.out.println("reloaded " + name);
      }
      server.disposeNow();
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void changedPathsServedOnceReloaded() throws Exception {
    File rebel = tmp.newFolder("rebel");
    write(new File(rebel, "rebel.xml"), "<application><classpath><dir name=\"" + rebel + "\"/></classpath></application>");
    String cp = rebel + File.pathSeparator + CLASSES + File.pathSeparator
        + jars(".*/(spring-(core|jcl|beans|context|aop|expression|web|webflux)|reactor-|netty-|reactive-streams)[^/]*\\.jar");
    compile(rebel, cp, "Config", "@org.springframework.context.annotation.Configuration @org.springframework.web.reactive.config.EnableWebFlux"
        + " public class Config {}");
    compile(rebel, cp, "Routes", routes("/r"));
    compile(rebel, cp, "Hello", hello("/a"));
    Process p = start(tmp.getRoot(), cp, new String[] { refusingLicenceServer(), App.class.getName(), "app" });
    StringBuffer out = drain(p);
    try {
      String port = await(out, "port ", 0, 40000);
      assertNotNull(out.toString(), port);
      String base = "http://localhost:" + port;
      assertEquals(out.toString(), "200 a", get(base + "/a"));
      assertEquals(out.toString(), "200 r", get(base + "/r"));
      assertEquals(out.toString(), "404", get(base + "/b"));
      Thread.sleep(1000); // a newer time stamp than the first class file
      compile(rebel, cp, "Hello", hello("/b"));
      callUntilRefused(out, out.length(), base + "/a", "200 a");
      reload(p, out, "app.Hello");
      assertEquals(out.toString(), "200 a", get(base + "/b"));
      assertEquals(out.toString(), "404", get(base + "/a"));
      assertEquals(out.toString(), "200 r", get(base + "/r"));
      compile(rebel, cp, "Routes", routes("/s"));
      callUntilRefused(out, out.length(), base + "/r", "200 r");
      reload(p, out, "app.Routes");
      assertEquals(out.toString(), "200 r", get(base + "/s"));
      assertEquals(out.toString(), "404", get(base + "/r"));
      assertEquals(out.toString(), "200 a", get(base + "/b"));
      String log = log(tmp.getRoot());
      assertTrue(log, log.contains("Plugin 'Spring WebFlux plugin' (spring_plugin) registered."));
      String[] cbps = { "DispatcherHandlerCBP", "MappingRegistryCBP", "AbstractHandlerMethodMappingCBP", "ControllerMethodResolverCBP",
          "AbstractNamedValueArgumentResolverCBP", "RouterFunctionMappingCBP" };
      for (int i = 0; i < cbps.length; i++) {
        assertTrue(cbps[i] + "\n" + log, log.contains("processed by 'org.zeroturnaround.javarebel.integration.spring.reactive.cbp." + cbps[i]));
      }
      assertFalse(log, log.contains("failed, leaving it unchanged"));
    } finally {
      stop(p);
    }
  }

  private static String routes(String path) {
    return "@org.springframework.context.annotation.Configuration public class Routes {"
        + " @org.springframework.context.annotation.Bean public org.springframework.web.reactive.function.server.RouterFunction route() {"
        + " return org.springframework.web.reactive.function.server.RouterFunctions.route(org.springframework.web.reactive.function.server."
        + "RequestPredicates.GET(\"" + path + "\"), r -> org.springframework.web.reactive.function.server.ServerResponse.ok().bodyValue(\"r\")); } }";
  }

  private static String hello(String path) {
    return "@org.springframework.web.bind.annotation.RestController public class Hello {"
        + " @org.springframework.web.bind.annotation.GetMapping(\"" + path + "\") public String a() { return \"a\"; } }";
  }

  /** Has the app reload the class, as the licence check would once passed. */
  private static void reload(Process p, StringBuffer out, String name) throws Exception {
    int at = out.length();
    p.getOutputStream().write((name + "\n").getBytes("UTF-8"));
    p.getOutputStream().flush();
    assertNotNull(out.toString(), await(out, "reloaded " + name, at, 20000));
  }

  private void compile(File dir, String cp, String name, String body) throws Exception {
    ItSupport.compile(new File(tmp.getRoot(), "src/app/" + name + ".java"), "package app; " + body, "-cp", cp, "-d", dir.getPath());
  }
}
