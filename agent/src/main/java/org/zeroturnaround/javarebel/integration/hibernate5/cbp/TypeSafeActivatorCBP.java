/*
 * Stores Bean Validation results in ReloadInfo so that later calls can reuse them.
 * getValidatorFactory returns a stored factory when there is one, and otherwise records the
 * factory it builds. Inside each applyDDL overload, calls to getConstraintsForClass are routed
 * through a cache in ReloadInfo keyed by the call's argument. Nothing is changed when neither the
 * jakarta nor the javax ValidatorFactory class is in the pool.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.hibernate5.ReloadInfo;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TypeSafeActivatorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Caches the validator factory and the bean descriptors looked up in applyDDL in ReloadInfo.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (cp.getOrNull("jakarta.validation.ValidatorFactory") == null && cp.getOrNull("javax.validation.ValidatorFactory") == null) {
      return;
    }

    cp.importPackage(ReloadInfo.class.getName());
    final CtMethod m = ctClass.getDeclaredMethod("getValidatorFactory");
    // Importing the return type's package lets the injected code compile against that type, while
    // the cast below uses the fully qualified name.
    cp.importPackage(m.getReturnType().getPackageName());

    // $_ holds the value getValidatorFactory is about to return, so a freshly built factory is
    // recorded for later calls.
    m.insertAfter("ReloadInfo.setValidatorFactory($_);");
    m.insertBefore(
            "Object result = ReloadInfo.getValidatorFactory();" +
                    "if (result != null) { " +
                    "  return (" + m.getReturnType().getName() + ")result; " +
                    "}");

    for (CtMethod m1 : ctClass.getDeclaredMethods("applyDDL")) {
      m1.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getConstraintsForClass".equals(m.getMethodName())) {
            // A null result from the cache lookup counts as a miss: the original call runs with
            // the same arguments, and its result is both stored under the first argument and used
            // as the value of the expression.
            m.replace("$_ = ($r)" + ReloadInfo.class.getName() + ".getBeanDescriptor($1);" +
                    "if ($_ == null) { " +
                    "  $_ = $proceed($$); " +
                    "  " + ReloadInfo.class.getName() + ".putBeanDescriptor($1, $_);" +
                    "}");
          }
        }
      });
    }
  }

  /**
   * Cached output of this processor is keyed on the two ValidatorFactory class names, the same
   * names whose presence decides whether process changes anything.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp,
            new String[]{"jakarta.validation.ValidatorFactory", "javax.validation.ValidatorFactory"});
  }

}
