package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.SpringMetrics;

public class DefaultControllerSpecCBP extends JavassistClassBytecodeProcessor {

  /**
   * Unlike in RouterFunctionsCBP, a missing initApplicationContext method is not caught here, so
   * the exception leaves process.
   */
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {

    // if metrics are not enabled, return early
    if (!SpringMetrics.isEnabled()) {
      return;
    }

    //allow javassist to have access to SpringMetrics
    classPool.importPackage(SpringMetrics.class.getName());

    // get a reference to initApplicationContext method
    CtMethod method = ctClass.getDeclaredMethod("initApplicationContext");

    // add metrics code
    method.insertBefore("SpringMetrics.getMetrics().enterDisableRegisterBeanCounter();");
    // Passing true runs the exit as a finally block, so enter and exit stay paired even when
    // initApplicationContext throws.
    method.insertAfter("SpringMetrics.getMetrics().exitDisableRegisterBeanCounter();", true);

  }

}
