/*
 * Instruments a JBoss management handler class so that helper code can block until an MSC service
 * controller reaches the UP state. Each new instance registers itself with
 * ServiceInstallListenerHelper as a ServiceAwait. A static field caches, through reflection, the
 * constructor of the nested ServiceWaitListener class. jrDoWaitFor builds one listener from that
 * constructor, attaches it to the controller and waits on its monitor in short slices for roughly
 * ten seconds. jrWaitFor is the instance entry point: it logs any failure, and it logs a warning
 * when the service is still not up.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.listener;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.ServiceAwait;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.ServiceInstallListenerHelper;

public class AbstractRuntimeOnlyHandlerCBP extends JavassistClassBytecodeProcessor {
  /**
   * This is Javassist source text, not a logger. It is spliced into generated method bodies, so
   * they fetch the "JBoss7-EJB" logger only when they run.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"JBoss7-EJB\")";

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers");

    ctClass.addInterface(cp.get(ServiceAwait.class.getName()));
    // Only the first entry of getDeclaredConstructors gets the registration call. If the class has
    // several constructors, instances built through the others are not registered.
    ctClass.getDeclaredConstructors()[0].insertAfter(ServiceInstallListenerHelper.class.getName() +
                                                     ".registerServiceAwait((ServiceAwait) this);");

    // The initializer runs once, when the class is initialized. If the lookup fails,
    // getConstructor logs the error and returns null. The first wait that finds the service not UP
    // then throws when it instantiates the listener, and jrWaitFor catches and logs that
    // exception.
    ctClass.addField(CtField.make("private static Constructor __serviceListenerConstructor = getConstructor();", ctClass));

    // newInstance is later called with no arguments, so the first declared constructor of the
    // listener class must take no parameters. setAccessible lets that constructor be called even
    // when it is not public.
    ctClass.addMethod(CtMethod.make("public static Constructor getConstructor(){" +
                                    "  try{" +
                                    "    Constructor constr = org.jboss.as.controller.AbstractRuntimeOnlyHandler$ServiceWaitListener.class.getDeclaredConstructors()[0];" +
                                    "    constr.setAccessible(true);" +
                                    "    return constr;" +
                                    "  } catch (java.lang.Exception e){" +
                                    LOG + ".error(\"can't get listener constructor\", e);" +
                                    "    return null;" +
                                    "  }" +
                                    "}", ctClass));

    // The state is checked before each wait, so an already-UP controller returns at once and no
    // listener is created. time starts at 10000 ms and each pass subtracts the measured wait,
    // normally about 200 ms, so a service that never comes up gives roughly 50 passes before the
    // method returns without throwing. wait must be called while the listener's monitor is held.
    // The finally block removes the listener on every exit path.
    ctClass.addMethod(CtMethod.make("public static void jrDoWaitFor(ServiceController controller) throws java.lang.Exception {" +
                                    "  ServiceListener listener = null;" +
                                    "    " +
                                    "    long waitInterval = 200;" +
                                    "    int time = 10000;" +
                                    "    try {" +
                                    "    while (time > 0) {" +
                                    "        if (controller.getState() == ServiceController.State.UP) {" +
                                    "            return;" +
                                    "        }" +
                                    "        if (listener == null) {" +
                                    "            listener = (ServiceListener) __serviceListenerConstructor.newInstance(new Object[0]);" +
                                    "            controller.addListener(listener);" +
                                    "        }" +
                                    "        synchronized (listener) {" +
                                    "                long start = System.currentTimeMillis();" +
                                    "                listener.wait(waitInterval);" +
                                    "                time -= System.currentTimeMillis() - start;" +
                                    "        }" +
                                    "    }" +
                                    "    } finally {" +
                                    "        if (listener != null) controller.removeListener(listener);" +
                                    "    }" +
                                    "}", ctClass));

    // The cast to ServiceController sits outside the try, so any other argument throws
    // ClassCastException from this method. Wait errors are only logged. The state is then checked
    // again, so both a timeout and a caught exception end in a warning if the service is not UP.
    ctClass.addMethod(CtMethod.make("public void jrWaitFor(Object controllerObj){" +
                                    "  ServiceController controller = (ServiceController) controllerObj;" +
                                    "  try{" +
                                    "    jrDoWaitFor(controller);" +
                                    "  } catch (java.lang.Exception e){" +
                                    "    String serviceName = controller.getName().getCanonicalName();" +
                                    LOG + ".error(\"can't wait for service {} \", serviceName, e);" +
                                    "  }" +
                                    "  if (controller.getState() != ServiceController.State.UP) {" +
                                    "    String serviceName = controller.getName().getCanonicalName();" +
                                    LOG + ".warn(\"service {} didn't start\", serviceName);" +
                                    "  }" +
                                    "}", ctClass));
  }
}
