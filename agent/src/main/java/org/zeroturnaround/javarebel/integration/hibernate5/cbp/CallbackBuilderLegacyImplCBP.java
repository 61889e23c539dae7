/*
 * Makes the legacy callback builder's resolveCallbacks store its result in ReloadInfo per bean
 * class and callback type. During a reload it returns the stored array instead of resolving again.
 * A class without resolveCallbacks is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext;
import org.zeroturnaround.javarebel.integration.hibernate5.ReloadInfo;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CallbackBuilderLegacyImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "resolveCallbacks");
    if (m == null) {
      return;
    }
    cp.importPackage("org.hibernate.jpa.event.spi.jpa");
    // The local carries the resolved Class from the inserted prologue to the inserted epilogue.
    // Both snippets are compiled separately and share only the method's locals.
    m.addLocalVariable("__class", cp.get(Class.class.getName()));
    // while reloading, reuse the callbacks remembered for this class and callback type
    m.insertBefore("__class = reflectionManager.toClass(beanClass);" +
                           "if (" + ReloadContext.class.getName() + ".isReloading()) {" +
                           "  Callback[] callbacks = (Callback[]) " + ReloadInfo.class.getName() + ".getCallbacks(__class, callbackType);" +
                           "  if (callbacks != null)" +
                           "    return callbacks;" +
                           "}");
    // Stores $_, the resolved callback array, under the same class and callback type that the
    // prologue looks up.
    m.insertAfter(ReloadInfo.class.getName() + ".putCallbacks(__class, callbackType, $_);");
  }

}
