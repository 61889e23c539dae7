package com.talnolio.javarebel.java4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import javax.tools.ToolProvider;

import org.apache.catalina.loader.WebappClassLoader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weblogic.utils.classloaders.GenericClassLoader;

/**
 * Starts {@link Loaders} under the packaged agent. Tomcat 6's WebappClassLoader and the WebLogic
 * GenericClassLoader stand-in each load app.Greeting from a dir that holds a copy of it and a
 * rebel.xml naming another dir: patched by the processors that IntegrationPlugin registers, both
 * take the class from the rebel.xml dir. Tomcat 9's WebappClassLoader lacks the start method that
 * the Tomcat processor patches: the failure is logged and the class loads unchanged.
 */
public class LoaderIntegrationIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The child JVM's main: args are the Tomcat dir, the WebLogic dir and the Tomcat 9 jar. */
  public static class Loaders {
    public static void main(String[] args) throws Exception {
      WebappClassLoader tomcat = new WebappClassLoader(Loaders.class.getClassLoader());
      tomcat.addRepository(new File(args[0]).toURI().toString());
      tomcat.start();
      GenericClassLoader weblogic = new GenericClassLoader(Loaders.class.getClassLoader());
      weblogic.addClassFinder(new File(args[1]));
      ClassLoader[] loaders = { tomcat, weblogic };
      for (int i = 0; i < loaders.length; i++) {
        Class c = loaders[i].loadClass("app.Greeting");
        System.out.println(loaders[i].getClass().getName() + " loaded app.Greeting from " + c.getProtectionDomain().getCodeSource().getLocation());
      }
      ClassLoader tomcat9 = new URLClassLoader(new URL[] { new File(args[2]).toURI().toURL() }, ClassLoader.getSystemClassLoader().getParent());
      System.out.println("Tomcat 9 loaded " + tomcat9.loadClass("org.apache.catalina.loader.WebappClassLoader"));
    }
  }

  private static String jar(String name) {
    String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
    for (int i = 0; i < cp.length; i++) {
      if (cp[i].endsWith(File.separator + name)) return cp[i];
    }
    throw new IllegalStateException(name + " not on the class path");
  }

  private static void write(File f, byte[] bytes) throws Exception {
    f.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(f);
    out.write(bytes);
    out.close();
  }

  @Test
  public void patchedLoadersServeClassesFromTheRebelXmlDir() throws Exception {
    File root = tmp.getRoot();
    File rebel = tmp.newFolder("rebel");
    File src = new File(root, "Greeting.java");
    write(src, "package app; public class Greeting {}".getBytes("UTF-8"));
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, new String[] { "-d", rebel.getPath(), src.getPath() }));
    byte[] greeting = RuntimeInstall.read(new FileInputStream(new File(rebel, "app/Greeting.class")));
    String[] dirs = { "tomcat", "weblogic" };
    for (int i = 0; i < dirs.length; i++) {
      write(new File(root, dirs[i] + "/app/Greeting.class"), greeting);
      write(new File(root, dirs[i] + "/rebel.xml"), ("<application><classpath><dir name=\"" + rebel + "\"/></classpath></application>").getBytes("UTF-8"));
    }
    File log = new File(root, "agent.log");
    String cp = new File("target/test-classes").getAbsolutePath() + File.pathSeparator + jar("catalina-6.0.53.jar") + File.pathSeparator
        + jar("juli-6.0.53.jar") + File.pathSeparator + jar("coyote-6.0.53.jar") + File.pathSeparator
        + new File(GenericClassLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    ProcessBuilder pb = new ProcessBuilder(Arrays.asList(new String[] { System.getProperty("java.home") + "/bin/java",
        "-javaagent:" + System.getProperty("agent.jar"), "-Drebel.log=true", "-Drebel.log.file=" + log, "-Drebel.base=" + new File(root, "base"), "-cp", cp,
        Loaders.class.getName(), new File(root, "tomcat").getPath(), new File(root, "weblogic").getPath(), jar("tomcat-embed-core-9.0.98.jar") }));
    pb.redirectErrorStream(true);
    Process p = pb.start();
    String out = new String(RuntimeInstall.read(p.getInputStream()), "UTF-8");
    p.waitFor();

    String served = " loaded app.Greeting from " + new File(rebel, "app/Greeting.class").toURI().toURL();
    assertTrue(out, out.contains("org.apache.catalina.loader.WebappClassLoader" + served));
    assertTrue(out, out.contains(GenericClassLoader.class.getName() + served));
    assertTrue(out, out.contains("Tomcat 9 loaded class org.apache.catalina.loader.WebappClassLoader"));
    String text = new String(RuntimeInstall.read(new FileInputStream(log)), "UTF-8");
    assertTrue(text, text.contains("Processing class 'org/apache/catalina/loader/WebappClassLoader' with "
        + "'org.zeroturnaround.javarebel.integration.tomcat.WebappClassLoaderClassBytecodeProcessor' failed, leaving it unchanged."));
    assertTrue(text, text.contains("start(..) is not found in org.apache.catalina.loader.WebappClassLoader"));
  }
}
