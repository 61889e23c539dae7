/*
 * Patches a Spring entity-manager-factory bean class so that its persistence unit info can be
 * rebuilt while the application runs. It first checks three things: that SmartPersistenceUnitInfo
 * exists, that getJpaVendorAdapter is visible, and that the factory method's return type resolves.
 * Only then does it add a logger, the JrPersistenceUnitInfoRebuilder interface and the jr*
 * methods. jrRebuildPersistenceUnitInfo calls jrUpdateManagedTypes before re-running the manager,
 * so rescanned types feed the new info. The original createNativeEntityManagerFactory body is kept
 * under a new name and wrapped, so the bean is registered with PersistenceUnitInfoRebuilderUtil
 * only while the factory is being created.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.spring.orm.JrPersistenceManagedTypes;
import org.zeroturnaround.javarebel.integration.spring.orm.JrPersistenceUnitInfo;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jpa.JrPersistenceUnitInfoRebuilder;
import org.zeroturnaround.javarebel.jpa.PersistenceUnitInfoRebuilderUtil;

public class LocalContainerEntityManagerFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The injected source casts to SmartPersistenceUnitInfo and would not compile without it, so
    // the class is left unpatched.
    if (!hasSmartPersistenceUnitInfoClass(cp)) {
      return;
    }

    // jrRebuildPersistenceUnitInfo calls getJpaVendorAdapter directly, so the call must be
    // resolvable from this class.
    if (!JavassistUtil.isMethodVisible(ctClass, "getJpaVendorAdapter")) {
      return;
    }

    // Javassist throws NotFoundException here if the method is not declared, and process lets it
    // propagate.
    CtMethod target = ctClass.getDeclaredMethod("createNativeEntityManagerFactory");
    if (!JavassistUtil.hasClass(cp, JavassistUtil.getReturnTypeFromSignature(target.getSignature()))) {
      // return type of the factory method is not available
      return;
    }

    // These imports let the injected source use short names such as ReflectionUtil, StopWatch and
    // PersistenceUnitManager; the last entry names a single class rather than a package.
    cp.importPackage("java.util");
    cp.importPackage("org.hibernate.ejb");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    cp.importPackage("org.springframework.orm.jpa");
    cp.importPackage("org.springframework.orm.jpa.persistenceunit");
    cp.importPackage(JrPersistenceManagedTypes.class.getName());

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Spring-ORM\");", ctClass));
    ctClass.addInterface(cp.get(JrPersistenceUnitInfoRebuilder.class.getName()));

    // jrUpdateManagedTypes is part of the added interface, so it must exist either way; only
    // classes that declare setManagedTypes get the rescanning body.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "setManagedTypes")) {
      ctClass.addMethod(CtNewMethod.make(
          "public void jrUpdateManagedTypes() {" +
              "  Object managedTypes = ReflectionUtil.getFieldValue(internalPersistenceUnitManager, \"managedTypes\");" +
              "  if (managedTypes instanceof JrPersistenceManagedTypes) {" +
              "    StopWatch sw = jrLogger.createStopWatch(\"Spring-ORM#jrUpdateManagedTypes\");" +
              "    try {" +
              "      setManagedTypes((PersistenceManagedTypes) " +
              "((JrPersistenceManagedTypes) managedTypes).jrRescanClasses());" +
              "    } finally {" +
              "      sw.stop();" +
              "    }" +
              "  }" +
              "}",
          ctClass));
    } else {
      // Without setManagedTypes there is nothing to push rescanned types into, so an empty body
      // satisfies the interface.
      ctClass.addMethod(CtNewMethod.make(
          "public void jrUpdateManagedTypes() {}", ctClass));
    }

    // An explicitly set persistenceUnitManager wins over the internal one. Only a
    // DefaultPersistenceUnitManager gets afterPropertiesSet re-run, under a stop watch. The
    // persistenceUnitInfo field is then replaced, and the provider package is set only when a
    // vendor adapter exists and the info is a SmartPersistenceUnitInfo.
    ctClass.addMethod(CtNewMethod.make(
        "public Object jrRebuildPersistenceUnitInfo() {" +
            "  PersistenceUnitManager managerToUse = this.persistenceUnitManager;" +
            "  if (managerToUse == null) {" +
            "    managerToUse = this.internalPersistenceUnitManager;" +
            "  }" +
            "  jrUpdateManagedTypes();" +
            "  if (managerToUse instanceof DefaultPersistenceUnitManager) {" +
            "    StopWatch sw = jrLogger.createStopWatch(\"Spring-ORM#afterPropertiesSet\");" +
            "    try {" +
            "      ((DefaultPersistenceUnitManager) managerToUse).afterPropertiesSet();" +
            "    } finally {" +
            "      sw.stop();" +
            "    }" +
            "  }" +
            "  this.persistenceUnitInfo = determinePersistenceUnitInfo(managerToUse);" +
            "  JpaVendorAdapter jpaVendorAdapter = getJpaVendorAdapter();" +
            "  if (jpaVendorAdapter != null && this.persistenceUnitInfo instanceof SmartPersistenceUnitInfo) {" +
            "    ((SmartPersistenceUnitInfo) this.persistenceUnitInfo)" +
            ".setPersistenceProviderPackageName(jpaVendorAdapter.getPersistenceProviderRootPackage());" +
            "  }" +
            "  return this.persistenceUnitInfo;" +
            "}", ctClass));

    // Packages recorded on the managed types take precedence; otherwise the internal manager's
    // packagesToScan field is read reflectively.
    ctClass.addMethod(CtNewMethod.make(
        "public String[] jrGetPackagesToScan() {" +
            "  Object managedTypes = ReflectionUtil.getFieldValue(internalPersistenceUnitManager, \"managedTypes\");" +
            "  if (managedTypes instanceof JrPersistenceManagedTypes) {" +
            "    return ((JrPersistenceManagedTypes) managedTypes).jrGetPackagesToScan();" +
            "  }" +
            "  return (String[]) ReflectionUtil.getFieldValue(internalPersistenceUnitManager, \"packagesToScan\");" +
            "}", ctClass));

    // Yields null unless the current persistenceUnitInfo is a JrPersistenceUnitInfo, so callers
    // must handle null.
    ctClass.addMethod(CtNewMethod.make(
        "public Collection jrScannedRoots() {" +
            "  if (this.persistenceUnitInfo instanceof " + JrPersistenceUnitInfo.class.getName() + ") {" +
            "    return ((" + JrPersistenceUnitInfo.class.getName() + ") this.persistenceUnitInfo).jrGetScanned();" +
            "  }" +
            "  return null;" +
            "}",
        ctClass));

    // Returns null when the managed types were not produced by an instrumented scan.
    ctClass.addMethod(CtNewMethod.make(
        "public ClassLoader jrGetClassLoader() {" +
            "  Object managedTypes = ReflectionUtil.getFieldValue(internalPersistenceUnitManager, \"managedTypes\");" +
            "  if (managedTypes instanceof JrPersistenceManagedTypes) {" +
            "    return ((JrPersistenceManagedTypes) managedTypes).jrGetClassLoader();" +
            "  }" +
            "  return null;" +
            "}",
        ctClass));

    // The copy must be taken before setBody below replaces the body; it keeps the original logic
    // callable as __createNativeEntityManagerFactory.
    ctClass.addMethod(CtNewMethod.copy(target, "__createNativeEntityManagerFactory", ctClass, null));

    // $$ forwards all original arguments. The clear in finally ensures that a failing factory call
    // does not leave this bean registered.
    target.setBody("{" +
        "  " + PersistenceUnitInfoRebuilderUtil.class.getName() + ".set(this);" +
        "  try {" +
        "    return __createNativeEntityManagerFactory($$);" +
        "  } finally {" +
        "  " + PersistenceUnitInfoRebuilderUtil.class.getName() + ".clear();" +
        "  }" +
        "}");
  }

  private static boolean hasSmartPersistenceUnitInfoClass(ClassPool cp) {
    return JavassistUtil.hasClass(cp, "org.springframework.orm.jpa.persistenceunit.SmartPersistenceUnitInfo");
  }

  /**
   * The cached result depends on which of these classes can be found, matching the checks in
   * process and the return-type check on the factory method.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[] {
        "org.springframework.orm.jpa.persistenceunit.SmartPersistenceUnitInfo",
        "jakarta.persistence.EntityManagerFactory",
        "javax.persistence.EntityManagerFactory"
    });
  }

}
