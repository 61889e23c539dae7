/*
 * Rewrites the DispatcherHandler bytecode with Javassist so that it rebuilds its strategies when
 * Spring bean definitions change. The added fields are shared between a bean event callback, which
 * only raises a flag, and handle, which acts on it. Each new instance registers itself as a
 * listener, and initStrategies records the context it receives. A refresh can only rebuild
 * strategies after initStrategies has run at least once; before that, it just logs that no context
 * is present.
 */
package org.zeroturnaround.javarebel.integration.spring.reactive.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * CBP to add the support for reloading. Written for DispatcherHandler.
 */
public class DispatcherHandlerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as ApplicationContext,
    // BeanChangeEvent, JrBeanReloader and Logger.
    cp.importPackage("org.springframework.context");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.web.reactive");
    cp.importPackage("org.zeroturnaround.javarebel"); //to see a Logger
    
    // Volatile, because the listener callback sets it and request threads read it without a lock.
    ctClass.addField(CtField.make(
        "protected volatile boolean __refresh = false;", ctClass));
    ctClass.addField(CtField.make(
        "protected volatile ApplicationContext __applicationContext;", ctClass));
    ctClass.addInterface(cp.get("org.springframework.beans.JrBeanEventListener"));
    
    CtConstructor[] c = ctClass.getDeclaredConstructors();
    for (int i = 0;i < c.length;i++){
      // Constructors that delegate with this(...) are skipped, so one object registers only once.
      if (c[i].callsSuper()) {
        c[i].insertAfter(""
            + "{"
             + "  JrBeanReloader.addSpringBeanEventListener(this);"
            + "}"
            );
      }
    }

    // remember the application context so the strategies can be initialized again later
    ctClass.getDeclaredMethod("initStrategies").insertBefore(""
        + "__applicationContext = $1;"
        );
    
    // The callback only marks the handler stale; the rebuild waits for the next handle call.
    ctClass.addMethod(CtNewMethod.make(""
        + "public void beansMayHaveChanged(BeanChangeEvent event) {"
        + "  __refresh = true;"
        + "}", ctClass));
    
    // The flag is checked again inside the lock, so concurrent requests rebuild once per change.
    // It is cleared even without a context, so the warning is logged once per change.
    ctClass.getDeclaredMethod("handle").insertBefore(""
        + "JrBeanReloader.checkAndReloadBeanDefinitions();"
        + "if (__refresh) {"
        + "  synchronized (this) {"
        + "    if (__refresh) {"
        + "      Logger log = LoggerFactory.getInstance().productPrefix(\"SpringWebFlux\");"
        + "      log.log(\"Refreshing DispatcherHandler strategies\");"
        + "      if (__applicationContext != null) {" 
        + "        initStrategies(__applicationContext);"
        + "      } else {"
        + "        log.log(\"Can't refresh DispatcherHandler because no application context reference present.\");"
        + "      }"
        + "      __refresh = false;"
        + "    }"
        + "  }"
        + "}"
        );
  }

}
