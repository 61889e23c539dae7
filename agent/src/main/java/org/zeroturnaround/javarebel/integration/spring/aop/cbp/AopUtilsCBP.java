/*
 * Rewrites the class that declares getMostSpecificMethod so that, while bean definitions are being
 * reloaded, each getUserClass call inside that method yields its first argument; otherwise the
 * original call runs. A class without that method is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.aop.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AopUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod getMostSpecificMethod = JavassistUtil.getDeclaredMethod(ctClass, "getMostSpecificMethod");
    if (getMostSpecificMethod == null) return;

    // Lets the injected source refer to JrBeanReloader by its simple name.
    cp.importPackage("org.springframework.beans");
    getMostSpecificMethod.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // While bean definitions are being reloaded, use the given class as is instead of resolving the user class
          if ("getUserClass".equals(m.getMethodName())) {
            // In Javassist source, $_ is the call's result, $1 its first argument, and
            // $proceed($$) the original call with all arguments.
            m.replace("if (JrBeanReloader.isReloadingBeanDefinitions()) { " +
                " $_ = $1;" +
                "} else { " +
                " $_ = $proceed($$);" +
                "}");
          }
        }
    });
  }

}
