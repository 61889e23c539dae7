/*
 * Rewrites the endpoint auto-configuration so that the health endpoint it builds gets an indicator
 * map looked up from the bean factory at that moment. The factory is reached through the
 * beanFactoryMetaData field, which is added as an optional autowired field when the class lacks
 * it, and through a generated getBeanFactory method. Each object created inside healthEndpoint
 * whose class name ends in HealthEndpoint then has its second constructor argument replaced with
 * the looked-up map.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.JrConfigurationBeanFactoryMetadata;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.AnnotationsAttribute;
import org.zeroturnaround.bundled.javassist.bytecode.ClassFile;
import org.zeroturnaround.bundled.javassist.bytecode.ConstPool;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.Annotation;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.BooleanMemberValue;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes the health endpoint pick up the health indicator beans from the bean factory.
 */
public class EndpointAutoConfigurationCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Without a healthIndicators field the class is left unchanged, and no imports are registered
    // in the pool.
    if (!JavassistUtil.hasDeclaredField(ctClass, "healthIndicators")) {
      return;
    }

    cp.importPackage("java.util");
    cp.importPackage("org.springframework.boot");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.springframework.boot.actuate.endpoint");
    cp.importPackage("org.springframework.boot.context.properties");
    cp.importPackage(JrConfigurationBeanFactoryMetadata.class.getName());

    // pick the default indicator that the endpoint configuration adds
    String defaultType = JavassistUtil.hasDeclaredField(ctClass, "metricRepository")
        ? "org.springframework.boot.actuate.health.VanillaHealthIndicator"
        : "org.springframework.boot.actuate.health.ApplicationHealthIndicator";

    if (!JavassistUtil.hasDeclaredField(ctClass, "beanFactoryMetaData")) {
      addMissingBeanFactoryMetaDataField(ctClass);
    }

    // Returns null when beanFactoryMetaData was not injected, which the optional autowiring
    // allows. The cast requires the injected object to implement
    // JrConfigurationBeanFactoryMetadata.
    ctClass.addMethod(CtNewMethod.make(
          "public ConfigurableListableBeanFactory getBeanFactory() {"
          + "  if (beanFactoryMetaData != null) {"
          + "    return ((JrConfigurationBeanFactoryMetadata) beanFactoryMetaData).jrGetBeanFactory();"
          + "  } else {"
          + "    return null;"
          + "  }"
          + "}", ctClass));

    ctClass.getDeclaredMethod("healthEndpoint").instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if (e.getClassName().endsWith("HealthEndpoint")) {
          // Here $1 and $2 are the constructor's arguments, and $proceed performs the original
          // construction. When getMapOfTypes yields null, the original second argument is kept.
          // Otherwise the looked-up map, after removeDefaultsIfCustomPresent is applied for
          // defaultType, is passed instead.
          e.replace("ConfigurableListableBeanFactory factory = getBeanFactory();"
              + "Map map = BeanTypeUtil.getMapOfTypes(factory, "
              + "\"org.springframework.boot.actuate.health.HealthIndicator\");"
              + "BeanTypeUtil.removeDefaultsIfCustomPresent(map, \"" + defaultType + "\");"
              + "if (map != null)"
              + "  $2 = map;"
              + "$_ = $proceed($1, $2);");
        }
      }
    });
  }

  private void addMissingBeanFactoryMetaDataField(CtClass ctClass) throws CannotCompileException {
    CtField field = CtField.make("private ConfigurationBeanFactoryMetaData beanFactoryMetaData;", ctClass);
    ClassFile cfile = ctClass.getClassFile();
    ConstPool cpool = cfile.getConstPool();
    AnnotationsAttribute attr = new AnnotationsAttribute(cpool, AnnotationsAttribute.visibleTag);
    Annotation annot = new Annotation(Autowired.class.getName(), cpool);
    annot.addMemberValue("required", new BooleanMemberValue(false, cpool));
    attr.addAnnotation(annot);
    field.getFieldInfo().addAttribute(attr);
    ctClass.addField(field);
  }

}
