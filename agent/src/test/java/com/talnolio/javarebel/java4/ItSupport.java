package com.talnolio.javarebel.java4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

/**
 * What the ITs share: a child JVM under the packaged agent, its output, files, javac, HTTP and the
 * test class path.
 */
public class ItSupport {

  /** The test classes dir. */
  public static final String CLASSES = new File("target/test-classes").getAbsolutePath();

  /** What the agent prints when the licence server refuses. */
  public static final String REFUSED = "COULD NOT ACQUIRE LICENSE FROM THE SERVER; RELOADING DISABLED!";

  /**
   * Starts java with the packaged agent (its log in root/agent.log, its base in root/base, no usage
   * reports), the class path and the rest of the arguments; the process is destroyed after five
   * minutes, so that a hanging child cannot hang the build.
   */
  public static Process start(File root, String cp, String[] args) throws Exception {
    List command = new ArrayList(Arrays.asList(new String[] { System.getProperty("java.home") + "/bin/java",
        "-javaagent:" + System.getProperty("agent.jar"), "-Drebel.base=" + new File(root, "base"),
        "-Drebel.log=true", "-Drebel.log.file=" + new File(root, "agent.log"), "-Drebel.metrics=false", "-cp", cp }));
    command.addAll(Arrays.asList(args));
    final Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    Thread watchdog = new Thread() {
      public void run() {
        try {
          Thread.sleep(300000);
        } catch (InterruptedException e) {
          return;
        }
        p.destroy();
      }
    };
    watchdog.setDaemon(true);
    watchdog.start();
    return p;
  }

  /** Runs main with arg on dir, the test classes and the test class path jars whose paths contain one of the parts; returns its output. */
  public static String run(File root, File dir, String main, String[] jars, String arg) throws Exception {
    StringBuffer path = new StringBuffer(dir + File.pathSeparator + CLASSES);
    String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
    for (int i = 0; i < cp.length; i++) {
      for (int j = 0; j < jars.length; j++) {
        if (cp[i].indexOf(jars[j]) >= 0) path.append(File.pathSeparator).append(cp[i]);
      }
    }
    return output(start(root, path.toString(), new String[] { main, arg }));
  }

  /** The whole output of the process, once it ended. */
  public static String output(Process p) throws Exception {
    String out = new String(RuntimeInstall.read(p.getInputStream()), "UTF-8");
    p.waitFor();
    return out;
  }

  /** Copies the process's output into the returned buffer as it comes. */
  public static StringBuffer drain(Process p) throws Exception {
    final StringBuffer out = new StringBuffer();
    final Reader in = new InputStreamReader(p.getInputStream(), "UTF-8");
    new Thread() {
      public void run() {
        try {
          for (int c; (c = in.read()) >= 0; out.append((char) c));
        } catch (Exception e) {
        }
      }
    }.start();
    return out;
  }

  /** Waits up to timeout ms for a whole line with text at or after from in out; returns the rest of that line trimmed, or null. */
  public static String await(StringBuffer out, String text, int from, long timeout) throws Exception {
    for (long end = System.currentTimeMillis() + timeout;; Thread.sleep(200)) {
      int at = out.indexOf(text, from);
      int nl = at < 0 ? -1 : out.indexOf("\n", at);
      if (nl > 0) return out.substring(at + text.length(), nl).trim();
      if (System.currentTimeMillis() > end) return null;
    }
  }

  /** Reads lines into the transcript up to the next one that starts like line up to its first '=', which must be line. */
  public static void expect(BufferedReader out, StringBuilder transcript, String line) throws Exception {
    String prefix = line.substring(0, line.indexOf('=') + 1);
    String l;
    while ((l = out.readLine()) != null) {
      transcript.append(l).append('\n');
      if (l.startsWith(prefix)) break;
    }
    assertEquals(transcript.toString(), line, l);
  }

  /** "200 body", or the status alone if it is not 200. */
  public static String get(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    int code = c.getResponseCode();
    return code != 200 ? String.valueOf(code) : code + " " + new String(RuntimeInstall.read(c.getInputStream()), "UTF-8");
  }

  /** The file's text, "" if there is none. */
  public static String read(File f) throws Exception {
    return f.isFile() ? new String(RuntimeInstall.read(new FileInputStream(f)), "UTF-8") : "";
  }

  /** The agent log of start(root, ...). */
  public static String log(File root) throws Exception {
    return read(new File(root, "agent.log"));
  }

  public static void write(File f, String text) throws Exception {
    f.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(f);
    out.write(text.getBytes("UTF-8"));
    out.close();
  }

