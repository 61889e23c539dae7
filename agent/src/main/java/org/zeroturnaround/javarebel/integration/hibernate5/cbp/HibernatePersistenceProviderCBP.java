/*
 * Rewrites a Hibernate persistence provider class so that both of its EntityManagerFactory
 * creation methods run inside a monitored configuration scope. process imports the Hibernate
 * packages so the injected source can use simple names. It then patches both creation methods the
 * same way. The original body is kept under a double-underscore name, and the public method
 * becomes a wrapper. The wrapper opens the scope with MonitoredResourceManager.beginConf,
 * delegates to the kept copy, and calls endConf in a finally block.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import java.util.Map;

import org.hibernate.jpa.HibernateBuilderPU;
import org.hibernate.jpa.HibernateBuilderPUName;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HibernatePersistenceProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.hibernate.jpa");
    cp.importPackage("org.hibernate");

    patchEntityManagerFactory(cp, ctClass);
    patchContainerEntityManagerFactory(cp, ctClass);
  }

  private void patchEntityManagerFactory(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Looks the method up by its exact (String, Map) signature; if it is absent, NotFoundException
    // aborts the whole process call.
    CtMethod m = ctClass.getDeclaredMethod("createEntityManagerFactory", cp.get(new String[] {String.class.getName(), Map.class.getName()}));
    // The copy has to be taken before setBody below, so that it keeps the original body; copying
    // afterwards would make the wrapper call itself.
    CtMethod copyMethod = CtNewMethod.copy(m, "__createEntityManagerFactory", ctClass, null);
    ctClass.addMethod(copyMethod);
    // $1 and $2 are the unit name and property map handed to HibernateBuilderPUName, and $$
    // forwards both unchanged; the finally keeps beginConf and endConf paired even when creation
    // throws.
    m.setBody("{" +
        "  " + MonitoredResourceManager.class.getName() + ".beginConf(new " + HibernateBuilderPUName.class.getName() + "($1, $2));" +
        "  try {" +
        "    return __createEntityManagerFactory($$);" +
        "  } finally {" +
        "    " + MonitoredResourceManager.class.getName() + ".endConf();" +
        "  }" +
        "}");
  }

  private void patchContainerEntityManagerFactory(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The PersistenceUnitInfo parameter type is named as a string and resolved through the
    // ClassPool, so that class must be visible to the pool.
    CtMethod m = ctClass.getDeclaredMethod("createContainerEntityManagerFactory",
        cp.get(new String[]{"javax.persistence.spi.PersistenceUnitInfo", Map.class.getName()}));
    CtMethod copyMethod = CtNewMethod.copy(m, "__createContainerEntityManagerFactory", ctClass, null);
    ctClass.addMethod(copyMethod);
    // Same wrapper as above, but the scope is described by a HibernateBuilderPU built from the
    // PersistenceUnitInfo and the map.
    m.setBody("{" +
        "  " + MonitoredResourceManager.class.getName() + ".beginConf(new " + HibernateBuilderPU.class.getName() + "($1, $2));" +
        "  try {" +
        "    return __createContainerEntityManagerFactory($$);" +
        "  } finally {" +
        "    " + MonitoredResourceManager.class.getName() + ".endConf();" +
        "  }" +
        "}");
  }

}
