package com.talnolio.javarebel.java4;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.javarebel.SDKLicensingImplTest;

/**
 * Starts {@link App} under the packaged agent with Greeter in a rebel.xml dir, recompiles Greeter
 * while it runs, and checks that the instrumented class (still open to reflection) asks the licence server for a heartbeat:
 * the stand-in refuses (or is unreachable), "COULD NOT ACQUIRE LICENSE..." is logged and Greeter
 * keeps its old code.
 */
public class ReloadIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The child JVM's main: calls Greeter.greet every 300 ms for the given number of calls. */
  public static class App {
    public static void main(String[] args) throws Exception {
      Object greeter = Class.forName("Greeter").newInstance();
      System.out.println("declared methods: " + greeter.getClass().getDeclaredMethods().length);
      for (int i = Integer.parseInt(args[0]); i > 0; i--) {
        System.out.println("greet=" + greeter.getClass().getMethod("greet").invoke(greeter));
        Thread.sleep(300);
      }
    }
  }

  @BeforeClass
  public static void startServer() throws Exception {
    SDKLicensingImplTest.startServer();
  }

  @AfterClass
  public static void stopServer() {
    SDKLicensingImplTest.stopServer();
  }

  private void compile(File dir, String greeting) throws Exception {
    File src = new File(tmp.getRoot(), "Greeter.java");
    FileOutputStream out = new FileOutputStream(src);
    out.write(("public class Greeter { public String greet() { return \"" + greeting + "\"; } }").getBytes("UTF-8"));
    out.close();
    assertTrue(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath()) == 0);
  }

  private String run(int port) throws Exception {
    File classes = tmp.newFolder();
    File app = tmp.newFolder();
    compile(classes, "a");
    FileOutputStream xml = new FileOutputStream(new File(app, "rebel.xml"));
    xml.write(("<application><classpath><dir name=\"" + classes + "\"/></classpath></application>").getBytes("UTF-8"));
    xml.close();
    ProcessBuilder pb = new ProcessBuilder(Arrays.asList(new String[] { System.getProperty("java.home") + "/bin/java",
        "-javaagent:" + System.getProperty("agent.jar"), "-Drebel.base=" + new File(tmp.getRoot(), "base"),
        "-Drebel.license.port=" + port, "-Drebel.user=tester", "-Drebel.metrics=false",
        "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
        "-Djavax.net.ssl.trustStorePassword=changeit", "-Djavax.net.ssl.trustStoreType=PKCS12",
        "-cp", app + File.pathSeparator + classes + File.pathSeparator + new File("target/test-classes").getAbsolutePath(),
        App.class.getName(), "25" }));
    pb.redirectErrorStream(true);
    Process p = pb.start();
    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
    StringBuffer text = new StringBuffer();
    for (String line; (line = in.readLine()) != null;) {
      if (line.equals("greet=a") && text.indexOf("greet=a") < 0) {
        Thread.sleep(1000); // a newer timestamp than the first class file
        compile(classes, "b");
        text.append("recompiled\n");
      }
      text.append(line).append('\n');
    }
    p.waitFor();
    String out = text.toString();
    assertTrue(out, out.contains("recompiled"));
    String after = out.substring(out.indexOf("recompiled"));
    assertTrue(out, after.contains("COULD NOT ACQUIRE LICENSE FROM THE SERVER; RELOADING DISABLED!"));
    assertTrue(out, out.contains("declared methods: "));
    assertTrue(out, after.contains("greet=a"));
    assertFalse(out, after.contains("greet=b"));
    return out;
  }

  @Test
  public void refusedHeartbeatKeepsTheOldClass() throws Exception {
    int before = SDKLicensingImplTest.server.getRequests().size();
    run(SDKLicensingImplTest.server.getPort());
    String heartbeat = SDKLicensingImplTest.server.getRequests().get(before);
    assertTrue(heartbeat, heartbeat.startsWith("/headless/heartbeat?rebel.user=tester&ip="));
  }

  @Test
  public void unreachableServerKeepsTheOldClass() throws Exception {
    ServerSocket s = new ServerSocket(0);
    s.close();
    run(s.getLocalPort());
  }
}
