package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.DirResourceSource;
import com.talnolio.javarebel.LogNames;
import com.talnolio.javarebel.RebelXmlConfig;
import com.talnolio.javarebel.ReloadFlags;
import com.talnolio.javarebel.SDKLicensingImpl;
import com.talnolio.javarebel.SDKConfigurationImpl;
import com.talnolio.javarebel.SDKIntegrationImpl;
import com.talnolio.javarebel.SDKLoggerImpl;
import com.talnolio.javarebel.SDKReloaderImpl;
import com.talnolio.javarebel.SDKResourceIntegrationImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.zeroturnaround.bundled.javassist.bytecode.ClassFile;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * The agent start (Premain-Class). Sets the SDK factories to the core's SDK*Impl classes, reads the
 * rebel.xml files of the class path, registers every Plugin class of the agent jar and installs the
 * transformer that runs the registered class bytecode processors on each loading class.
 */
public class RuntimeInstall {

  public static volatile boolean premain_called = false;

  private static Instrumentation instrumentation;

  private static final String PLUGIN = "org/zeroturnaround/javarebel/Plugin";

  private static final String CORE_PLUGIN = "org.zeroturnaround.javarebel.integration.IntegrationPlugin";

  public static Instrumentation getInstrumentation() {
    return instrumentation;
  }

  public static void premain(String args, Instrumentation inst) {
    premain_called = true;
    instrumentation = inst;

    LoggerFactory.setInstance(new SDKLoggerImpl());
    ConfigurationFactory.setInstance(new SDKConfigurationImpl());
    ReloaderFactory.setInstance(new SDKReloaderImpl());
    IntegrationFactory.setInstance(new SDKIntegrationImpl());
    ResourceIntegrationFactory.setInstance(new SDKResourceIntegrationImpl());
    LicensingFactory.setInstance(new SDKLicensingImpl(ReloadFlags.licenseServerHost, ReloadFlags.licenseServerPort));

    Logger log = LoggerFactory.getInstance();
    if (!LogNames.isQuiet()) {
      log.echo(LogNames.getProductName() + ": agent started (" + agentLocation() + ").");
      log.echo(LogNames.getProductName() + ": reloading " + (LogNames.isReloadEnabled() ? "enabled" : "disabled") + ".");
    }
    log.log("Started with arguments '" + args + "', Java " + System.getProperty("java.version") + ".");
    com.talnolio.javarebel.conf.RebelLogServiceProvider.start(); // the settings' lines logged before the log was set up
    org.zeroturnaround.javarebel.reporting.MetricsBuilder.sendStartupMessage(); // usage report, sent later on a daemon thread

    List dirs = readRebelXml(log);
    registerPlugins(log);
    if (!dirs.isEmpty()) {
      // the application's class path loader reloads the classes of the rebel.xml class path dirs
      IntegrationFactory.getInstance().registerClassLoader(ClassLoader.getSystemClassLoader(), new DirResourceSource(dirs));
    }
    inst.addTransformer(new Transformer());
  }

