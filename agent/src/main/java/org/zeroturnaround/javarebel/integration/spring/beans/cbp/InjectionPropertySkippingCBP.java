/*
 * Rewrites one named method, given to the constructor, so that every call named contains inside it
 * becomes a getPropertyValue lookup on the same receiver. The rewritten call is true only when a
 * non-null property value exists for that name. A class without the method is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Skip injection of &#64;Resource field if PropertyValues contains entry with such name.
 */
public class InjectionPropertySkippingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private final String methodName;
  
  public InjectionPropertySkippingCBP(String methodName) {
    this.methodName = methodName;
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      ctClass.getDeclaredMethod(methodName).instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("contains".equals(m.getMethodName())) {
            // The replacement applies to every contains call in the method whatever its receiver,
            // so each receiver there must offer getPropertyValue taking the same argument.
            m.replace("$_ = $0.getPropertyValue($1) != null;");
          }
        }
      });
    }
    catch (NotFoundException e) {
      // method not present, nothing to instrument
    }
  }
  
  /**
   * Keys cached results by the method name, so processors built for different methods do not share
   * cached output.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.withKey(methodName);
  }
}
