/*
 * Makes a session-factory builder rebuildable. It adds the WatchableBuilder interface and a
 * __buildTarget method that reruns buildConfiguration with the arguments of the last create call
 * and builds a new session factory. create is patched to copy name, dataSourceConnectionSource and
 * settings into three added fields and to wrap its work in MonitoredResourceManager.beginConf($0)
 * and endConf. __buildTarget is wrapped the same way. While a reload is in progress,
 * buildConfiguration skips setEventTriggeringInterceptor.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.gorm;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext;
import org.zeroturnaround.javarebel.integration.hibernate5.ReloadInfo;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HibernateConnectionSourceFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.syvarel.orm.hibernate.cfg");
    cp.importPackage("org.syvarel.orm.hibernate.connections");
    cp.importPackage("org.syvarel.datastore.mapping.core.connections");

    // These three fields stay null until create has run, so __buildTarget depends on create having
    // been called on the same instance first.
    ctClass.addField(CtField.make("private String __name;", ctClass));
    ctClass.addField(CtField.make("private ConnectionSource __dataSourceConnectionSource;", ctClass));
    ctClass.addField(CtField.make("private HibernateConnectionSourceSettings __settings;", ctClass));

    ctClass.addInterface(cp.get(WatchableBuilder.class.getName()));

    // endConf sits in a finally block, so each beginConf is paired with an endConf even when
    // buildConfiguration or buildSessionFactory throws.
    ctClass.addMethod(CtMethod.make("public Object __buildTarget() { " +
            " " + MonitoredResourceManager.class.getName() + ".beginConf($0); " +
            " try { " +
            "   mappingContext = null; " + // forces new mapping context
            "   " + ReloadInfo.class.getName() + ".setValidatorFactory(null); " + // forces new validator factory info
            "   HibernateMappingContextConfiguration configuration = buildConfiguration(__name, __dataSourceConnectionSource, __settings);" +
            "   return configuration.buildSessionFactory();" +
            " }" +
            " finally {" +
            "   " + MonitoredResourceManager.class.getName() + ".endConf();" +
            " }" +
            "}", ctClass));

    CtMethod m = ctClass.getDeclaredMethod("create");
    m.insertBefore("__name = name;" +
            "__dataSourceConnectionSource = dataSourceConnectionSource;" +
            "__settings = settings;" +
            "" + MonitoredResourceManager.class.getName() + ".beginConf($0);");
    // The second argument, true, makes endConf run also when create exits with an exception, which
    // keeps it paired with the beginConf inserted before.
    m.insertAfter("" + MonitoredResourceManager.class.getName() + ".endConf();", true);

    CtMethod buildConfiguration = ctClass.getDeclaredMethod("buildConfiguration");
    buildConfiguration.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("setEventTriggeringInterceptor".equals(m.getMethodName())) {
          // While ReloadContext.isReloading() is true, the setter call is dropped and
          // eventTriggeringInterceptor is read from hibernateSettings instead. Outside a reload,
          // the original call runs unchanged and its result is kept.
          m.replace("if (" + ReloadContext.class.getName() + "#isReloading()) {" +
                  "  eventTriggeringInterceptor = hibernateSettings.getEventTriggeringInterceptor();" +
                  "}else {" +
                  "  $_ = $proceed($$);" +
                  "}");
        }
      }
    });
  }

}
