package org.zeroturnaround.javarebel.felix;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

import com.talnolio.javarebel.java4.ItSupport;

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
      ItSupport.exitWhenStdinCloses();
      while (true) {
        System.out.println("text " + text.invoke(greeting));
        Thread.sleep(300);
      }
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Process p;
  private StringBuffer output;

  @After
  public void stop() throws Exception {
    if (p != null) ItSupport.stop(p);
  }

  @Test
  public void bundleClassComesFromTheRebelXmlDir() throws Exception {
    File rebel = start(location(Felix.class));
    assertTrue(output.toString(), output.toString().contains("text rebel"));
    Thread.sleep(1000); // a newer time stamp than the first class file
    compile(rebel, "new");
    await(output, REFUSED, 0, 20000);
    int at = output.indexOf(REFUSED);
    assertTrue(output.toString(), at > 0);
    Thread.sleep(1000);
    String after = output.substring(at);
    assertTrue(after, after.contains("text rebel"));
    assertFalse(output.toString(), output.toString().contains("text jar") || output.toString().contains("text new"));
    assertProcessed();
  }

  @Test
  public void felix5BundleClassComesFromTheRebelXmlDir() throws Exception {
    start(System.getProperty("felix5.jar"));
    assertTrue(output.toString(), output.toString().contains("text rebel"));
    assertProcessed();
  }

  private void assertProcessed() throws Exception {
    assertTrue(output.toString(), output.toString().contains("name from the rebel dir"));
    String text = log(tmp.getRoot());
    assertTrue(text, text.contains("Plugin 'Felix OSGI Plugin' (felix_plugin) registered."));
    String[] cbps = { "BundleImplCBP", "JarRevisionCBP", "JarContentCBP" };
    for (int i = 0; i < cbps.length; i++) {
      assertTrue(text, text.contains("processed by 'org.zeroturnaround.javarebel.felix.cbp." + cbps[i]));
    }
    assertFalse(text, text.contains("failed, leaving it unchanged"));
  }

  /** Starts App on the given Felix jar with the bundle; returns its rebel.xml dir once the bundle's text is printed. */
  private File start(String felix) throws Exception {
    File classes = tmp.newFolder("classes");
    File rebel = tmp.newFolder("rebel");
    compile(classes, "jar");
    write(new File(classes, "rebel.xml"), "<application><classpath><dir name=\"" + rebel + "\"/></classpath></application>");
    compile(rebel, "rebel");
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
    p = ItSupport.start(tmp.getRoot(), CLASSES + File.pathSeparator + felix, new String[] { refusingLicenceServer(),
        "--add-opens", "java.base/java.net=ALL-UNNAMED", "--add-opens", "java.base/java.security=ALL-UNNAMED",
        App.class.getName(), new File(tmp.getRoot(), "cache").getPath(), jar.getPath() });
    output = drain(p);
    await(output, "text ", 0, 60000);
    return rebel;
  }

  private void compile(File dir, String text) throws Exception {
    ItSupport.compile(new File(tmp.getRoot(), "src/app/Greeting.java"), "package app; public class Greeting { public String text() { return \""
        + text + "\"; } }", "--release", "8", "-d", dir.getPath());
  }
}
