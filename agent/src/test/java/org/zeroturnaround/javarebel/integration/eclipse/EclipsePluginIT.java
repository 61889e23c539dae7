/*
 * Launches App in its own JVM with the Equinox jar on its class path and a refusing licence server
 * argument, then checks App's output and the agent log. App installs each jar of the Eclipse dir
 * except the framework itself, installs the demo plug-in by reference, starts the runtime bundle
 * and polls the extension registry for demo.things. The test then rewrites plugin.xml with a
 * second thing and waits for the printed list to grow.
 */
package org.zeroturnaround.javarebel.integration.eclipse;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import com.talnolio.javarebel.java4.ItSupport;

/**
 * An embedded Equinox under the packaged agent, with the Eclipse runtime bundles installed as bundles (not on
 * the class path) and a directory plug-in holding plugin.xml and rebel.xml: the Eclipse plugin registers once
 * the runtime's bundle loader defines its first class, patches InternalPlatform, and its scanner monitors the
 * plug-in's plugin.xml; a new extension written there is seen through the extension registry.
 */
public class EclipsePluginIT {

  /** Starts Equinox with its storage in args[0], the plug-in dir args[1] and the bundle jars in dir args[2]; prints the registry's things every 300 ms until stdin closes. */
  public static class App {
    public static void main(String[] args) throws Exception {
      Map config = new HashMap();
      config.put("org.osgi.framework.storage", args[0]);
      // With the value app, Equinox uses the application class loader as the parent for
      // boot-delegated lookups instead of the boot loader.
      config.put("osgi.parentClassloader", "app");
      // Takes the first FrameworkFactory found on the class path, which is the Equinox jar the
      // test passes.
      Framework fw = ((FrameworkFactory) ServiceLoader.load(FrameworkFactory.class).iterator().next()).newFramework(config);
      fw.start();
      BundleContext ctx = fw.getBundleContext();
      File[] jars = new File(args[2]).listFiles();
      Bundle runtime = null;
      for (int i = 0; i < jars.length; i++) {
        // The framework jar is already on the class path, so it is not installed as a bundle.
        if (jars[i].getName().startsWith("org.eclipse.osgi-")) continue;
        Bundle b = ctx.installBundle(jars[i].toURI().toString());
        if ("org.eclipse.core.runtime".equals(b.getSymbolicName())) runtime = b;
      }
      // With reference:, Equinox uses the directory in place rather than copying it into storage,
      // so later edits to plugin.xml reach the bundle. START_ACTIVATION_POLICY honours the lazy
      // policy in its manifest.
      ctx.installBundle("reference:" + new File(args[1]).toURI()).start(Bundle.START_ACTIVATION_POLICY);
      runtime.start();
      Object registry = ctx.getService(ctx.getServiceReference("org.eclipse.core.runtime.IExtensionRegistry"));
      // The registry interfaces come from the runtime bundle and not the app's class path, so they
      // are reached by reflection.
      Method elements = runtime.loadClass("org.eclipse.core.runtime.IExtensionRegistry").getMethod("getConfigurationElementsFor", String.class);
      Method attribute = runtime.loadClass("org.eclipse.core.runtime.IConfigurationElement").getMethod("getAttribute", String.class);
      ItSupport.exitWhenStdinCloses();
      while (true) {
        // Each pass prints "things" followed by each element's name, such as "things first second"
        // after the edit.
        Object[] things = (Object[]) elements.invoke(registry, "demo.things");
        StringBuffer sb = new StringBuffer("things");
        for (int i = 0; i < things.length; i++) sb.append(' ').append(attribute.invoke(things[i], "name"));
        System.out.println(sb);
        Thread.sleep(300);
      }
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Process p;

  @After
  public void stop() throws Exception {
    if (p != null) ItSupport.stop(p);
  }

  @Test
  public void pluginXmlChangeIsSeenThroughTheRegistry() throws Exception {
    File plugin = tmp.newFolder("demo");
    write(new File(plugin, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
        + "Bundle-SymbolicName: demo;singleton:=true\nBundle-Version: 1.0.0\nBundle-ActivationPolicy: lazy\n\n");
    write(new File(plugin, "rebel.xml"), "<application><classpath><dir name=\"" + plugin + "\"/></classpath></application>");
    File xml = new File(plugin, "plugin.xml");
    write(xml, pluginXml("<thing name=\"first\"/>"));
    String eclipse = System.getProperty("eclipse.dir");
    p = ItSupport.start(tmp.getRoot(), CLASSES + File.pathSeparator + new File(eclipse, "org.eclipse.osgi-3.18.200.jar"),
        new String[] { refusingLicenceServer(), App.class.getName(), new File(tmp.getRoot(), "storage").getPath(), plugin.getPath(), eclipse });
    StringBuffer output = drain(p);
    assertNotNull(output + log(tmp.getRoot()), await(output, "things first", 0, 60000));
    String text = log(tmp.getRoot());
    assertTrue(text, text.contains("Plugin 'Eclipse RCP Plugin' (eclipse_plugin) registered for"));
    assertTrue(text, text.contains("processed by 'org.zeroturnaround.javarebel.integration.eclipse.InternalPlatformCBP"));
    assertTrue(text, text.contains("Monitoring plugin.xml in bundle: demo"));

    write(xml, pluginXml("<thing name=\"first\"/><thing name=\"second\"/>"));
    // Sets the timestamp two seconds into the future so it is newer than any time recorded for the
    // first version.
    xml.setLastModified(System.currentTimeMillis() + 2000);
    assertNotNull(output + log(tmp.getRoot()), await(output, "things first second", 0, 20000));
    assertFalse(log(tmp.getRoot()), log(tmp.getRoot()).contains("failed, leaving it unchanged"));
  }

  /**
   * Declares the extension point things and one extension on demo.things holding the given
   * elements. The plug-in's symbolic name demo makes the full point id demo.things.
   */
  private static String pluginXml(String things) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?eclipse version=\"3.4\"?>\n<plugin>\n"
        + "  <extension-point id=\"things\" name=\"Things\"/>\n  <extension point=\"demo.things\">" + things + "</extension>\n</plugin>\n";
  }
}
