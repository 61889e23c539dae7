/*
 * Rewrites InternalPlatform so that the PluginXmlScanner singleton scans every bundle for
 * rebel.xml and then starts its polling thread. The preferred hook appends code to
 * start(BundleContext). If that method is not declared, the processor checks for getBundleContext
 * and getBundles, and if both exist it appends guarded code to getBundles. That code runs the same
 * steps on the first call where getBundleContext() is non-null. Any Throwable raised inside the
 * injected code is caught and logged as a warning, so scanner failures do not escape into the
 * platform's methods.
 */
package org.zeroturnaround.javarebel.integration.eclipse;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * InternalPlatform Class Bytecode Processor.
 */
public class InternalPlatformCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {
    // These imports let the injected source name PluginXmlScanner and LoggerFactory without
    // packages, so they must come before the insertAfter calls that compile that source.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.eclipse");
    try {
            
        // In the inserted source, $1 is the BundleContext passed to start.
        ctClass.getDeclaredMethod("start", new CtClass[] { cp.get("org.osgi.framework.BundleContext") }).insertAfter(
                "try { " +
                " PluginXmlScanner jrScanner = PluginXmlScanner.getInstance();" +
                "  jrScanner.scanForRebelEnabledPlugins($1);" +
                "  jrScanner.start();" +
                "} catch (Throwable t) {" +
                "  LoggerFactory.getLogger(\"Eclipse-RCP\").warn(\"not scanning for changes\", t);" +
            "}"
        );
        
    }
    catch (NotFoundException e) {
    	// fallback when start(BundleContext) is not declared
        if (JavassistUtil.hasDeclaredMethod(ctClass, "getBundleContext") &&
                JavassistUtil.hasDeclaredMethod(ctClass, "getBundles"))
        {
            // This flag makes the getBundles hook run once. It is cleared before scanning, so even
            // a failed scan is not retried. While getBundleContext() is still null the flag stays
            // true, and the check is repeated on the next call.
            ctClass.addField(CtField.make("private boolean jrDoInit = true;", ctClass));
            ctClass.getDeclaredMethod("getBundles").insertAfter(
                    "if (jrDoInit && getBundleContext() != null) {" +
                        "  try {" +
                        "    jrDoInit = false;" +
                        "    PluginXmlScanner jrScanner = PluginXmlScanner.getInstance();" +
                        "    jrScanner.scanForRebelEnabledPlugins(getBundleContext());" +
                        "    jrScanner.start();" +
                        "  } catch (Throwable t) {" +
                        "    LoggerFactory.getLogger(\"Eclipse-RCP\").warn(\"not scanning for changes\", t);" +
                        "  }" +
                     "}"
            );
        }
    }
  }
}
