package com.talnolio.javarebel.java4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
    Process p = start(60000, new String[] { "-Drebel.metrics.url=" + collector.getUrl(), "-Drebel.user=it-user" });
    String body = collector.awaitBody(0, 60000);
    p.destroy();
    assertNotNull(output(), body);
    assertTrue(body, body.contains("\"event\":\"startup\""));
    assertTrue(body, body.contains("\"startup.count-total\":\"1\""));
    assertTrue(body, body.contains("\"startup-count\":\"1\""));
    assertTrue(body, body.contains("\"startup.first-time\":\"20"));
    assertTrue(body, body.contains("\"user-name\":\"it-user\""));
    assertTrue(body, body.contains("\"startup-mode\":\"standalone\""));
  }

  @Test
  public void nothingSentWhenSwitchedOff() throws Exception {
    Process p = start(25000, new String[] { "-Drebel.metrics.url=" + collector.getUrl(), "-Drebel.metrics=false" });
    p.waitFor();
    assertTrue(output(), output().contains("still running"));
    assertNull(collector.awaitBody(0, 0));
  }

  @Test
  public void endpointDownIsLoggedOnce() throws Exception {
    collector.stop();
    File log = new File(tmp.getRoot(), "agent.log");
    Process p = start(30000, new String[] { "-Drebel.metrics.url=" + collector.getUrl(), "-Drebel.log=true",
        "-Drebel.log.file=" + log });
    assertEquals(0, p.waitFor());
    assertTrue(output(), output().contains("still running"));
    String text = new String(RuntimeInstall.read(new FileInputStream(log)), "UTF-8");
    assertEquals(text, 1, text.split("Usage report 'startup' not sent", -1).length - 1);
  }

  private Process start(long wait, String[] props) throws Exception {
    String velocity = null;
    String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
    for (int i = 0; i < cp.length; i++) {
      if (cp[i].endsWith("velocity-1.7.jar")) velocity = cp[i];
    }
    List cmd = new ArrayList(Arrays.asList(new String[] { System.getProperty("java.home") + "/bin/java",
        "-javaagent:" + System.getProperty("agent.jar"), "-Drebel.base=" + tmp.newFolder("base"), "-Dit.wait=" + wait }));
    cmd.addAll(Arrays.asList(props));
    cmd.addAll(Arrays.asList(new String[] { "-cp", new File("target/test-classes").getAbsolutePath() + File.pathSeparator
        + velocity, App.class.getName() }));
    ProcessBuilder pb = new ProcessBuilder(cmd);
    pb.redirectErrorStream(true);
    pb.redirectOutput(new File(tmp.getRoot(), "out.txt"));
    return pb.start();
  }

  private String output() throws Exception {
    return new String(RuntimeInstall.read(new FileInputStream(new File(tmp.getRoot(), "out.txt"))), "UTF-8");
  }
}
