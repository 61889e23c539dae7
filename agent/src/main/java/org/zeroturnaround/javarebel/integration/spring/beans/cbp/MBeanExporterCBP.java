/*
 * Turns Spring's MBean exporter into a bean event listener that re-registers MBeans after reloads.
 * Its constructors register each instance with JrBeanReloader. Each event then re-runs
 * notification listener unregistration, bean registration and listener registration. The
 * reloadedBeans field carries the event's class set into registerBeanNameOrInstance for the length
 * of that re-run, and null means no filtering.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanEventListener;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.beans.JrMBeanRegistrationSupport;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class MBeanExporterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The generated listener calls unregisterNotificationListeners, so without it nothing is
    // added.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "unregisterNotificationListeners")) {
      // Without unregisterNotificationListeners the exporter is not patched
      LoggerFactory.getLogger("Spring").info("MBean auto export is disabled.");
      return;
    }
    
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.springframework.jmx.support");
    
    // Static, so one logger is shared by all exporter instances.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Spring\");", ctClass));
    // Non-null only inside beansMayHaveChanged; the finally block there resets it.
    ctClass.addField(CtField.make("private Set reloadedBeans = null;", ctClass));
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    
    // Only constructors that call super, not this(...), register, so a chain of delegating
    // constructors registers the instance once.
    CtConstructor c[] = ctClass.getDeclaredConstructors();
    for (int i = 0; i < c.length; i++) {
      if (c[i].callsSuper()) {
        c[i].insertAfter("JrBeanReloader.addSpringBeanEventListener(this);");
      }
    }
    // Only exporters implementing JrMBeanRegistrationSupport re-run. Registration behavior is
    // forced to 2 (replace existing) for the re-run, and it and reloadedBeans are restored in finally. Failures are
    // logged, not thrown.
    ctClass.addMethod(CtNewMethod.make(
        "public void beansMayHaveChanged(BeanChangeEvent event) {" +
        "  Set classes = event.classes;" +
        "  if (!(this instanceof " + JrMBeanRegistrationSupport.class.getName() + ")) {" +
        "    return;" +
        "  }" +
        "  jrLogger.info(\"Re-running MBeanExporter\");" +
        "  " + JrMBeanRegistrationSupport.class.getName() + " jrSupport = (" + JrMBeanRegistrationSupport.class.getName() + ")this;" +
        "  int behavior = jrSupport.jrGetRegistrationBehavior();" +
        "  StopWatch sw = jrLogger.createStopWatch(\"MBeanExporter.reregisterBeans\");" +
        "  try {" +
        "    reloadedBeans = classes;" +
        "    jrSupport.jrSetRegistrationBehavior(2);" +
        "    unregisterNotificationListeners();" +
        "    registerBeans();" +
        "    registerNotificationListeners();" +
        "  } catch (Exception e) {" +
        "    jrLogger.error(\"Failed to register MBeans.\", e);" +
        "  } finally {" +
        "    reloadedBeans = null;" +
        "    sw.stop();" +
        "    jrSupport.jrSetRegistrationBehavior(behavior);" +
        "  }" +
        "}",
      ctClass));
    
    // Bean names (String arguments) always pass. An instance passes only if its exact class is in
    // the reloaded set, and returning null skips its registration. For example, with {Foo}
    // reloaded, a Bar instance is skipped, and so is a subclass of Foo, because contains compares
    // exact classes.
    ctClass.getDeclaredMethod("registerBeanNameOrInstance").insertBefore(
          "if (!($1 instanceof String) && reloadedBeans != null && !reloadedBeans.contains($1.getClass())) {" +
          "  return null;" +
          "}");
  }

}
