package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.LogNames;
import com.talnolio.javarebel.ReloadFlags;
import com.talnolio.javarebel.SDKLicensingImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.zeroturnaround.bundled.javassist.bytecode.ClassFile;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * The agent start (Premain-Class). Sets the SDK factories to the core's SDK*Impl classes, reads the
 * rebel.xml files of the class path, registers every Plugin class of the agent jar and installs the
 * transformer that runs the registered class bytecode processors on each loading class.
 * <p>
 * The core classes are reached by name: while one of them is not in the build (it is still
 * pending), its place is taken by {@link StartFallback}, which keeps the processor registry and
 * writes to stdout.
 */
public class RuntimeInstall {

  public static volatile boolean premain_called = false;

  private static Instrumentation instrumentation;

  private static final String CORE = "com.talnolio.javarebel.";

  private static final String PLUGIN = "org/zeroturnaround/javarebel/Plugin";

  private static final String CORE_PLUGIN = "org.zeroturnaround.javarebel.integration.IntegrationPlugin";

  public static Instrumentation getInstrumentation() {
    return instrumentation;
  }

  public static void premain(String args, Instrumentation inst) {
    premain_called = true;
    instrumentation = inst;

    StartFallback fallback = new StartFallback();
    LoggerFactory.setInstance((Logger) core("SDKLoggerImpl", Logger.class, fallback));
    ConfigurationFactory.setInstance((Configuration) core("SDKConfigurationImpl", Configuration.class, fallback));
    ReloaderFactory.setInstance((Reloader) core("SDKReloaderImpl", Reloader.class, fallback));
    IntegrationFactory.setInstance((Integration) core("SDKIntegrationImpl", Integration.class, fallback));
    LicensingFactory.setInstance(new SDKLicensingImpl(ReloadFlags.licenseServerHost, ReloadFlags.licenseServerPort));

    Logger log = LoggerFactory.getInstance();
    if (!LogNames.isQuiet()) {
      log.echo(LogNames.getProductName() + ": agent started (" + agentLocation() + ").");
      log.echo(LogNames.getProductName() + ": reloading " + (LogNames.isReloadEnabled() ? "enabled" : "disabled") + ".");
    }
    log.log("Started with arguments '" + args + "', Java " + System.getProperty("java.version") + ".");
    if (!fallback.missing.isEmpty()) log.log("Not in this build, start fallback used for: " + fallback.missing + ".");

    readRebelXml(log);
    registerPlugins(log);
    inst.addTransformer(new Transformer(fallback));
  }

