/*
 * Rewrites the loaded class so each new instance registers itself with
 * ServiceInstallListenerHelper as a ServiceAwait, and gives it a jrWaitFor(Object) method that
 * blocks until a ServiceController is UP or a wait ends. process chooses one of two static
 * jrDoWaitFor bodies by checking whether the class pool can find StabilityMonitor. If it can, the
 * body awaits stability for up to 10 seconds. Otherwise the body polls, using a listener built
 * through a cached reflective constructor. jrWaitFor wraps that call in a stop watch, logs any
 * exception instead of rethrowing it, and logs a warning if the controller is still not UP
 * afterwards.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.service;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.as.JBossUtil;
import org.zeroturnaround.javarebel.jboss7.as.contracts.ServiceAwait;
import org.zeroturnaround.javarebel.jboss7.as.helpers.service.ServiceInstallListenerHelper;

public class AbstractRuntimeOnlyHandlerCBP extends JavassistClassBytecodeProcessor {

  /**
   * This is Java source text, not a logger: an expression that fetches the "JBoss7-EJB" logger,
   * spliced into the generated bodies wherever they log.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the generated source use short names such as StopWatch, ServiceController,
    // Constructor, TimeUnit and StabilityMonitor, so they must be in place before any
    // CtMethod.make below compiles.
    JBossUtil.importPluginPackages(cp);
    cp.importPackage("java.util.concurrent");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.as.controller");

    // The interface must be added before the constructor code below is compiled, because that code
    // casts this to ServiceAwait.
    ctClass.addInterface(cp.get(ServiceAwait.class.getName()));

    // register with listener
    ctClass.getDeclaredConstructors()[0]
        .insertAfter(ServiceInstallListenerHelper.class.getName() + ".registerServiceAwait((ServiceAwait) this);");

    // wildfly8 stays false when the pool cannot resolve StabilityMonitor; the swallowed
    // NotFoundException selects the polling body.
    boolean wildfly8 = false;
    try {
      cp.get("org.jboss.msc.service.StabilityMonitor");
      wildfly8 = true;
    } catch (NotFoundException e) {
      // only wildfly8 has StabilityMonitor
    }
    // Both helpers add a jrDoWaitFor with the same signature, so exactly one must run, and it must
    // run before jrWaitFor, whose body calls jrDoWaitFor.
    if (wildfly8) {
      addServiceListenerWildfly(ctClass);
    } else {
      addServiceListenerJboss(ctClass);
    }

    // jrWaitFor method
    ctClass.addMethod(CtMethod.make(
        "public void jrWaitFor(Object controllerObj){"
            + "  StopWatch sw = " + LOG + ".createStopWatch(\"Jboss7Ejb.jrWaitFor\");"
            + "  ServiceController controller = (ServiceController) controllerObj;"

            + "  try{"
            + "    jrDoWaitFor(controller);"
            + "  } catch (java.lang.Exception e){"
            + "    String serviceName = controller.getName().getCanonicalName();"
            + "    " + LOG + ".error(\"can't wait for service {} \", serviceName, e);"
            + "  } finally{"
            + "    if (sw != null) sw.stop();"
            + "  }"

            // TODO: do we really need that?
            + "  if (controller.getState() != ServiceController.State.UP) {"
            + "    String serviceName = controller.getName().getCanonicalName();"
            + "    " + LOG + ".warn(\"service {} didn't start\", serviceName);"
            + "  }"
            + "}", ctClass));


  }

  /**
   * Adds a jrDoWaitFor that returns at once if the controller is already UP. Otherwise it adds the
   * controller to a fresh StabilityMonitor and waits up to 10 seconds, and the finally block
   * removes the controller from the monitor however the wait ends.
   */
  private void addServiceListenerWildfly(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtMethod.make(
        "public static void jrDoWaitFor(ServiceController controller) throws java.lang.Exception {"
        + "  if (controller.getState() == ServiceController.State.UP) return;"

        + "  final StabilityMonitor monitor = new StabilityMonitor();"
        + "  monitor.addController(controller);"
        + "  try {"
        + "    monitor.awaitStability((long)10, TimeUnit.SECONDS);"
        + "  } finally {"
        + "    monitor.removeController(controller);"
        + "  }"
        + "}",
        ctClass
    ));
  }

  private void addServiceListenerJboss(CtClass ctClass) throws CannotCompileException {
    // add caches
    ctClass.addField(CtField.make("private static Constructor __serviceListenerConstructor = getConstructor();",
        ctClass));
    // getConstructor looks up the no-arg constructor of AbstractRuntimeOnlyHandler's nested
    // ServiceWaitListener and makes it accessible. On any exception it logs and returns null, so
    // the cached static field added above then holds null.
    ctClass.addMethod(CtMethod.make(
        "public static Constructor getConstructor(){"
        + "  try{"
        + "    Constructor constr = org.jboss.as.controller.AbstractRuntimeOnlyHandler$ServiceWaitListener.class.getDeclaredConstructor(new Class[0]);"
        + "    constr.setAccessible(true);"
        + "    return constr;"
        + "  } catch (java.lang.Exception e){"
        + "    " + LOG + ".error(\"can't get listener constructor\", e);"
        + "    return null;"
        + "  }"
        + "}",
        ctClass));
    
    // The polling body starts with a 10000 ms budget. Each pass returns if the controller is UP,
    // creates and attaches the listener on the first pass only, then waits on the listener's
    // monitor for up to 200 ms and subtracts the real elapsed time. Example: if every wait lasts
    // about 200 ms, about 50 passes bring time to 0 and the method returns without error. The
    // finally block detaches the listener only if one was attached.
    ctClass.addMethod(CtMethod.make(
        "public static void jrDoWaitFor(ServiceController controller) throws java.lang.Exception {"
        + "  ServiceListener listener = null;"
        + "    "
        + "    long waitInterval = 200;"
        + "    int time = 10000;"
        + "    try {"
        + "    while (time > 0) {"
        + "        if (controller.getState() == ServiceController.State.UP) {"
        + "            return;"
        + "        }"
        + "        if (listener == null) {"
        + "            listener = (ServiceListener) __serviceListenerConstructor.newInstance(new Object[0]);"
        + "            controller.addListener(listener);"
        + "        }"
        + "        synchronized (listener) {"
        + "                long start = System.currentTimeMillis();"
        + "                listener.wait(waitInterval);"
        + "                time -= System.currentTimeMillis() - start;"
        + "        }"
        + "    }"
        + "    } finally {"
        + "        if (listener != null) controller.removeListener(listener);"
        + "    }"
        + "}"
        ,
        ctClass
    ));
  }

}
