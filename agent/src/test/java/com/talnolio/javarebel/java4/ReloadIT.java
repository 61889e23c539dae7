package com.talnolio.javarebel.java4;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

import com.talnolio.javarebel.ClassRegistry2;
import com.talnolio.javarebel.SDKLicensingImplTest;

/**
 * Starts {@link App} under the packaged agent with Greeter in a rebel.xml dir, recompiles Greeter
 * while it runs, and checks that the instrumented class (still open to reflection) asks the licence
 * server for a heartbeat: the stand-in refuses (or is unreachable), "COULD NOT ACQUIRE LICENSE..."
 * is printed and Greeter keeps its old code. Then the app reloads Greeter itself (the step of
 * ClassWatcher.checkReload once the check passed): the new file adds a method, an instance field
 * with an initializer and a static field, so the JVM refuses to redefine it and a managed version
 * answers: from the old object (its field kept, the added one at its default), from a new one (the
 * new constructor and field initializer ran) and from the static method (the added static field is
 * initialized); the reload listener is told.
 */
public class ReloadIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final StringBuilder transcript = new StringBuilder();

  /**
   * The child JVM's main: for each line of stdin greets with the first Greeter and a new one and
   * calls Greeter.s(); on "reload" reloads Greeter first.
   */
  public static class App {
    public static void main(String[] args) throws Exception {
      Class c = Class.forName("Greeter");
      Object old = c.newInstance();
      System.out.println("declared methods: " + c.getDeclaredMethods().length);
      ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {
        public void onClassEvent(int type, Class klass) {
          System.out.println("event=" + type + " " + klass.getName());
        }

        public int priority() {
          return PRIORITY_DEFAULT;
        }
      });
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line; (line = in.readLine()) != null;) {
        if (line.equals("reload")) ClassRegistry2.getRuntime(c.getClassLoader()).reloadClass("Greeter");
        Method greet = c.getMethod("greet");
        System.out.println("greet=" + greet.invoke(old) + " " + greet.invoke(c.newInstance()) + " " + c.getMethod("s").invoke(null));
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

  private void compile(File dir, String members) throws Exception {
    ItSupport.compile(new File(tmp.getRoot(), "Greeter.java"), "public class Greeter { String name; " + members + " }", "-d", dir.getPath());
  }

  private void run(int port) throws Exception {
    File classes = tmp.newFolder();
    File app = tmp.newFolder();
    compile(classes, "public Greeter() { name = \"x\"; } public String greet() { return \"a\" + name; } public static String s() { return \"-\"; }");
    write(new File(app, "rebel.xml"), "<application><classpath><dir name=\"" + classes + "\"/></classpath></application>");
    Process p = start(tmp.getRoot(), app + File.pathSeparator + classes + File.pathSeparator + CLASSES, new String[] {
        "-Drebel.license.port=" + port, "-Drebel.user=tester",
        "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
        "-Djavax.net.ssl.trustStorePassword=changeit", "-Djavax.net.ssl.trustStoreType=PKCS12", App.class.getName() });
    BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
    OutputStream in = p.getOutputStream();
    try {
      in.write('\n');
      in.flush();
      expect(out, transcript, "greet=ax ax -");
      assertTrue(transcript.toString(), transcript.indexOf("declared methods: ") >= 0);
      Thread.sleep(1000); // a newer timestamp than the first class file
      compile(classes, "int n = 5; static String S = \"s\"; public Greeter() { name = \"z\"; }"
          + " public String greet() { return \"b\" + name + n + added(); } String added() { return \"+\"; } public static String s() { return S; }");
      nextRoundRefused(in, out, transcript, "greet=ax ax -");
      in.write("reload\n".getBytes("UTF-8"));
      in.flush();
      expect(out, transcript, "event=1 Greeter");
      expect(out, transcript, "greet=bx0+ bz5+ s");
    } finally {
      p.destroy();
    }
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
