/*
 * Times the builder's build method under the Hibernate5#buildEntityManagerFactory stop watch,
 * reported through the Hibernate5 logger.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EntityManagerFactoryBuilderImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JavassistUtil.createMethodStopWatch(JavassistUtil
                                            .getDeclaredMethod(ctClass, "build"), "Hibernate5", "Hibernate5#buildEntityManagerFactory");
  }
}
