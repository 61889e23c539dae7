/*
 * Changes the cache manager's doDefineConfiguration so that, during a reload, it returns as soon
 * as getConfiguration yields a non-null configuration, instead of defining a new one.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class DefaultCacheManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(ReloadContext.class.getName());
    // When the method is absent, the class is left unchanged.
    CtMethod doDefineConfiguration = JavassistUtil.getDeclaredMethod(ctClass, "doDefineConfiguration");
    if (doDefineConfiguration != null) {
      // while reloading, return an already existing configuration
      doDefineConfiguration.instrument(new JavassistUtil.MethodCallReplaceEditor(
          "getConfiguration", "$_ = $proceed($$);" +
          "if (ReloadContext.isReloading() && $_ != null) {" +
          "  return $_;" +
          "}"));
    }
  }

}