  /**
   * The web root ITs: a war with a.txt and b.txt deployed, and in WEB-INF/classes a rebel.xml that links a web root
   * (a.txt, p.jsp, index.jsp) to "/" and the @WebServlet app.PathServlet at "/old", also compiled into a rebel.xml class
   * path dir. The child app (main, the war dir, then extra args; the classes of cp and that dir) serves the war with the
   * refusing licence server: the web root's files and their changes are served, a deployed-only one too, a missing one
   * is 404, the JSP runs and is recompiled once changed (Jasper looks every 4 s); the servlet recompiled with a new
   * path is held back: the old path answers, the refusal is printed, the new path is 404.
   */
  public static void checkWebRootApp(File root, String cp, String main, String... extra) throws Exception {
    File war = new File(root, "war");
    File web = new File(root, "web");
    File classes = new File(root, "classes");
    write(new File(war, "a.txt"), "deployed");
    write(new File(war, "b.txt"), "only deployed");
    write(new File(web, "a.txt"), "one");
    write(new File(web, "p.jsp"), "<%= 1 + 1 %>");
    write(new File(web, "index.jsp"), "welcome");
    write(new File(war, "WEB-INF/classes/rebel.xml"), "<application><web><link target=\"/\"><dir name=\"" + web + "\"/></link></web></application>");
    writeServlet(root, classes, "/old");
    writeServlet(root, new File(war, "WEB-INF/classes"), "/old");
    write(new File(classes, "rebel.xml"), "<application><classpath><dir name=\"" + classes + "\"/></classpath></application>");
    List args = new ArrayList(Arrays.asList(new String[] { refusingLicenceServer(), main, war.getPath() }));
    args.addAll(Arrays.asList(extra));
    Process p = start(root, cp + File.pathSeparator + classes, (String[]) args.toArray(new String[0]));
    StringBuffer out = drain(p);
    try {
      String port = await(out, "port ", 0, 60000);
      assertNotNull(log(out, root), port);
      String base = "http://localhost:" + port;
      assertEquals(log(out, root), "200 one", get(base + "/a.txt"));
      write(new File(web, "a.txt"), "two");
      assertEquals(log(out, root), "200 two", get(base + "/a.txt"));
      assertEquals(log(out, root), "200 only deployed", get(base + "/b.txt"));
      assertEquals(log(out, root), "404", get(base + "/missing.txt"));
      assertEquals(log(out, root), "200 2", get(base + "/p.jsp"));
      assertEquals(log(out, root), "200 welcome", get(base + "/"));
      write(new File(web, "p.jsp"), "<%= 2 + 2 %>");
      String jsp = null;
      for (long end = System.currentTimeMillis() + 15000; !"200 4".equals(jsp) && System.currentTimeMillis() < end; Thread.sleep(500)) {
        jsp = get(base + "/p.jsp");
      }
      assertEquals(log(out, root), "200 4", jsp);
      assertEquals(log(out, root), "200 /old", get(base + "/old"));
      Thread.sleep(1000); // a newer timestamp than the first class file
      int at = out.length();
      writeServlet(root, classes, "/new");
      assertEquals(log(out, root), "200 /old", get(base + "/old"));
      assertNotNull(log(out, root), await(out, REFUSED, at, 10000));
      assertEquals(log(out, root), "404", get(base + "/new"));
    } finally {
      stop(p);
    }
  }

  /**
   * Asks url every 300 ms, each answer the expected one, until the licence refusal shows in out after from (20 s at
   * most), and asserts that it did.
   */
  public static void callUntilRefused(StringBuffer out, int from, String url, String expected) throws Exception {
    for (long end = System.currentTimeMillis() + 20000; out.indexOf(REFUSED, from) < 0 && System.currentTimeMillis() < end; Thread.sleep(300)) {
      assertEquals(out.toString(), expected, get(url));
    }
    assertTrue(out.toString(), out.indexOf(REFUSED, from) >= 0);
  }

  /**
   * Asks a stdin-driven child for its next round after a recompile: expects its line and the licence refusal printed
   * since the ask.
   */
  public static void nextRoundRefused(OutputStream in, BufferedReader out, StringBuilder transcript, String line) throws Exception {
    int asked = transcript.length();
    in.write('\n');
    in.flush();
    expect(out, transcript, line);
    assertTrue(transcript.toString(), transcript.indexOf(REFUSED, asked) > 0);
  }

  /** The child's output and the agent's log. */
  private static String log(StringBuffer out, File root) throws Exception {
    return out + "\n---- agent.log\n" + log(root);
  }

  /** For a child app: ends the JVM once its stdin closes (the test's stop). */
  public static void exitWhenStdinCloses() {
    new Thread() {
      public void run() {
        try {
          while (System.in.read() >= 0);
        } catch (Exception e) {
        }
        System.exit(0);
      }
    }.start();
  }

  /** Compiles app.PathServlet (source under root) into dir: a servlet mapped by @WebServlet to path that answers with its path. */
  public static void writeServlet(File root, File dir, String path) throws Exception {
    compile(new File(root, "src/app/PathServlet.java"), "package app; @javax.servlet.annotation.WebServlet(\"" + path
        + "\") public class PathServlet extends javax.servlet.http.HttpServlet { protected void doGet(javax.servlet.http.HttpServletRequest q, "
        + "javax.servlet.http.HttpServletResponse r) throws java.io.IOException { r.getWriter().print(\"" + path + "\"); } }",
        "-d", dir.getPath(), "-cp", System.getProperty("java.class.path"));
  }

  /** Writes the source to src and compiles it with the javac options (src last). */
  public static void compile(File src, String code, String... options) throws Exception {
    write(src, code);
    List args = new ArrayList(Arrays.asList(options));
    args.add(src.getPath());
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, (String[]) args.toArray(new String[0])));
  }

  /** The test class path entries that match regex, joined by the path separator. */
  public static String jars(String regex) {
    String cp = "";
    String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
    for (int i = 0; i < entries.length; i++) {
      if (entries[i].matches(regex)) cp += (cp.length() > 0 ? File.pathSeparator : "") + entries[i];
    }
    return cp;
  }

  /** The jar or dir that c was loaded from. */
  public static String location(Class c) throws Exception {
    return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
  }

  /** "-Drebel.license.port=" a port that nothing listens on, so the licence server refuses. */
  public static String refusingLicenceServer() throws Exception {
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    return "-Drebel.license.port=" + closed.getLocalPort();
  }

  /** Ends the child that stops when stdin closes. */
  public static void stop(Process p) throws Exception {
    p.getOutputStream().close();
    p.waitFor();
  }
}
