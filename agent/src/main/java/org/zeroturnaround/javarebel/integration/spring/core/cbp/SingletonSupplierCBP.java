/*
 * Makes the processed class implement JrSingletonSupplier and adds a clear method that resets its
 * cached singletonInstance to null, along with an initialized flag when one exists.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.springframework.core.JrSingletonSupplier;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class SingletonSupplierCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrSingletonSupplier.class.getName()));

    // The initialized reset is emitted only when the class declares that field, since naming a
    // missing field would make the injected source fail to compile.
    ctClass.addMethod(CtNewMethod.make(
        "public void clear() {" +
            "  singletonInstance = null;" +
            (JavassistUtil.hasDeclaredField(ctClass, "initialized") ? "initialized = false;" : "") +
            "}", ctClass));
  }
}
