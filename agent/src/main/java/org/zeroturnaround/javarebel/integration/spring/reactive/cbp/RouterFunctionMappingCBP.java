/*
 * Patches a Spring WebFlux router-function mapping class so that it rebuilds its router functions
 * after a bean change. Each bean change event sets a volatile flag. On the next getHandlerInternal
 * call, jrCheckAndRefresh reruns initRouterFunctions under a lock and then clears the flag. Only
 * instances that had no routerFunction when afterPropertiesSet began ever refresh.
 */
package org.zeroturnaround.javarebel.integration.spring.reactive.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.springframework.beans.JrBeanEventListener;

public class RouterFunctionMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring");

    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));

    // Only constructors that call super get the registration. A constructor delegating to this()
    // ends up in one of those anyway, so each instance registers once.
    CtConstructor[] c = ctClass.getDeclaredConstructors();
    for (int i = 0; i < c.length; i++) {
      if (c[i].callsSuper()) {
        c[i].insertAfter("JrBeanReloader.addSpringBeanEventListener(this);");
      }
    }
    ctClass.addField(CtField.make("protected volatile boolean __refresh = false;", ctClass));
    ctClass.addField(CtField.make("protected boolean __isAutoconfigure;", ctClass));
    // The event's classes are not inspected, so every bean change marks the mapping for refresh.
    ctClass.addMethod(CtNewMethod.make("public void beansMayHaveChanged(BeanChangeEvent event) {"
        + "  __refresh = true;" + "}", ctClass));
    // Autoconfigured is the one
    // which has no router function set
    ctClass.getDeclaredMethod("afterPropertiesSet").insertBefore("{"
        + "  __isAutoconfigure = (routerFunction == null);" + "}");
    // Instances that are not autoconfigured still have the flag set by events but never act on it.
    // The re-check inside the lock stops concurrent requests from rebuilding twice, and a failed
    // initRouterFunctions leaves the flag set for a retry.
    ctClass.addMethod(CtNewMethod
        .make(
        "public void jrCheckAndRefresh() {"
            + "  if (__isAutoconfigure && __refresh) {"
            + "    Logger log = LoggerFactory.getLogger(\"SpringWebFlux\");"
            + "    StopWatch sw = log.createStopWatch(\"RouterFunctionMapping#refresh\");"
            + "    try {"
            + "      synchronized (this) {"
            + "        if (!__refresh) return;"
            + "        "
            + "        log.info(\"Will refresh handle mappings in {}\", this.getClass());"
            + "        initRouterFunctions();" + "        __refresh = false;"
            + "      }" + "    } finally {" + "      sw.stop();" + "    }" + "  }" + "}", ctClass));
    // The refresh is checked lazily, at the start of each handler lookup.
    ctClass.getDeclaredMethod("getHandlerInternal").insertBefore("jrCheckAndRefresh();");

  }
}
