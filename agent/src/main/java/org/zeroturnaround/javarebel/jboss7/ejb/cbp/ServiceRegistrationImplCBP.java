/*
 * Rewrites setInstance so that every read of the field named instance inside it yields null. Any
 * test in setInstance on the current instance therefore sees it as unset.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ServiceRegistrationImplCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws Exception
  {
    CtMethod method = ctClass.getDeclaredMethod("setInstance");
    method.instrument(new ExprEditor() {
      public void edit(FieldAccess fa) throws CannotCompileException {
        // isReader leaves writes alone, so the new value is still stored in the field.
        if (("instance".equals(fa.getFieldName())) && (fa.isReader()))
          fa.replace("$_ = null;");
      }
    });
  }
}
