package org.zeroturnaround.javarebel.integration.spring.actuator;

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
import org.zeroturnaround.javarebel.integration.util.IoUtil;

import com.talnolio.javarebel.java4.ItSupport;

/**
 * A Spring Boot 2 app with the actuator on embedded Jetty under the packaged agent: its main class and an
 * @Endpoint bean compiled into a rebel.xml dir. The actuator processors patch endpoint discovery as it loads,
 * none fails, and /actuator lists the endpoint, which answers.
 */
public class SpringBootActuatorIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final StringBuffer out = new StringBuffer();

  @Test
  public void discoveredEndpointAnswers() throws Exception {
    File rebel = tmp.newFolder("rebel");
    write(new File(rebel, "rebel.xml"), "<application><classpath><dir name=\"" + rebel + "\"/></classpath></application>");
    String cp = rebel.getPath();
    File[] boot = new File("target/boot2").listFiles();
    for (int i = 0; i < boot.length; i++) {
      cp += File.pathSeparator + boot[i].getAbsolutePath();
    }
    String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
    for (int i = 0; i < entries.length; i++) {
      if (entries[i].matches(".*/(spring-(core|jcl|beans|context|aop|expression|web|webmvc)|jetty-(server|servlet|http|io|util|security|webapp|xml)"
          + "|javax\\.servlet-api)-[^/]*\\.jar")) {
        cp += File.pathSeparator + entries[i];
      }
    }
    compile(rebel, cp, "Main", "@org.springframework.boot.autoconfigure.SpringBootApplication public class Main {"
        + " public static void main(String[] args) throws Exception {"
        + " org.springframework.context.ConfigurableApplicationContext c = org.springframework.boot.SpringApplication.run(Main.class, args);"
        + " System.out.println(\"port \" + ((org.springframework.boot.web.context.WebServerApplicationContext) c).getWebServer().getPort());"
        + " while (System.in.read() >= 0); c.close(); } }");
    compile(rebel, cp, "Greeting", "@org.springframework.stereotype.Component @org.springframework.boot.actuate.endpoint.annotation.Endpoint(id = \"greeting\")"
        + " public class Greeting { @org.springframework.boot.actuate.endpoint.annotation.ReadOperation public String greet() { return \"hi\"; } }");
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    final Process p = ItSupport.start(tmp.getRoot(), cp, new String[] { "-Drebel.license.port=" + closed.getLocalPort(), "app.Main",
        "--server.address=localhost", "--server.port=0", "--management.endpoints.web.exposure.include=health,greeting" });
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
      for (long end = System.currentTimeMillis() + 50000; port == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
        String text = out.toString();
        int at = text.indexOf("port ");
        if (at >= 0 && text.indexOf('\n', at) > 0) port = text.substring(at + 5, text.indexOf('\n', at)).trim();
      }
      assertNotNull(out.toString(), port);
      String base = "http://localhost:" + port + "/actuator";
      String links = get(base);
      assertTrue(links, links.startsWith("200 ") && links.contains(base + "/greeting"));
      assertEquals(out.toString(), "200 hi", get(base + "/greeting"));
      String log = new String(IoUtil.getBytesAndClose(new FileInputStream(new File(tmp.getRoot(), "agent.log"))), "UTF-8");
      assertTrue(log, log.contains("Plugin 'Spring Boot Actuator Plugin' (spring_boot_actuator_plugin) registered."));
      assertTrue(log, log.contains("processed by 'org.zeroturnaround.javarebel.integration.spring.actuator.cbp.EndpointDiscovererCBP"));
      assertTrue(log, log.contains("processed by 'org.zeroturnaround.javarebel.integration.spring.actuator.cbp.EndpointDiscovererEndPointBeanCBP"));
      assertTrue(log, log.contains("processed by 'org.zeroturnaround.javarebel.integration.spring.actuator.cbp.AbstractWebMvcEndpointHandlerMappingCBP"));
      assertFalse(log, log.contains("failed, leaving it unchanged"));
    } finally {
      p.getOutputStream().close();
      p.waitFor();
    }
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
