package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * While bean definitions are compared, two holders whose bean names differ only in the generated
 * "#n" suffix are equal, so an inner bean read again under a new number counts as unchanged.
 */
public class BeanDefinitionHolderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    final String reloader = JrBeanReloader.class.getName();
    ctClass.getDeclaredMethod("equals").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("equals".equals(m.getMethodName()) && "java.lang.String".equals(m.getClassName())) {
          m.replace("if ($1 instanceof String) {" +
              "  $_ = " + reloader + ".processBeanName($0).equals(" + reloader + ".processBeanName((String) $1));" +
              "} else {" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }
    });
  }
}
