/*
 * Replaces the body of getServiceRegistry so it returns the service registry of the class's
 * sessionFactory field.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JdbcSessionContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      // Lookup is by name only; a missing method throws NotFoundException.
      CtMethod m = ctClass.getDeclaredMethod("getServiceRegistry");
      m.setBody("{" +
        "  return sessionFactory.getServiceRegistry();" +
        "}");
  }

}
