package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * Runs the init methods (@PostConstruct) of a bean instance once: when an existing bean is
 * configured again after a reload, they are skipped.
 */
public class LifecycleMetadataCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "invokeInitMethods");
    if (m == null) {
      return;
    }
    ctClass.addField(CtField.make("private final java.util.Map jrInitialized = java.util.Collections.synchronizedMap(new "
        + WeakIdentityHashMap.class.getName() + "());", ctClass));
    m.insertBefore(
        "if (jrInitialized.put($1, Boolean.TRUE) != null) {" +
        "  return;" +
        "}");
  }
}
