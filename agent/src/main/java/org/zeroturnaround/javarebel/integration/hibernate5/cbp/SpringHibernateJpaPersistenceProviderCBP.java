/*
 * Rewrites a class's createContainerEntityManagerFactory so that its original body moves into a
 * copied method, and the method itself becomes a wrapper that calls
 * MonitoredResourceManager.beginConf with a SpringJpaBuilder made from its first two arguments
 * before delegating.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.hibernate.jpa.SpringJpaBuilder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SpringHibernateJpaPersistenceProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.hibernate.jpa");
    // These imports let the injected source below name MonitoredResourceManager without a package.
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");

    CtMethod method = ctClass.getDeclaredMethod("createContainerEntityManagerFactory");

    // The copy must be taken before setBody, or it would hold the wrapper and call itself
    // endlessly.
    ctClass.addMethod(CtNewMethod.copy(method, "__createEntityManagerFactory", ctClass, null));

    // register the builder while the factory is being created
    method.setBody(
            "{" +
            "  MonitoredResourceManager.beginConf(new " + SpringJpaBuilder.class.getName() + "($1, $2));" +
            "  try {" +
            "    return __createEntityManagerFactory($$);" +
            "  } finally {" +
            "    MonitoredResourceManager.endConf();" +
            "  }" +
            "}"
    );
  }
}
