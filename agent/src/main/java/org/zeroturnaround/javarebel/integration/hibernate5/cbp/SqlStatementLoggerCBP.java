/*
 * Rewrites a Hibernate 5 SQL statement logger class so its show-SQL and format settings can be
 * changed after the object is built. The class is made to implement JrSqlStatementLogger and gets
 * a static logger. Each constructor that calls super is hooked so a new instance hands itself to
 * the current entity manager factory bean, if there is one. The added jrUpdate method then rereads
 * hibernate.show_sql and hibernate.format_sql from a settings map into the logToStdout and format
 * fields.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.hibernate.JrSqlStatementLogger;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.EntityManagerFactoryBeanHelper;
import org.zeroturnaround.javarebel.spring.JrEntityManagerFactoryBean;

public class SqlStatementLoggerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings compiled below use short class names, so they must come
    // before any CtField.make or CtNewMethod.make call.
    cp.importPackage(Map.class.getName());
    cp.importPackage("org.hibernate.internal.util.config.ConfigurationHelper");
    cp.importPackage(EntityManagerFactoryBeanHelper.class.getName());
    cp.importPackage(Logger.class.getName());
    cp.importPackage(LoggerFactory.class.getName());
    cp.importPackage(JrEntityManagerFactoryBean.class.getName());

    ctClass.addInterface(cp.get(JrSqlStatementLogger.class.getName()));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Hibernate5\");", ctClass));

    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      // Constructors that delegate through this(...) are skipped, so a chained construction hands
      // the instance over only once.
      if (constructor.callsSuper()) {
        constructor.insertAfter("{" +
          "  JrEntityManagerFactoryBean entityManagerFactoryBean = EntityManagerFactoryBeanHelper.getCurrent();" +
          "  if (entityManagerFactoryBean != null) {" +
          "    entityManagerFactoryBean.jrSetSqlStatementLogger(this);" +
          "  }" +
          "}");
      }
    }

    // jrUpdate assigns these two fields after construction, so their final modifier is removed
    // before that method is added.
    JavassistUtil.removeFinalModifer(ctClass, "logToStdout");
    JavassistUtil.removeFinalModifer(ctClass, "format");

    // A missing key falls back to false; for example, a map holding only hibernate.show_sql=true
    // gives logToStdout true and format false.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrUpdate(Map configValues) {" +
        "  jrLogger.trace(\"SqlStatementLogger.jrUpdate, configValues={}\", configValues);" +
        "  boolean showSQL = ConfigurationHelper.getBoolean(" +
        "    \"hibernate.show_sql\"," +
        "    configValues," +
        "    false" +
        "  );" +
        "  boolean formatSQL = ConfigurationHelper.getBoolean(" +
        "    \"hibernate.format_sql\"," +
        "    configValues," +
        "    false" +
        "  );" +
        "  this.logToStdout = showSQL;" +
        "  this.format = formatSQL;" +
        "}",
        ctClass));
  }

}