  /**
   * The core implementation of an SDK interface, or a proxy over the fallback while it is not built.
   */
  private static Object core(String name, Class type, StartFallback fallback) {
    try {
      return Class.forName(CORE + name).newInstance();
    } catch (Throwable t) {
      fallback.missing.add(name);
      return Proxy.newProxyInstance(RuntimeInstall.class.getClassLoader(), new Class[] { type }, fallback);
    }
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
   * the start goes on either way.
   */
  private static void readRebelXml(Logger log) {
    try {
      Method parse = null;
      try {
        parse = Class.forName(CORE + "RebelXmlConfig").getMethod("parse", new Class[] { byte[].class, String.class });
      } catch (Throwable t) {
        // not in the build yet
      }
      for (Enumeration en = ClassLoader.getSystemResources("rebel.xml"); en.hasMoreElements();) {
        URL url = (URL) en.nextElement();
        log.log("Found rebel.xml at '" + url + "'.");
        if (parse == null) {
          log.log("rebel.xml at '" + url + "' not read: the rebel.xml reader is not in this build.");
          continue;
        }
        try {
          parse.invoke(null, new Object[] { read(url.openStream()), url.toString() });
        } catch (Throwable t) {
          log.echo(LogNames.getLogPrefix() + ": Error! Failed to read rebel.xml at '" + url + "': " + t);
        }
      }
    } catch (Throwable t) {
      log.error(t);
    }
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
        if ("false".equals(System.getProperty("rebel." + plugin.getId()))) {
          log.log("Plugin '" + plugin.getName() + "' (" + name + ") disabled by rebel." + plugin.getId() + "=false.");
          continue;
        }
        if (!plugin.checkDependencies(cl, crs)) {
          log.log("Plugin '" + plugin.getName() + "' (" + name + ") not enabled: its classes are not present.");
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
   * Runs the registered processors on each loading class: through
   * SDKIntegrationImpl.runBytecodeProcessors when the core is built, else through the fallback.
   */
  static class Transformer implements ClassFileTransformer {
    private final StartFallback fallback;
    private final Method run;
    private final ThreadLocal active = new ThreadLocal();

    Transformer(StartFallback fallback) {
      this.fallback = fallback;
      Method m = null;
      if (!fallback.missing.contains("SDKIntegrationImpl")) {
        try {
          m = Class.forName(CORE + "SDKIntegrationImpl").getMethod("runBytecodeProcessors",
              new Class[] { ClassLoader.class, String.class, byte[].class, boolean.class });
        } catch (Throwable t) {
          // the fallback runs the processors
        }
      }
      run = m;
    }

    public byte[] transform(ClassLoader loader, String className, Class redefined, ProtectionDomain pd, byte[] bytes) {
      // A class that loads while processors run (the processors' own classes) passes unchanged.
      if (className == null || active.get() != null) return null;
      active.set(Boolean.TRUE);
      try {
        byte[] out = run != null
            ? (byte[]) run.invoke(null, new Object[] { loader, className, bytes, Boolean.FALSE })
            : fallback.run(loader, className, bytes);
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

  /**
   * Stands in for the core SDK*Impl classes that are not in the build: keeps the class bytecode
   * processors registered through Integration (same order as SDKIntegrationImpl: global, per loader,
   * per class name, per loader and class name), writes Logger output to stdout ("log" lines only
   * when -Drebel.log is set) and answers every other call with the return type's default.
   */
  static class StartFallback implements InvocationHandler {
    final List missing = new ArrayList();
    private final List global = new ArrayList();
    private final Map byLoader = new WeakHashMap();
    private final Map byName = new HashMap();
    private final Map byLoaderName = new WeakHashMap();
    private final String logLevel = System.getProperty("rebel.log");

    public synchronized Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
      String name = m.getName();
      Class[] p = m.getParameterTypes();
      if (name.equals("addIntegrationProcessor")) {
        add(a, p);
        return null;
      }
      if (name.equals("equals")) return Boolean.valueOf(proxy == a[0]);
      if (name.equals("hashCode")) return new Integer(System.identityHashCode(proxy));
      if (name.equals("toString")) return "StartFallback" + missing;
      if (name.equals("getProductName")) return LogNames.getProductName();
      if (name.equals("prefix") || name.equals("productPrefix")) return proxy;
      if (name.startsWith("is") && name.endsWith("Enabled") && m.getDeclaringClass() == Logger.class) {
        return Boolean.valueOf(name.equals("isTraceEnabled") ? "trace".equals(logLevel) : logLevel != null);
      }
      boolean echo = name.equals("echo") || name.endsWith("Echo") || name.equals("echoPrefix");
      boolean log = name.equals("log") || name.equals("info") || name.equals("warn") || name.equals("debug") || name.equals("error")
          || name.equals("errorTrace") || (name.equals("trace") && "trace".equals(logLevel));
      if (m.getDeclaringClass() == Logger.class && (echo || log && logLevel != null)) {
        Object arg = a == null || a.length == 0 ? "" : a[0];
        if (arg instanceof Throwable) {
          ((Throwable) arg).printStackTrace(System.out);
        } else {
          System.out.println((name.equals("echoPrefix") ? LogNames.getLogPrefix() + ": " : echo ? "" : "[log] ") + arg);
        }
        return null;
      }
      Class r = m.getReturnType();
      if (r == boolean.class) return Boolean.FALSE;
      if (r == int.class) return new Integer(0);
      if (r == long.class) return new Long(0);
      return null;
    }

    private void add(Object[] a, Class[] p) {
      if (p.length == 2 && p[1] == boolean.class) {
        // managed-only processors have no place without the reloading core
        if (!((Boolean) a[1]).booleanValue()) global.add(a[0]);
      } else if (p.length == 2 && p[0] == ClassLoader.class) {
        list(byLoader, a[0]).add(a[1]);
      } else if (p.length == 2) {
        addNames(byName, a[0], (ClassBytecodeProcessor) a[1]);
      } else {
        Map m = (Map) byLoaderName.get(a[0]);
        if (m == null) byLoaderName.put(a[0], m = new HashMap());
        addNames(m, a[1], (ClassBytecodeProcessor) a[2]);
      }
    }

    private static void addNames(Map map, Object names, ClassBytecodeProcessor cbp) {
      String[] n = names instanceof String ? new String[] { (String) names } : (String[]) names;
      for (int i = 0; i < n.length; i++) list(map, n[i].replace('.', '/')).add(cbp);
    }

    private static List list(Map map, Object key) {
      List l = (List) map.get(key);
      if (l == null) map.put(key, l = new ArrayList());
      return l;
    }

    byte[] run(ClassLoader loader, String className, byte[] bytes) {
      List procs = new ArrayList();
      synchronized (this) {
        procs.addAll(global);
        if (byLoader.get(loader) != null) procs.addAll((List) byLoader.get(loader));
        if (byName.get(className) != null) procs.addAll((List) byName.get(className));
        Map m = (Map) byLoaderName.get(loader);
        if (m != null && m.get(className) != null) procs.addAll((List) m.get(className));
      }
      for (Iterator it = procs.iterator(); it.hasNext();) {
        ClassBytecodeProcessor cbp = (ClassBytecodeProcessor) it.next();
        byte[] out = cbp.process(loader, className, bytes);
        if (out != null && out != bytes) {
          bytes = out;
          LoggerFactory.getInstance().log("Class '" + className + "' processed by '" + cbp.getClass().getName() + "'.");
        }
      }
      return bytes;
    }
  }
}
