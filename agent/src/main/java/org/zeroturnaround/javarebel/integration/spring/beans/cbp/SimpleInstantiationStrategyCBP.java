/*
 * Records which constructor created each bean whose definition is a JrBeanDefinition. Every
 * declared overload named instantiate gets a local variable holding its first argument. Each
 * instantiateClass call inside it is rewritten to store the string form of that call's first
 * argument on the definition, after the result is obtained.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.factory.config.BeanDefinition;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SimpleInstantiationStrategyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, final ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // Every overload is patched; if none exist, the class is unchanged.
    CtMethod[] declaredMethods = ctClass.getDeclaredMethods("instantiate");
    for (int i = 0; i < declaredMethods.length; i++) {
      instrumentInstantiateMethod(declaredMethods[i], cp);
    }
  }

  private void instrumentInstantiateMethod(CtMethod instantiateMethod, ClassPool cp) throws CannotCompileException, NotFoundException {
    // The local is declared first so that both the inserted assignment and the rewritten calls can
    // refer to it; each overload's first parameter must be assignable to BeanDefinition for the
    // assignment to compile.
    instantiateMethod.addLocalVariable(
        "__beanDefinition", cp.get(BeanDefinition.class.getName()));
    instantiateMethod.insertBefore(
        "__beanDefinition = $1;");

    instantiateMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("instantiateClass".equals(m.getMethodName())) {
          // The original result is kept in $_ before anything is recorded. When the first argument
          // is a Constructor, its toString gives text such as "public Foo(java.lang.String)", and
          // that text is what setUsedConstructorSignature receives.
          m.replace(
                "$_ = $proceed($$);" +
                "if (__beanDefinition != null && __beanDefinition instanceof org.springframework.beans.JrBeanDefinition) {" +
                "  org.springframework.beans.JrBeanDefinition jrBeanDefinition = (org.springframework.beans.JrBeanDefinition) __beanDefinition;" +
                "  jrBeanDefinition.setUsedConstructorSignature($1.toString());" +
                "}");
        }
      }
    });
  }
  
}
