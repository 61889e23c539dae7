/*
 * Compiles a Spring Boot main class and an actuator endpoint into one dir, which its own rebel.xml
 * names as class path. The app starts in a separate JVM under the agent, with a licence server
 * that refuses, and the test waits for the port it prints. It checks the actuator link list and
 * the endpoint's answer. Then it recompiles Main to declare a new endpoint bean and polls until
 * the refusal shows in the output. After that, the new endpoint must be absent and the old one
 * must still answer. Last, the agent log must show the plug-in and its processors, with none
 * failing.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.javarebel.java4.ItSupport;

/**
 * A Spring Boot 2 app with the actuator on embedded Jetty under the packaged agent: its main class and an
 * @Endpoint bean compiled into a rebel.xml dir. The actuator processors patch endpoint discovery as it loads,
 * none fails, and /actuator lists the endpoint, which answers.
 */
public class SpringBootActuatorIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void discoveredEndpointAnswers() throws Exception {
    File rebel = tmp.newFolder("rebel");
    // The rebel.xml names the dir it sits in, so the classes compiled there are the ones the agent
    // watches.
    write(new File(rebel, "rebel.xml"), "<application><classpath><dir name=\"" + rebel + "\"/></classpath></application>");
    String cp = rebel.getPath();
    // Every file of target/boot2 is appended. The dir must exist: listFiles returns null otherwise
    // and the loop throws.
    File[] boot = new File("target/boot2").listFiles();
    for (int i = 0; i < boot.length; i++) {
      cp += File.pathSeparator + boot[i].getAbsolutePath();
    }
    cp += File.pathSeparator + jars(".*/(spring-(core|jcl|beans|context|aop|expression|web|webmvc)"
        + "|jetty-(server|servlet|http|io|util|security|webapp|xml)|javax\\.servlet-api)-[^/]*\\.jar");
    // main("") gives a Main with no extra members. Greeting is a @Component in package app, so
    // Spring Boot's component scan from Main picks it up.
    compile(rebel, cp, "Main", main(""));
    compile(rebel, cp, "Greeting", "@org.springframework.stereotype.Component @org.springframework.boot.actuate.endpoint.annotation.Endpoint(id = \"greeting\")"
        + " public class Greeting { @org.springframework.boot.actuate.endpoint.annotation.ReadOperation public String greet() { return \"hi\"; } }");
    Process p = start(tmp.getRoot(), cp, new String[] { refusingLicenceServer(), "app.Main",
        "--server.address=localhost", "--server.port=0", "--management.endpoints.web.exposure.include=health,greeting,farewell" });
    StringBuffer out = drain(p);
    try {
      String port = await(out, "port ", 0, 50000);
      // A missing port line fails with the whole output so far as the message.
      assertNotNull(out.toString(), port);
      String base = "http://localhost:" + port + "/actuator";
      String links = get(base);
      // The status comes first in get's result, so the "200 " prefix checks the status and the
      // body must hold the greeting link.
      assertTrue(links, links.startsWith("200 ") && links.contains(base + "/greeting"));
      assertEquals(out.toString(), "200 hi", get(base + "/greeting"));
      compile(rebel, cp, "Farewell", "@org.springframework.boot.actuate.endpoint.annotation.Endpoint(id = \"farewell\")"
          + " public class Farewell { @org.springframework.boot.actuate.endpoint.annotation.ReadOperation public String bye() { return \"bye\"; } }");
      // Main is recompiled with a @Bean method for Farewell; Farewell has no @Component, so this
      // method is the only way it becomes a bean.
      compile(rebel, cp, "Main", main("@org.springframework.context.annotation.Bean public Farewell farewell() { return new Farewell(); }"));
      // Only output past this length counts, so nothing printed before the recompile can end the
      // wait.
      int recompiled = out.length();
      // Polls every 300 ms for up to 20 s until the refusal text appears. Each pass checks that
      // the greeting link stays listed while the change is pending.
      for (long end = System.currentTimeMillis() + 20000; out.indexOf(REFUSED, recompiled) < 0 && System.currentTimeMillis() < end; Thread.sleep(300)) {
        assertTrue(out.toString(), get(base).contains(base + "/greeting"));
      }
      // The loop can also end by timeout, so the refusal is checked again here.
      assertTrue(out.toString(), out.indexOf(REFUSED, recompiled) >= 0);
      links = get(base);
      // After the refusal, the links still hold greeting and not farewell, because the recompiled
      // Main has not been applied.
      assertTrue(links, links.startsWith("200 ") && links.contains(base + "/greeting") && !links.contains(base + "/farewell"));
      assertEquals(out.toString(), "200 hi", get(base + "/greeting"));
      String log = log(tmp.getRoot());
      assertTrue(log, log.contains("Plugin 'Spring Boot Actuator Plugin' (spring_boot_actuator_plugin) registered."));
      assertTrue(log, log.contains("processed by 'org.zeroturnaround.javarebel.integration.spring.actuator.cbp.EndpointDiscovererCBP"));
      assertTrue(log, log.contains("processed by 'org.zeroturnaround.javarebel.integration.spring.actuator.cbp.EndpointDiscovererEndPointBeanCBP"));
      assertTrue(log, log.contains("processed by 'org.zeroturnaround.javarebel.integration.spring.actuator.cbp.AbstractWebMvcEndpointHandlerMappingCBP"));
      assertFalse(log, log.contains("failed, leaving it unchanged"));
    } finally {
      // Runs on failure too, so the app JVM does not outlive the test.
      stop(p);
    }
  }

  /**
   * Builds the source of Main. It runs Spring Boot with the given args, prints the web server's
   * port and blocks until stdin closes, then closes the context. more is added as extra class
   * members.
   */
  private static String main(String more) {
    return "@org.springframework.boot.autoconfigure.SpringBootApplication public class Main {"
        + " public static void main(String[] args) throws Exception {"
        + " org.springframework.context.ConfigurableApplicationContext c = org.springframework.boot.SpringApplication.run(Main.class, args);"
        + " System.out.println(\"port \" + ((org.springframework.boot.web.context.WebServerApplicationContext) c).getWebServer().getPort());"
        + " while (System.in.read() >= 0); c.close(); } " + more + " }";
  }

  private void compile(File dir, String cp, String name, String body) throws Exception {
    // The source goes to src/app/<name>.java under the temp root with "package app; " prepended,
    // and is compiled into dir against cp.
    ItSupport.compile(new File(tmp.getRoot(), "src/app/" + name + ".java"), "package app; " + body, "-cp", cp, "-d", dir.getPath());
  }
}
