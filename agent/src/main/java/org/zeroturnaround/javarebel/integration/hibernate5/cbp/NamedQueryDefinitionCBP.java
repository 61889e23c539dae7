/*
 * Adds an info log to the named-query definition class's constructors, reporting the name field
 * and toString through the "Hibernate" logger after construction.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class NamedQueryDefinitionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      // Constructors that delegate to this(...) are skipped, so each new object is logged once, by
      // the constructor that calls super.
      if (c.callsSuper()) {
        c.insertAfter("LoggerFactory.getLogger(\"Hibernate\").info(\"found named query \" + name + \" \" + toString());");
      }
    }
  }

}
