package com.talnolio.javarebel.java4;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.apache.catalina.loader.WebappClassLoader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;

import weblogic.utils.classloaders.GenericClassLoader;

/**
 * Starts {@link Loaders} under the packaged agent. Tomcat 6's WebappClassLoader and the WebLogic
 * GenericClassLoader stand-in each load app.Greeting from a dir that holds a copy of it and a
 * rebel.xml naming another dir: patched by the processors that IntegrationPlugin registers, both
 * take the class from the rebel.xml dir; once the class is defined from bytes, its class file is served by the agent, other
 * resources by the loader. Tomcat 9's WebappClassLoader lacks the start method that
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
      Integration integration = IntegrationFactory.getInstance();
      integration.defineReloadableClass(weblogic, "app.Greeting", Files.readAllBytes(new File(args[1], "app/Greeting.class").toPath()), null);
      System.out.println("replaced class " + integration.isResourceReplaced(weblogic, "app/Greeting.class") + ", rebel.xml "
          + integration.isResourceReplaced(weblogic, "rebel.xml"));
      ClassLoader tomcat9 = new URLClassLoader(new URL[] { new File(args[2]).toURI().toURL() }, ClassLoader.getSystemClassLoader().getParent());
      System.out.println("Tomcat 9 loaded " + tomcat9.loadClass("org.apache.catalina.loader.WebappClassLoader"));
    }
  }

  @Test
  public void patchedLoadersServeClassesFromTheRebelXmlDir() throws Exception {
    File root = tmp.getRoot();
    File rebel = tmp.newFolder("rebel");
    compile(new File(root, "Greeting.java"), "package app; public class Greeting {}", "-d", rebel.getPath());
    String[] dirs = { "tomcat", "weblogic" };
    for (int i = 0; i < dirs.length; i++) {
      write(new File(root, dirs[i] + "/rebel.xml"), "<application><classpath><dir name=\"" + rebel + "\"/></classpath></application>");
      new File(root, dirs[i] + "/app").mkdir();
      Files.copy(new File(rebel, "app/Greeting.class").toPath(), new File(root, dirs[i] + "/app/Greeting.class").toPath());
    }
    String cp = CLASSES + File.pathSeparator + jars(".*/(catalina|juli|coyote)-6\\.0\\.53\\.jar") + File.pathSeparator
        + location(GenericClassLoader.class);
    String out = output(start(root, cp, new String[] { Loaders.class.getName(), new File(root, "tomcat").getPath(),
        new File(root, "weblogic").getPath(), jars(".*/tomcat-embed-core-9\\.0\\.98\\.jar") }));

    String served = " loaded app.Greeting from " + new File(rebel, "app/Greeting.class").toURI().toURL();
    assertTrue(out, out.contains("org.apache.catalina.loader.WebappClassLoader" + served));
    assertTrue(out, out.contains(GenericClassLoader.class.getName() + served));
    assertTrue(out, out.contains("replaced class true, rebel.xml false"));
    assertTrue(out, out.contains("Tomcat 9 loaded class org.apache.catalina.loader.WebappClassLoader"));
    String text = log(root);
    assertTrue(text, text.contains("Processing class 'org/apache/catalina/loader/WebappClassLoader' with "
        + "'org.zeroturnaround.javarebel.integration.tomcat.WebappClassLoaderClassBytecodeProcessor' failed, leaving it unchanged."));
    assertTrue(text, text.contains("start(..) is not found in org.apache.catalina.loader.WebappClassLoader"));
  }
}
