package com.talnolio.javarebel.java4;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.javarebel.ClassRegistry2;

import stubs.metrics.MetricsCollector;

/**
 * Starts the example under the packaged agent with rebel.metrics.url pointed at the collector
 * stand-in: the startup message arrives (after the executor's initial delay of 20 s) with the
 * fields StartupMessage fills, then the reload message of app.Tool, reloaded behind the refused
 * licence. With rebel.metrics=false nothing arrives; with the endpoint down the application runs on
 * and each failed send is one log line.
 */
public class StartupReportIT {

  /**
   * The example, then app.Tool (args: its rebel.xml class dir, its recompiled class file) changed and, once the
   * licence refusal is logged, reloaded; kept running past the reporting executor's initial delay.
   */
  public static class App {
    public static void main(String[] args) throws Exception {
      example.Hello.main(new String[0]);
      Object tool = Class.forName("app.Tool").newInstance();
      File target = new File(args[0], "app/Tool.class");
      Files.copy(new File(args[1]).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      target.setLastModified(System.currentTimeMillis() + 10000);
      for (int i = 0; i < 100 && !read(new File(System.getProperty("rebel.log.file"))).contains(REFUSED); i++) {
        tool.toString(); // asks the class watcher, and for the changed class the licence server
        Thread.sleep(200);
      }
      ClassRegistry2.getRuntime(tool.getClass().getClassLoader()).reloadClass("app.Tool");
      System.out.println("reloaded");
      Thread.sleep(Long.getLong("it.wait").longValue());
      System.out.println("still running");
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final MetricsCollector collector;

  public StartupReportIT() throws Exception {
    collector = new MetricsCollector();
  }

  @After
  public void stop() {
    collector.stop();
  }

  @Test
  public void startupMessageReachesCollector() throws Exception {
    Process p = start(60000, "-Drebel.user=it-user");
    StringBuffer out = drain(p);
    String body = collector.awaitBody(0, 60000);
    String reload = collector.awaitBody(1, 10000);
    p.destroy();
    assertNotNull(out.toString(), body);
    assertTrue(body, body.contains("\"event\":\"startup\""));
    assertTrue(body, body.contains("\"startup.count-total\":\"1\""));
    assertTrue(body, body.contains("\"startup-count\":\"1\""));
    assertTrue(body, body.contains("\"startup.first-time\":\"20"));
    assertTrue(body, body.contains("\"user-name\":\"it-user\""));
    assertTrue(body, body.contains("\"startup-mode\":\"standalone\""));
    assertNotNull(out.toString(), reload);
    assertTrue(reload, reload.contains("\"event\":\"reload\""));
  }

  @Test
  public void nothingSentWhenSwitchedOff() throws Exception {
    String out = output(start(25000, "-Drebel.metrics=false"));
    assertTrue(out, out.contains("reloaded") && out.contains("still running"));
    assertNull(collector.awaitBody(0, 0));
  }

  @Test
  public void endpointDownIsLoggedOnce() throws Exception {
    collector.stop();
    Process p = start(30000, "-Drebel.log=true");
    String out = output(p);
    assertEquals(0, p.waitFor());
    assertTrue(out, out.contains("still running"));
    String text = log(tmp.getRoot());
    assertEquals(text, 1, text.split("Usage report 'startup' not sent", -1).length - 1);
    String sends = text.substring(text.indexOf("Usage report"));
    assertEquals(text, 2, sends.split("Connection refused", -1).length - 1); // startup and reload, one line each
  }

  private Process start(long wait, String props) throws Exception {
    File web = tmp.newFolder("web"), classes = tmp.newFolder("classes"), next = tmp.newFolder("next");
    write(new File(web, "rebel.xml"), "<application><classpath><dir name=\"" + classes + "\"/></classpath></application>");
    compile(new File(tmp.getRoot(), "src/app/Tool.java"), "package app; public class Tool { public String toString() { return \"a\"; } }", "-d", classes.getPath());
    compile(new File(tmp.getRoot(), "src/app/Tool.java"), "package app; public class Tool { public String toString() { return \"b\"; } }", "-d", next.getPath());
    return ItSupport.start(tmp.getRoot(), web + File.pathSeparator + classes + File.pathSeparator + CLASSES + File.pathSeparator
        + jars(".*velocity-1\\.7\\.jar"), new String[] { "-Dit.wait=" + wait, "-Drebel.metrics.url=" + collector.getUrl(),
        "-Drebel.metrics=true", refusingLicenceServer(), props, App.class.getName(), classes.getPath(), new File(next, "app/Tool.class").getPath() });
  }
}
