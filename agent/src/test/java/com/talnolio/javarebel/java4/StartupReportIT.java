package com.talnolio.javarebel.java4;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.metrics.MetricsCollector;

/**
 * Starts the example under the packaged agent with rebel.metrics.url pointed at the collector
 * stand-in: the startup message arrives (after the executor's initial delay of 20 s) with the
 * fields StartupMessage fills. With rebel.metrics=false nothing arrives; with the endpoint down the
 * application runs on and the failure is logged once.
 */
public class StartupReportIT {

  /** The example, kept running past the reporting executor's initial delay. */
  public static class App {
    public static void main(String[] args) throws Exception {
      example.Hello.main(args);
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
    p.destroy();
    assertNotNull(out.toString(), body);
    assertTrue(body, body.contains("\"event\":\"startup\""));
    assertTrue(body, body.contains("\"startup.count-total\":\"1\""));
    assertTrue(body, body.contains("\"startup-count\":\"1\""));
    assertTrue(body, body.contains("\"startup.first-time\":\"20"));
    assertTrue(body, body.contains("\"user-name\":\"it-user\""));
    assertTrue(body, body.contains("\"startup-mode\":\"standalone\""));
  }

  @Test
  public void nothingSentWhenSwitchedOff() throws Exception {
    String out = output(start(25000, "-Drebel.metrics=false"));
    assertTrue(out, out.contains("still running"));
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
  }

  private Process start(long wait, String props) throws Exception {
    return ItSupport.start(tmp.getRoot(), CLASSES + File.pathSeparator + jars(".*velocity-1\\.7\\.jar"),
        new String[] { "-Dit.wait=" + wait, "-Drebel.metrics.url=" + collector.getUrl(),
        "-Drebel.metrics=true", props, App.class.getName() });
  }
}
