/*
 * Patches a Spring WebFlux handler-method mapping class so that its request mappings are rebuilt
 * after tracked classes change. Each instance gets a HandlerMethodReloader, a HandlerMethodHelper
 * and a volatile refresh flag, and its constructors register it with JrBeanReloader as a bean
 * event listener and a source of reloadable bean classes. When a bean change event names a class
 * the reloader tracks, the flag is set. The next getHandlerInternal call then clears the registry
 * and reruns initHandlerMethods under a lock. jrRescanMappingInfos reruns detection for one class
 * in "rescanning" mode, where found mappings go to the reloader instead of being registered.
 */
package org.zeroturnaround.javarebel.integration.spring.reactive.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.BadBytecode;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.springframework.beans.JrBeanEventListener;
import org.springframework.beans.JrReloadableBeanClassSource;
import org.zeroturnaround.javarebel.spring.handlermethod.JrAbstractHandlerMethodMapping;
import org.zeroturnaround.javarebel.spring.handlermethod.JrResettable;

public class AbstractHandlerMethodMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The imported packages let the injected source strings use short names such as
   * HandlerMethodReloader, Logger and BeanChangeEvent. The fields must be added before any
   * injected method that refers to them is compiled.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.spring.handlermethod");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.reactive");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring");

    // The flag is volatile because the bean event listener writes it while request threads read it
    // without a lock in jrCheckAndRefresh.
    ctClass.addField(CtField.make("protected volatile boolean __refresh = false;", ctClass));
    ctClass.addField(CtField.make("protected HandlerMethodReloader __reloader;", ctClass));
    ctClass.addField(CtField.make("protected HandlerMethodHelper __helper = new HandlerMethodHelper();", ctClass));

    implementBeanEventListener(cp, ctClass);
    implementJrReloadableBeanClassSource(cp, ctClass);

    // Resets the reloader at the start of every full scan, both the first one and each refresh
    // triggered from jrCheckAndRefresh.
    ctClass.getDeclaredMethod("initHandlerMethods").insertBefore("__reloader.reset();");

    CtMethod m = ctClass.getDeclaredMethod("detectHandlerMethods");
    // Passing true makes the cleanup run as a finally block, so helper state is cleared even when
    // detection throws.
    m.insertAfter("__helper.cleanup();", true);
    // Stores the first argument of selectMethods as the current controller class before the real
    // call, so that registerHandlerMethod can later read it through getControllerClass.
    m.instrument(new JavassistUtil.MethodCallReplaceEditor("selectMethods", "{" + "  __helper.setControllerClass($1);"
        + "  $_ = $proceed($$);" + "}"));
    // In rescanning mode the argument given to jrRescanMappingInfos is already a Class. Calling
    // getClass on it would yield Class itself, so the receiver is cast and used directly.
    m.instrument(new JavassistUtil.MethodCallReplaceEditor("getClass", "{" + "  if (!__helper.isRescanningMappingInfos()) {"
        + "    $_ = $proceed($$);" + "  } else {" + "    $_ = (Class) $0;" + "  }" + "}"));

    m = ctClass.getDeclaredMethod("registerHandlerMethod");
    // While rescanning, only the third argument (the mapping) is passed to the reloader, and the
    // early return skips the real registration. Otherwise the controller class and mapping are
    // recorded, and normal registration goes on.
    m.insertBefore("{"
        + "  if (__helper.isRescanningMappingInfos()) {"
        + "    __reloader.onRegisterHandlerMethod($3);"
        + "   return;" + "  } else {"
        + "    __reloader.registerController(__helper.getControllerClass(), $3);" + "  }" + "}");

    implementJrAbstractHandlerMethodMapping(cp, ctClass);

    // Uses double-checked locking: the unlocked read keeps requests cheap, and the re-check inside
    // the lock makes concurrent requests refresh once. The flag is cleared only after
    // initHandlerMethods returns, so a failed refresh is retried on the next request. The
    // stopwatch stops in finally, even on the early return.
    ctClass.addMethod(CtNewMethod
        .make("public void jrCheckAndRefresh() {"
            + "  if (__refresh) {"
            + "    Logger log = LoggerFactory.getLogger(\"SpringWebFlux\");"
            + "    StopWatch sw = log.createStopWatch(\"AbstractHandlerMapping#refresh\");"
            + "    try {"
            + "      synchronized (this) {"
            + "        if (!__refresh) return;"
            + "        "
            + "        log.info(\"Will refresh handle mappings in {}\", this.getClass());"
            + "        if (mappingRegistry instanceof " + JrResettable.class.getName() + ") {"
            + "          (("
            + JrResettable.class.getName()
            + ")mappingRegistry).reset();"
            + "        }             "
            + "        initHandlerMethods();" + "        __refresh = false;"
            + "      }" + "    } finally {" + "      sw.stop();" + "    }" + "  }" + "}",
            ctClass));
    // The refresh is deferred to the next handler lookup rather than done inside the change event.
    ctClass.getDeclaredMethod("getHandlerInternal").insertBefore("jrCheckAndRefresh();");

    // Creates the reloader and registers the instance with JrBeanReloader once construction has
    // finished, so the fields are set before any event can reach beansMayHaveChanged.
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
        "{  __reloader = new HandlerMethodReloader(this);"
            + "  JrBeanReloader.addSpringReloadableBeanClassSource(this);"
            + "  JrBeanReloader.addSpringBeanEventListener(this);"
            + "}"
        );

  }

  /**
   * One class that the reloader should reload is enough to set the flag, so the loop stops at the
   * first match. An empty class set leaves the flag unchanged.
   */
  private void implementBeanEventListener(ClassPool cp, CtClass ctClass) throws NotFoundException,
      CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public void beansMayHaveChanged(BeanChangeEvent event) {"
        + "  java.util.Set classes = event.classes;"
        + "  for (Iterator it = classes.iterator();it.hasNext();){"
        + "    Class k = (Class)it.next();"
        + "    if (__reloader.shouldReload(k)) {"
        + "      LoggerFactory.getLogger(\"SpringWebFlux\").info(\"Will refresh handle mappings because of {}\", k);"
        + "      __refresh = true;" + "      break;" + "    }"
        + "  }"
        + "}", ctClass));
  }

  private void implementJrReloadableBeanClassSource(ClassPool cp, CtClass ctClass) throws NotFoundException,
      CannotCompileException {
    ctClass.addInterface(cp.get(JrReloadableBeanClassSource.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public Collection jrGetReloadableBeanClasses() {"
        + "  return __reloader.getAllTrackedClasses();" + "}", ctClass));
  }

  /**
   * The monitor is exited in finally, so an exception from detectHandlerMethods cannot leave the
   * helper stuck in rescanning mode. jrGetHandlerMappings relies on mappingRegistry being a
   * JrMappingRegistry, and the cast fails otherwise.
   */
  private void implementJrAbstractHandlerMethodMapping(ClassPool cp, CtClass ctClass) throws CannotCompileException,
      NotFoundException, BadBytecode {
    ctClass.addInterface(cp.get(JrAbstractHandlerMethodMapping.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public void jrRescanMappingInfos(Object clazz) {"
        + "  try {" + "    __helper.enterRescanMappingsMonitor();" + "    detectHandlerMethods($$);" + "  } finally {"
        + "    __helper.exitRescanMappingsMonitor();" + "  }" + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Map jrGetHandlerMappings() {" + "  return ((JrMappingRegistry) mappingRegistry).jrGetHandlerMappings();"
        + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public boolean jrIsController(Class clazz) { return isHandler(clazz);}",
        ctClass));
  }
}
