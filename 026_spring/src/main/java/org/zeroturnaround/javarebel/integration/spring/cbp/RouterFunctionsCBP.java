package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.SpringMetrics;

/**
 * This CBP adds metrics hooks to RouterFunctions
 */
public class RouterFunctionsCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {

    //allow javassist to have access to SpringMetrics
    classPool.importPackage(SpringMetrics.class.getName());
    
    // if metrics are not enabled, return early
    if (!SpringMetrics.isEnabled()) {
      return;
    }
    
    // A failure to find or compile the hook is logged rather than thrown, so RouterFunctions still
    // loads, just without metrics.
    try {
      // add metrics hook code
      addMetricsHooks(classPool, ctClass);
    } catch (Exception ex) {
      LoggerFactory.getLogger("Metrics-Spring").error("Unable to create metrics hook in RouterFunctions", ex);
    }

  }

  /**
   * Only the overload taking exactly RequestPredicate and HandlerFunction is hooked. insertAfter
   * without asFinally counts a route only when route returns normally.
   */
  private void addMetricsHooks(ClassPool classPool, CtClass ctClass) throws NotFoundException, CannotCompileException {

    // get a reference to route(RequestPredicate, HandlerFunction) method
    CtMethod method = ctClass.getDeclaredMethod("route", classPool.get(new String[]{"org.springframework.web.reactive.function.server.RequestPredicate", "org.springframework.web.reactive.function.server.HandlerFunction"}));
    // add metrics code
    method.insertAfter("SpringMetrics.getMetrics().functionalRegisterRoute();");
  }

}
