package org.zeroturnaround.javarebel.integration.elcommons;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes BeanInfoManager re-introspect the bean class when a requested property is not found.
 */
public class BeanInfoManagerClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
  /**
   * In the generated body, Javassist binds $1 to the property name and $2 to the Logger argument.
   */
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    CtMethod method;
    // Spliced into the generated body as a class-name prefix, so it keeps its trailing dot and
    // must name the same package as the matched signature.
    String packageName = "org.apache.commons.el.";

    // Find getProperty in commons-el, falling back to the JSTL EL implementation
    try {
      method = ctClass.getMethod("getProperty", "(Ljava/lang/String;Lorg/apache/commons/el/Logger;)Lorg/apache/commons/el/BeanInfoProperty;");
    } catch (NotFoundException e) {
      // Changed together with the signature below. If this lookup also fails, NotFoundException
      // propagates out of process.
      packageName = "org.apache.taglibs.standard.lang.jstl.";
      method = ctClass.getMethod("getProperty", "(Ljava/lang/String;Lorg/apache/taglibs/standard/lang/jstl/Logger;)Lorg/apache/taglibs/standard/lang/jstl/BeanInfoProperty;");
    }

    // Re-initialize from a flushed introspector cache when the property is missing
    method.setBody("{ " +
        "checkInitialized($2);" +
        packageName + "BeanInfoProperty beanInfoProperty = (" + packageName + "BeanInfoProperty) mPropertyByName.get($1);" +
        "if (beanInfoProperty == null) {" +
        "    mInitialized = false;" +
        "    java.beans.Introspector.flushFromCaches(mBeanClass);" +
        // Rebuilds mPropertyByName
        "    this.checkInitialized($2);" +
        "} " +
        "return (" + packageName + "BeanInfoProperty) mPropertyByName.get($1); }");
  }
}
