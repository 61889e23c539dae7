package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * The injection metadata (which fields and methods are @Autowired) is cached per bean. A class
 * that can be reloaded may gain or lose injection points, so its metadata is built again on each
 * lookup, and so is every bean's while the metadata cache is switched off during a reload.
 */
public class AutowiredAnnotationBeanPostProcessorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "findAutowiringMetadata");
    if (m == null || !JavassistUtil.hasDeclaredField(ctClass, "injectionMetadataCache")) {
      return;
    }
    m.insertBefore(
        "if (" + JrBeanReloader.class.getName() + ".disableMetadataCaching.get() != null" +
        "    || " + ReloaderFactory.class.getName() + ".getInstance().isReloadableClass($2)) {" +
        "  String jrCacheKey = ($1 != null && $1.length() > 0) ? $1 : $2.getName();" +
        "  this.injectionMetadataCache.remove(jrCacheKey);" +
        "}");
  }
}
