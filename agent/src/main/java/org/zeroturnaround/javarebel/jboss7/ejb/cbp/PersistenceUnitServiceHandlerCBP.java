/*
 * Inside addManagementConsole, each registerChild call is preceded by removeChild with the same
 * first argument on the same receiver, so a name already registered is removed before it is
 * registered again. Any exception while locating or instrumenting the method is swallowed.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PersistenceUnitServiceHandlerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try{
      CtMethod addManagementConsole = ctClass.getDeclaredMethod("addManagementConsole");
      addManagementConsole.instrument(new ExprEditor(){
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if("registerChild".equals(m.getMethodName())){
            // $0 is registerChild's receiver and $1 its first argument.
            m.replace("$0.removeChild($1);" +
                "$_ = $proceed($$);");
          }
        }
      });
    } catch (Exception e) {
      // class is left unchanged if the method is missing or can't be instrumented
    }
  }

}
