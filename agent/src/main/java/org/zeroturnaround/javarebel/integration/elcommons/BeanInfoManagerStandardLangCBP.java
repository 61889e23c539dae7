/*
 * Applies the same change as the commons-el variant to the JSTL standard-language BeanInfoManager.
 * Its getProperty(String, Logger) body is replaced so that a cache miss flushes the Introspector
 * and reinitializes once, then looks the name up again. A missing method leaves the class
 * untouched.
 */
package org.zeroturnaround.javarebel.integration.elcommons;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanInfoManagerStandardLangCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = null;

    /*
     * BeanInfoProperty getProperty(String pName, Logger pLogger)
     */
    try {
      m = ctClass.getMethod("getProperty",
          "(Ljava/lang/String;Lorg/apache/taglibs/standard/lang/jstl/Logger;)Lorg/apache/taglibs/standard/lang/jstl/BeanInfoProperty;");

      // The first lookup uses the cached map. A miss resets mInitialized, flushes mBeanClass from
      // the Introspector caches, and reruns checkInitialized($2). The second lookup's result,
      // possibly null, is what gets returned.
      m.setBody("{ checkInitialized($2);"+
         "org.apache.taglibs.standard.lang.jstl.BeanInfoProperty beanInfoProperty = (org.apache.taglibs.standard.lang.jstl.BeanInfoProperty) mPropertyByName.get($1);"+
         "if (beanInfoProperty == null) {"+
         "    mInitialized = false;"+
         "    java.beans.Introspector.flushFromCaches(mBeanClass);"+
         "    this.checkInitialized($2);"+
         "} return (org.apache.taglibs.standard.lang.jstl.BeanInfoProperty) mPropertyByName.get($1); }");
    } catch (NotFoundException e) {}
  }

}
