/*
 * Wraps Spring's Hibernate JPA provider so entity manager factory creation runs inside a
 * MonitoredResourceManager configuration scope. The scope is opened with a SpringJpaBuilder built
 * from the call's first two arguments. The original method body is kept under a new name and
 * called from the replacement body. A provider class whose matching Hibernate class is absent from
 * the pool is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.hibernate.jpa.SpringJpaBuilder;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SpringHibernateJpaPersistenceProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");

    // Each provider class is patched only when its matching Hibernate class resolves from the
    // pool; otherwise process returns before changing anything.
    if (ctClass.getName().equals("org.springframework.orm.jpa.vendor.SpringHibernateJpaPersistenceProvider")
        && cp.getOrNull("org.hibernate.jpa.HibernatePersistenceProvider") == null) {
      return;
    }

    if (ctClass.getName().equals("org.springframework.orm.jpa.vendor.SpringHibernateEjbPersistenceProvider")
        && cp.getOrNull("org.hibernate.ejb.HibernatePersistence") == null) {
      return;
    }

    CtMethod method = ctClass.getDeclaredMethod("createContainerEntityManagerFactory");
    // The copy has to be added before setBody replaces the original, because it holds the original
    // bytecode that the new body delegates to.
    ctClass.addMethod(CtNewMethod.copy(method, "__createEntityManagerFactory", ctClass, null));
    // The finally block calls getWatcher and endConf on both normal return and exception, so the
    // scope opened by beginConf is closed either way.
    method.setBody("{" +
        "  " + SpringJpaBuilder.class.getName() + " builder = new " + SpringJpaBuilder.class.getName() + "($1, $2);" +
        "  MonitoredResourceManager.beginConf(builder);" +
        "  try {" +
        "    return __createEntityManagerFactory($$);" +
        "  } finally {" +
        "    builder.getWatcher();" +
        "    MonitoredResourceManager.endConf();" +
        "  }" +
        "}");
  }

  /**
   * Whether the class is rewritten depends on which of these two Hibernate classes is present, so
   * cached results are keyed on them and an earlier unpatched result is not reused once a class
   * appears.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[] {"org.hibernate.jpa.HibernatePersistenceProvider", "org.hibernate.ejb.HibernatePersistence"});
  }

}
