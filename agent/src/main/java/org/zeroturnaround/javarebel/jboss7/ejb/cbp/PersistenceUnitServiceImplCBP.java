/*
 * Alters start so that the task passed to any execute call inside it runs synchronously on the
 * calling thread.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PersistenceUnitServiceImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers");
    CtMethod start = ctClass.getDeclaredMethod("start");
    start.instrument(new ExprEditor(){
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // run the task directly instead of handing it to the executor
        if("execute".equals(m.getMethodName())){
          // start now returns only after the task has finished, and an exception thrown by run
          // propagates out of start.
          m.replace("$1.run();" );
        }
      }
    });
  }

}
