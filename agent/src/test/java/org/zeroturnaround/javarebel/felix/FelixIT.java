package org.zeroturnaround.javarebel.felix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

/**
 * An embedded Felix 2.0 under the packaged agent installs and starts a bundle whose jar holds app.Greeting
 * and a rebel.xml naming a dir with a newer build of it: the bundle's module class loader, registered by
 * the core's Felix processors (ModuleImpl, ModuleImpl$ModuleClassLoader), serves the class from that dir,
 * and the Felix plugin patches BundleImpl, JarRevision and JarContent. Greeting recompiled there: the
 * refused licence holds the change back, the refusal is printed, the bundle keeps the old text, and no
 * processor of a class loaded on the way is logged as failed. Felix 5.6 (BundleWiringImpl) under the agent
 * serves the same bundle's class from that dir too (no processor registers its BundleClassLoader, so a
 * recompile there is not picked up). On both, the bundle's headers come from the dir's META-INF/MANIFEST.MF.
 */
public class FelixIT {

  /** Starts Felix with its cache in args[0], installs and starts the bundle args[1], prints Greeting.text() every 300 ms until stdin closes. */
  public static class App {
    public static void main(String[] args) throws Exception {
      Map config = new HashMap();
      config.put("org.osgi.framework.storage", args[0]);
      config.put("felix.service.urlhandlers", "false");
      config.put("org.osgi.framework.system.packages", "org.osgi.framework;version=1.5.0");
      config.put("org.osgi.framework.bundle.parent", "framework");
      Felix felix = new Felix(config);
      felix.start();
      Bundle bundle = felix.getBundleContext().installBundle(new File(args[1]).toURI().toString());
      bundle.start();
      System.out.println("name " + bundle.getHeaders().get("Bundle-Name"));
      Class c = bundle.loadClass("app.Greeting");
      Object greeting = c.newInstance();
      Method text = c.getMethod("text");
      new Thread() {
        public void run() {
          try {
            while (System.in.read() >= 0);
          } catch (Exception e) {
          }
          System.exit(0);
        }
      }.start();
      while (true) {
        System.out.println("text " + text.invoke(greeting));
        Thread.sleep(300);
      }
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Process p;
  private File output;

  @After
  public void stop() throws Exception {
    if (p == null) return;
    p.getOutputStream().close();
    p.waitFor();
  }

  @Test
  public void bundleClassComesFromTheRebelXmlDir() throws Exception {
    File rebel = start(new File(Felix.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    assertTrue(read(output), read(output).contains("text rebel"));
    Thread.sleep(1000); // a newer time stamp than the first class file
    compile(rebel, "new");
    String refused = "COULD NOT ACQUIRE LICENSE FROM THE SERVER; RELOADING DISABLED!";
    for (long end = System.currentTimeMillis() + 20000; !read(output).contains(refused) && System.currentTimeMillis() < end; Thread.sleep(300));
    int at = read(output).indexOf(refused);
    assertTrue(read(output), at > 0);
    Thread.sleep(1000);
    String after = read(output).substring(at);
    assertTrue(after, after.contains("text rebel"));
    assertFalse(read(output), read(output).contains("text jar") || read(output).contains("text new"));
    assertProcessed();
  }

  @Test
  public void felix5BundleClassComesFromTheRebelXmlDir() throws Exception {
    start(new File(System.getProperty("felix5.jar")));
    assertTrue(read(output), read(output).contains("text rebel"));
    assertProcessed();
  }

  private void assertProcessed() throws Exception {
    assertTrue(read(output), read(output).contains("name from the rebel dir"));
    String text = read(new File(tmp.getRoot(), "agent.log"));
    assertTrue(text, text.contains("Plugin 'Felix OSGI Plugin' (felix_plugin) registered."));
    String[] cbps = { "BundleImplCBP", "JarRevisionCBP", "JarContentCBP" };
    for (int i = 0; i < cbps.length; i++) {
      assertTrue(text, text.contains("processed by 'org.zeroturnaround.javarebel.felix.cbp." + cbps[i]));
    }
    assertFalse(text, text.contains("failed, leaving it unchanged"));
  }

  /** Starts App on the given Felix jar with the bundle; returns its rebel.xml dir once the bundle's text is printed. */
  private File start(File felix) throws Exception {
    File classes = tmp.newFolder("classes");
    File rebel = tmp.newFolder("rebel");
    compile(classes, "jar");
    write(new File(classes, "rebel.xml"), "<application><classpath><dir name=\"" + rebel + "\"/></classpath></application>");
    compile(rebel, "rebel");
    new File(rebel, "META-INF").mkdir();
    write(new File(rebel, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: app\n"
        + "Bundle-Name: from the rebel dir\n\n");
    File jar = new File(tmp.getRoot(), "app.jar");
    Manifest mf = new Manifest();
    mf.getMainAttributes().putValue("Manifest-Version", "1.0");
    mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
    mf.getMainAttributes().putValue("Bundle-SymbolicName", "app");
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
    String[] entries = { "rebel.xml", "app/Greeting.class" };
    for (int i = 0; i < entries.length; i++) {
      out.putNextEntry(new ZipEntry(entries[i]));
      out.write(IoUtil.getBytesAndClose(new FileInputStream(new File(classes, entries[i]))));
    }
    out.close();
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    output = new File(tmp.getRoot(), "out.txt");
    File log = new File(tmp.getRoot(), "agent.log");
    ProcessBuilder pb = new ProcessBuilder(Arrays.asList(new String[] { System.getProperty("java.home") + "/bin/java",
        "-javaagent:" + System.getProperty("agent.jar"), "-Drebel.metrics=false", "-Drebel.base=" + tmp.newFolder("base"),
        "-Drebel.log=true", "-Drebel.log.file=" + log, "-Drebel.license.port=" + closed.getLocalPort(),
        "--add-opens", "java.base/java.net=ALL-UNNAMED", "--add-opens", "java.base/java.security=ALL-UNNAMED",
        "-cp", new File("target/test-classes").getAbsolutePath() + File.pathSeparator + felix,
        App.class.getName(), new File(tmp.getRoot(), "cache").getPath(), jar.getPath() }));
    pb.redirectErrorStream(true).redirectOutput(output);
    p = pb.start();
    for (long end = System.currentTimeMillis() + 60000; !read(output).contains("text ") && System.currentTimeMillis() < end; Thread.sleep(200));
    return rebel;
  }

  private void compile(File dir, String text) throws Exception {
    File src = new File(tmp.getRoot(), "src/app/Greeting.java");
    src.getParentFile().mkdirs();
    write(src, "package app; public class Greeting { public String text() { return \"" + text + "\"; } }");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", dir.getPath(), src.getPath()));
  }

  private static String read(File f) throws Exception {
    return f.isFile() ? new String(IoUtil.getBytesAndClose(new FileInputStream(f)), "UTF-8") : "";
  }

  private static void write(File f, String text) throws Exception {
    FileOutputStream out = new FileOutputStream(f);
    out.write(text.getBytes("UTF-8"));
    out.close();
  }
}
