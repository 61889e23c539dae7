/*
 * Loads Logback and SLF4J through LogbackLoader, which defines their classes itself and runs
 * LoggerCBP and ContextInitializerCBP on the two classes they target, then configures a
 * LoggerContext from a logback.xml at INFO. The test rewrites the file to DEBUG with a later
 * modification time, makes one info call, and expects isDebugEnabled to turn true. Agent log calls
 * go to a Proxy Logger installed in LoggerFactory that collects any single Throwable argument into
 * agentErrors; resetLogger removes it after the test.
 */
package org.zeroturnaround.jrebel.integration.logback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.integration.logback.cbp.ContextInitializerCBP;
import org.zeroturnaround.jrebel.integration.logback.cbp.LoggerCBP;

/**
 * Real Logback 1.2 patched by the plug-in's CBPs (as the agent would on class load): a level change
 * in logback.xml applies to the next log call.
 */
public class LogbackPluginTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Filled by the proxy logger; printed in assertion messages so a processor failure shows up as
   * the reason.
   */
  private final List<Throwable> agentErrors = new ArrayList<Throwable>();

  /** Logback and SLF4J come from this loader, the CBPs applied to the two classes they patch. */
  class LogbackLoader extends URLClassLoader {
    LogbackLoader(URL[] urls) {
      super(urls, LogbackPluginTest.class.getClassLoader());
    }

    /**
     * Logback and SLF4J are loaded child-first and defined here; synchronized together with
     * findLoadedClass so one name is never defined twice, which defineClass would reject with a
     * LinkageError.
     */
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      // All other names, such as the CBPs and the agent's Logger, come from the parent so they are
      // the same classes the test uses.
      if (!name.startsWith("ch.qos.logback.") && !name.startsWith("org.slf4j."))
        return super.loadClass(name, resolve);
      Class<?> c = findLoadedClass(name);
      if (c != null)
        return c;
      try {
        // A missing resource gives a null stream, whose read throws; the catch turns that into
        // ClassNotFoundException.
        InputStream in = getResourceAsStream(name.replace('.', '/') + ".class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        byte[] bytes = out.toByteArray();
        ClassBytecodeProcessor cbp = null;
        if ("ch.qos.logback.classic.Logger".equals(name)) cbp = new LoggerCBP();
        if ("ch.qos.logback.classic.util.ContextInitializer".equals(name)) cbp = new ContextInitializerCBP();
        if (cbp != null) {
          byte[] patched = cbp.process(this, name, bytes);
          // A returned array identical to the input means the CBP left the class unchanged; this
          // AssertionError is not an Exception, so it passes through the catch below instead of
          // becoming ClassNotFoundException.
          assertFalse("CBP left " + name + " unchanged: " + agentErrors, patched == bytes);
          bytes = patched;
        }
        // Defining in this loader lets the patched classes link against the other Logback classes
        // it defines.
        return defineClass(name, bytes, 0, bytes.length);
      }
      catch (Exception e) {
        throw new ClassNotFoundException(name, e);
      }
    }
  }

  @After
  public void resetLogger() {
    // LoggerFactory's instance is static, so the proxy would otherwise outlive this test.
    LoggerFactory.setInstance(null);
  }

  private static URL jarOf(Class<?> c) {
    return c.getProtectionDomain().getCodeSource().getLocation();
  }

  /**
   * Sets an explicit modification time, so two writes differ by a known amount even on file
   * systems with coarse time stamps.
   */
  private void writeConfig(File f, String level, long modified) throws Exception {
    FileOutputStream out = new FileOutputStream(f);
    out.write(("<configuration><root level=\"" + level + "\"/></configuration>").getBytes("UTF-8"));
    out.close();
    f.setLastModified(modified);
  }

  @Test
  public void levelChangedInLogbackXmlAppliesToNextLogCall() throws Exception {
    LoggerFactory.setInstance((Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class[] { Logger.class },
        new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) {
            // Methods returning a Logger get the proxy back so chained calls keep working; boolean
            // methods answer false and all others null.
            if (m.getReturnType() == Logger.class) return proxy;
            if (args != null && args.length == 1 && args[0] instanceof Throwable) agentErrors.add((Throwable) args[0]);
            return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
          }
        }));

    File dir = tmp.newFolder("classes");
    File config = new File(dir, "logback.xml");
    // Starts 60 s in the past; the DEBUG rewrite at start + 10000 is still 50 s before now but 10
    // s newer than the first file.
    long start = System.currentTimeMillis() - 60000;
    writeConfig(config, "INFO", start);

    // The config dir comes first so logback.xml is found as a resource of this loader; the jars
    // are where the test's own Logback, Logback core and SLF4J classes were loaded from.
    LogbackLoader loader = new LogbackLoader(new URL[] { dir.toURI().toURL(),
        jarOf(ch.qos.logback.classic.Logger.class), jarOf(ch.qos.logback.core.Context.class), jarOf(org.slf4j.Logger.class) });
    Class<?> contextClass = loader.loadClass("ch.qos.logback.classic.LoggerContext");
    Object context = contextClass.newInstance();
    Class<?> initializerClass = loader.loadClass("ch.qos.logback.classic.util.ContextInitializer");
    Object initializer = initializerClass.getConstructor(contextClass).newInstance(context);
    initializerClass.getMethod("autoConfig").invoke(initializer);
    Object logger = contextClass.getMethod("getLogger", String.class).invoke(context, "app");
    // Already defined while the context was created and configured, so findLoadedClass returns
    // that patched class.
    Class<?> loggerClass = loader.loadClass("ch.qos.logback.classic.Logger");
    Method isDebug = loggerClass.getMethod("isDebugEnabled");
    Method info = loggerClass.getMethod("info", String.class);
    assertEquals(Boolean.FALSE, isDebug.invoke(logger));

    writeConfig(config, "DEBUG", start + 10000);
    Thread.sleep(1100);
    // The info call, not isDebugEnabled, is the first logger call after the rewrite, so it is the
    // one expected to pick up the new level.
    info.invoke(logger, "after the change");

    // Errors are checked first, so a processor failure is reported before the level assertion
    // could mask it.
    assertTrue("errors: " + agentErrors, agentErrors.isEmpty());
    assertEquals(Boolean.TRUE, isDebug.invoke(logger));
  }
}