  private static File agentLocation() {
    try {
      return new File(RuntimeInstall.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Hands each rebel.xml of the class path to RebelXmlConfig, which reports a malformed one itself;
   * the start goes on either way. Returns the class path dirs they name.
   */
  private static List readRebelXml(Logger log) {
    List dirs = new ArrayList();
    try {
      for (Enumeration en = ClassLoader.getSystemResources("rebel.xml"); en.hasMoreElements();) {
        URL url = (URL) en.nextElement();
        log.log("Found rebel.xml at '" + url + "'.");
        try {
          RebelXmlConfig config = RebelXmlConfig.parse(read(url.openStream()), url.toString());
          if (config != null && config.getExtras() != null) dirs.addAll(config.getExtras().getClasspathDirs());
        } catch (Throwable t) {
          log.echo(LogNames.getLogPrefix() + ": Error! Failed to read rebel.xml at '" + url + "': " + t);
          log.error(t);
        }
      }
    } catch (Throwable t) {
      log.error(t);
    }
    return dirs;
  }

  /**
   * Creates each Plugin class of the agent jar, asks checkDependencies and calls preinit where it
   * answers true. A plugin is switched off with "-Drebel.&lt;id&gt;=false". The core's
   * IntegrationPlugin is preinitialized without the check.
   */
  static void registerPlugins(Logger log) {
    ClassLoader cl = RuntimeInstall.class.getClassLoader();
    ClassResourceSource crs = new LoaderResourceSource(cl);
    List names = findPluginClasses(log);
    int count = 0;
    for (Iterator it = names.iterator(); it.hasNext();) {
      String name = (String) it.next();
      try {
        Plugin plugin = (Plugin) Class.forName(name, true, cl).newInstance();
        if (name.equals(CORE_PLUGIN)) {
          // the core's own integrations: always on, not a plugin to check (its checkDependencies
          // answers false so that nothing else enables it)
          plugin.preinit();
          log.log("Core integrations (" + name + ") registered.");
          continue;
        }
        if (!ConfigurationFactory.getInstance().isPluginEnabled(plugin.getId())) {
          log.log("Plugin '" + plugin.getName() + "' (" + name + ") disabled by rebel." + plugin.getId() + "=false.");
          continue;
        }
        if (!plugin.checkDependencies(cl, crs)) {
          log.log("Plugin '" + plugin.getName() + "' (" + name + ") not enabled: its classes are not present.");
          waiting.add(plugin);
          continue;
        }
        plugin.preinit();
        count++;
        log.echo(LogNames.getLogPrefix() + ": Plugin '" + plugin.getName() + "' (" + plugin.getId() + ") registered.");
      } catch (Throwable t) {
        log.echo(LogNames.getLogPrefix() + ": Plugin '" + name + "' failed to start: " + t);
        log.error(t);
      }
    }
    log.log(count + " of " + names.size() + " plugins registered.");
  }

  /** The plugins whose classes the agent's loader lacks, and the loaders they were checked against since. */
  private static final List waiting = new ArrayList();
  private static final Map checkedLoaders = new WeakHashMap();

  /**
   * A loader that defines its first class (a web application's, a bundle's) may hold the classes that a waiting
   * plugin needs: those plugins are checked against it and registered there.
   */
  static void checkWaitingPlugins(ClassLoader loader) {
    if (loader == null || loader == RuntimeInstall.class.getClassLoader()) return;
    synchronized (waiting) {
      if (waiting.isEmpty() || checkedLoaders.put(loader, Boolean.TRUE) != null) return;
      Logger log = LoggerFactory.getInstance();
      for (Iterator it = waiting.iterator(); it.hasNext();) {
        Plugin plugin = (Plugin) it.next();
        try {
          if (!plugin.checkDependencies(loader, new LoaderResourceSource(loader))) continue;
          it.remove();
          plugin.preinit();
          log.echo(LogNames.getLogPrefix() + ": Plugin '" + plugin.getName() + "' (" + plugin.getId() + ") registered for " + loader + ".");
        } catch (Throwable t) {
          log.echo(LogNames.getLogPrefix() + ": Plugin '" + plugin.getName() + "' failed to start: " + t);
          log.error(t);
        }
      }
    }
  }

  /**
   * Names of the concrete classes in the agent jar that implement Plugin directly.
   */
  private static List findPluginClasses(Logger log) {
    List result = new ArrayList();
    File location = agentLocation();
    if (location == null || !location.isFile()) return result;
    try {
      JarFile jar = new JarFile(location);
      try {
        for (Enumeration en = jar.entries(); en.hasMoreElements();) {
          JarEntry entry = (JarEntry) en.nextElement();
          String n = entry.getName();
          if (!n.endsWith(".class") || n.startsWith("org/zeroturnaround/bundled/")) continue;
          byte[] bytes = read(jar.getInputStream(entry));
          if (new String(bytes, "ISO-8859-1").indexOf(PLUGIN) < 0) continue;
          ClassFile cf = new ClassFile(new DataInputStream(new ByteArrayInputStream(bytes)));
          if (cf.isAbstract() || cf.isInterface()) continue;
          if (Arrays.asList(cf.getInterfaces()).contains(PLUGIN.replace('/', '.'))) {
            result.add(cf.getName());
          }
        }
      } finally {
        jar.close();
      }
    } catch (Exception e) {
      log.error(e);
    }
    return result;
  }

  static byte[] read(InputStream in) throws java.io.IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
      return out.toByteArray();
    } finally {
      in.close();
    }
  }

  /**
   * Class resources as the given loader sees them.
   */
  static class LoaderResourceSource implements ClassResourceSource {
    private final ClassLoader loader;

    LoaderResourceSource(ClassLoader loader) {
      this.loader = loader;
    }

    public Resource getClassResource(String className) {
      return getLocalResource(className.replace('.', '/') + ".class");
    }

    public Resource getLocalResource(String name) {
      URL url = loader.getResource(name);
      return url == null ? null : ResourceUtil.asResource(url);
    }

    public Resource[] getLocalResources(String name) {
      try {
        return ResourceUtil.asResources(loader.getResources(name));
      } catch (java.io.IOException e) {
        return new Resource[0];
      }
    }
  }

  /**
   * Runs the registered processors on each loading class through
   * SDKIntegrationImpl.runBytecodeProcessors, on class redefinition too; classes of a loader that
   * has a reloading runtime are instrumented for reloading as well.
   */
  static class Transformer implements ClassFileTransformer {
    private final ThreadLocal active = new ThreadLocal();

    public byte[] transform(ClassLoader loader, String className, Class redefined, ProtectionDomain pd, byte[] bytes) {
      // A class that loads while processors run (the processors' own classes) passes unchanged.
      if (className == null || active.get() != null) return null;
      active.set(Boolean.TRUE);
      try {
        checkWaitingPlugins(loader);
        byte[] out = SDKIntegrationImpl.runBytecodeProcessors(loader, className, bytes, true);
        return out == bytes ? null : out;
      } catch (Throwable t) {
        LoggerFactory.getInstance().log("Processing class '" + className + "' failed: " + t);
        LoggerFactory.getInstance().error(t);
        return null;
      } finally {
        active.set(null);
      }
    }
  }
}
