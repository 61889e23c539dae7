/*
 * Times each call of the pointcut's matches(Method, Class, boolean) with an agent stop watch. The
 * original body is copied to __matches, and the real method becomes a wrapper that delegates to it
 * inside try/finally, so the watch stops even when matching throws. If that overload is absent,
 * the NotFoundException is swallowed and the class stays unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.aop.cbp;

import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AspectJExpressionPointcutCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    try {
      // cp.get resolves the three parameter type names to CtClass objects, and the lookup throws
      // NotFoundException when the overload does not exist.
      CtMethod m = ctClass.getDeclaredMethod("matches", cp.get(new String[]{Method.class.getName(), Class.class.getName(), boolean.class.getName()}));
      CtMethod copyMethod = CtNewMethod.copy(m, "__matches", ctClass, null);
      // The copy must be added before setBody, otherwise the call to __matches in the new body
      // cannot be compiled.
      ctClass.addMethod(copyMethod);
      m.setBody("{"
        + "  StopWatch sw = LoggerFactory.getInstance().createStopWatch(\"AspectJExpressionPointcut#matches\");"
        + "  try {"
        + "    return __matches($1, $2, $3);"
        + "  }"
        + "  finally {"
        + "    sw.stop();"
        + "  }"
        + "}"
      );

    } catch (NotFoundException e) {
      // no such method: the class is left unchanged
    }
  }
}
