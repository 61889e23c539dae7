/*
 * Replaces the body of the commons-el getProperty(String, Logger) so that a name missing from the
 * cached property map triggers one re-introspection of the bean class before the lookup is
 * repeated. If no method with that signature exists, the class is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.elcommons;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanInfoManagerElCommonsCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = null;

    /*
     * BeanInfoProperty getProperty(String pName, Logger pLogger)
     */
    try {
      m = ctClass.getMethod("getProperty",
          "(Ljava/lang/String;Lorg/apache/commons/el/Logger;)Lorg/apache/commons/el/BeanInfoProperty;");

      // $1 is the property name and $2 the logger. On a miss, clearing mInitialized and flushing
      // the Introspector cache makes checkInitialized rebuild mPropertyByName; a property that
      // still does not exist yields null.
      m.setBody("{ checkInitialized($2);"+
         "org.apache.commons.el.BeanInfoProperty beanInfoProperty = (org.apache.commons.el.BeanInfoProperty) mPropertyByName.get($1);"+
         "if (beanInfoProperty == null) {"+
         "    mInitialized = false;"+
         "    java.beans.Introspector.flushFromCaches(mBeanClass);"+
         "    this.checkInitialized($2);"+
         "} return (org.apache.commons.el.BeanInfoProperty) mPropertyByName.get($1); }");
    } catch (NotFoundException e) {}
  }

}
