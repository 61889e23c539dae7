/*
 * Rewrites Spring's AbstractEntityManagerFactoryBean as it loads so that JPA properties can be
 * pushed back into a live bean. It adds the JrEntityManagerFactoryBean interface, a weakly held
 * SQL statement logger, and methods that merge vendor and given properties and forward them to
 * that logger. It also links a JrJpaVendorAdapter back to its bean and marks the bean as current
 * in EntityManagerFactoryBeanHelper while afterPropertiesSet runs. When the class proxies calls
 * through invokeProxyMethod, uses of the native factory are sent through EMFFallbackRegistry,
 * which may return a replacement factory. Output is cached per combination of persistence API
 * classes found.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.hibernate.JrSqlStatementLogger;
import org.zeroturnaround.javarebel.integration.spring.orm.EMFFallbackRegistry;
import org.zeroturnaround.javarebel.integration.spring.orm.SpringOrmPlugin;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.spring.EntityManagerFactoryBeanHelper;
import org.zeroturnaround.javarebel.spring.JrEntityManagerFactoryBean;
import org.zeroturnaround.javarebel.spring.JrJpaVendorAdapter;

public class AbstractEntityManagerFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger(SpringOrmPlugin.LOGGER_PRODUCT_PREFIX);

  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Takes the return type of getPersistenceUnitInfo to learn the PersistenceUnitInfo type this
    // Spring build uses, javax or jakarta. Its name is pasted into the generated source below.
    String persistenceUnitInfoType = JavassistUtil.getReturnTypeFromSignature(ctClass.getDeclaredMethod("getPersistenceUnitInfo").getSignature());
    // If that type cannot be found in the pool, the class is left unchanged, because the generated
    // code could not compile against it.
    if (cp.getOrNull(persistenceUnitInfoType) == null) {
      log.info("Persistence library not found");
      return;
    }

    // The imports let the generated source below use short class names. They must be in place
    // before any make or insert call compiles that source.
    cp.importPackage("java.util.Map");
    cp.importPackage("java.lang.ref.WeakReference");
    cp.importPackage("org.springframework.orm.jpa.JpaVendorAdapter");
    cp.importPackage(LoggerFactory.class.getName());
    cp.importPackage(Logger.class.getName());
    cp.importPackage(MiscUtil.class.getName());
    cp.importPackage(JrJpaVendorAdapter.class.getName());
    cp.importPackage(EntityManagerFactoryBeanHelper.class.getName());
    cp.importPackage(JrSqlStatementLogger.class.getName());

    ctClass.addInterface(cp.get(JrEntityManagerFactoryBean.class.getName()));

    // A WeakReference means the bean alone does not keep the SQL logger strongly reachable.
    ctClass.addField(CtField.make("private WeakReference jrSqlStatementLoggerRef;", ctClass));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"" + SpringOrmPlugin.LOGGER_PRODUCT_PREFIX + "\");", ctClass));

    // Picks how the vendor map is read. The no-argument call is used only when the adapter lacks
    // getJpaPropertyMap(pui-type) and the type is not jakarta. Example: with
    // javax.persistence.spi.PersistenceUnitInfo and no such overload, the call is
    // jpaVendorAdapter.getJpaPropertyMap(). With a jakarta type, the code passes pui when it is
    // non-null and falls back to the no-argument call when it is null.
    String propertyMapExpr = !JavassistUtil.hasDeclaredMethod(cp, "org.springframework.orm.jpa.JpaVendorAdapter", "getJpaPropertyMap", new String[] { persistenceUnitInfoType }) && !persistenceUnitInfoType.startsWith("jakarta") ?
                              "jpaVendorAdapter.getJpaPropertyMap()" :
                              "pui != null ? jpaVendorAdapter.getJpaPropertyMap(pui) : jpaVendorAdapter.getJpaPropertyMap()";
    // The vendor map goes in first and the given properties after it, so the given values win on
    // duplicate keys. The merged map then goes to the SQL logger only if it is still reachable.
    ctClass.addMethod(CtNewMethod.make("public void jrUpdateJpaPropertyMap(Map properties) {" +
        "  jrLogger.trace(\"AbstractEntityManagerFactoryBean.jrUpdateJpaPropertyMap, properties={}\", properties);" +
        "  JpaVendorAdapter jpaVendorAdapter = this.jpaVendorAdapter;" +
        "  " + persistenceUnitInfoType + " pui = this.getPersistenceUnitInfo();" +
        "  Map vendorPropertyMap = " + propertyMapExpr + ";" +
        "  this.jpaPropertyMap.putAll(vendorPropertyMap);" +
        "  this.jpaPropertyMap.putAll(properties);" +
        "  " +
        "  JrSqlStatementLogger sqlLogger = null;" +
        "  if (jrSqlStatementLoggerRef != null) {" +
        "    sqlLogger = (JrSqlStatementLogger) jrSqlStatementLoggerRef.get();" +
        "  }" +
        "  if (sqlLogger != null) {" +
        "    sqlLogger.jrUpdate(this.jpaPropertyMap);" +
        "  }" +
        "}", ctClass));
    // Each call replaces the previous reference, so only the most recently set logger gets
    // updates.
    ctClass.addMethod(CtNewMethod.make("public void jrSetSqlStatementLogger(JrSqlStatementLogger sqlStatementLogger) {" +
        "  jrLogger.trace(\"AbstractEntityManagerFactoryBean.jrSetSqlStatementLogger, sqlStatementLogger={}\", MiscUtil.identityToString(sqlStatementLogger));" +
        "  this.jrSqlStatementLoggerRef = new WeakReference(sqlStatementLogger);" +
        "}", ctClass));

    // Runs after the setter stores the adapter, so a JrJpaVendorAdapter learns which bean owns it.
    // Any other adapter is left alone.
    ctClass.getDeclaredMethod("setJpaVendorAdapter").insertAfter(
        "{" +
        "  if ($1 instanceof JrJpaVendorAdapter) {" +
        "    ((JrJpaVendorAdapter)$1).jrSetEntityManagerFactoryBean(this);" +
        "  }" +
        "}");

    // Marks this bean as current for everything that runs during afterPropertiesSet.
    ctClass.getDeclaredMethod("afterPropertiesSet").insertBefore("{\n" +
        "  EntityManagerFactoryBeanHelper.setCurrent(this);\n" +
    "}");

    // The true flag runs this as a finally block, so the current bean is cleared even when
    // afterPropertiesSet throws.
    ctClass.getDeclaredMethod("afterPropertiesSet").insertAfter("{\n" +
    "  EntityManagerFactoryBeanHelper.setCurrent(null);\n" +
    "}", true);

    // Only classes that declare invokeProxyMethod get the fallback rewiring.
    if (factoryBeanIsProxyHandler(ctClass)) useFallbackIfNativeFactoryClosed(cp, ctClass);
  }

  private void useFallbackIfNativeFactoryClosed(final ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    String entityManagerFactory = JavassistUtil.getReturnTypeFromSignature(ctClass.getDeclaredMethod("getNativeEntityManagerFactory").getSignature());

    // This inserted code is not a finally block, so the factory is registered under beanName only
    // when afterPropertiesSet returns normally.
    ctClass.getDeclaredMethod("afterPropertiesSet").insertAfter(EMFFallbackRegistry.class.getName() + ".register(beanName, nativeEntityManagerFactory);");

    // Resolves the factory through EMFFallbackRegistry while this bean is marked current, and
    // clears the mark in finally whatever the outcome.
    ctClass.addMethod(CtMethod.make("private " + entityManagerFactory + " getNativeFactoryWithFallback() {" +
        "  EntityManagerFactoryBeanHelper.setCurrent(this);" +
        "  try {" +
        "    return " + EMFFallbackRegistry.class.getName() + ".resolveFactory(beanName, nativeEntityManagerFactory);" +
        "  }" +
        "  finally {" +
        "    EntityManagerFactoryBeanHelper.setCurrent(null);" +
        "  }" +
    "}", ctClass));

    // Before the getter runs, the field is overwritten with the resolved factory. A null result
    // leaves the field as it was.
    ctClass.getDeclaredMethod("getNativeEntityManagerFactory").insertBefore(
        "{" +
          "  "+entityManagerFactory+" nativeEntityManagerFactoryFallback = getNativeFactoryWithFallback();" +
          "  if (nativeEntityManagerFactoryFallback != null) {" +
          "    nativeEntityManagerFactory = nativeEntityManagerFactoryFallback;" +
          "  }" +
        "}");

    // Inside invokeProxyMethod, accesses of the field named nativeEntityManagerFactory are
    // replaced by a call to getNativeFactoryWithFallback, so proxied calls use the resolved
    // factory.
    ctClass.getDeclaredMethod("invokeProxyMethod").instrument(new ExprEditor() {

      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.getFieldName().equals("nativeEntityManagerFactory")) {
          f.replace("$_ = getNativeFactoryWithFallback();");
        }
      }

    });
  }

  /**
   * Tells the two class shapes apart only by whether invokeProxyMethod is declared, with
   * NotFoundException meaning it is not.
   */
  private boolean factoryBeanIsProxyHandler(CtClass ctClass) {
    try {
      ctClass.getDeclaredMethod("invokeProxyMethod");
      return true;
    }
    catch (NotFoundException e) {
      return false;
    }
  }

  /**
   * Cached output is keyed on five flags, because they change the generated source. Example: a
   * pool with only javax classes and no overload gives false, true, false, true, false.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(
      JavassistUtil.hasClass(cp, "jakarta.persistence.EntityManagerFactory"),
      JavassistUtil.hasClass(cp, "javax.persistence.EntityManagerFactory"),
      JavassistUtil.hasClass(cp, "jakarta.persistence.spi.PersistenceUnitInfo"),
      JavassistUtil.hasClass(cp, "javax.persistence.spi.PersistenceUnitInfo"),
      JavassistUtil.hasDeclaredMethod(cp, "org.springframework.orm.jpa.JpaVendorAdapter", "getJpaPropertyMap", new String[]{"javax.persistence.spi.PersistenceUnitInfo"})
    );
  }
}
