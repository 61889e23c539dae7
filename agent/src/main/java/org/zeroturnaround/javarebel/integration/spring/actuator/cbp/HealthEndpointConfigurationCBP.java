/*
 * Rewrites a health endpoint configuration class so that objects it constructs can receive the
 * bean factory of an injected application context. process picks one path from the methods the
 * class declares. The ApplicationContext-taking healthEndpoint goes to the superclass. The
 * two-argument healthEndpoint variant and the healthContributorRegistry variant both go through
 * patchNewExprForMethod, which adds an optional autowired field and wraps one constructor call. If
 * none of these match, process only logs.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.JrBeanFactoryAware;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.AnnotationsAttribute;
import org.zeroturnaround.bundled.javassist.bytecode.ClassFile;
import org.zeroturnaround.bundled.javassist.bytecode.ConstPool;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.Annotation;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.BooleanMemberValue;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class HealthEndpointConfigurationCBP extends HealthEndpointCBP {

  private static final Logger log = LoggerFactory.getLogger("Spring-Boot-Actuator");

  private static final String HEALTH_ENDPOINT_METHOD_NAME = "healthEndpoint";

  public HealthEndpointConfigurationCBP() {
    super(HEALTH_ENDPOINT_METHOD_NAME);
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The checks run in this order and the first match wins, so a class declaring the superclass
    // signature is never patched by the local methods.
    if (JavassistUtil.hasDeclaredMethod(cp, ctClass, HEALTH_ENDPOINT_METHOD_NAME, new String[] { "org.springframework.context.ApplicationContext" })) {
      super.process(cp, cl, ctClass);
    }
    else if (JavassistUtil.hasDeclaredMethod(cp, ctClass, HEALTH_ENDPOINT_METHOD_NAME, new String[] { "org.springframework.boot.actuate.health.HealthAggregator", "org.springframework.boot.actuate.health.HealthIndicatorRegistry" })) {
      // Spring Boot 2.1
      patchSpringBoot21(cp, ctClass);
    }
    else if (JavassistUtil.hasDeclaredMethod(ctClass, "healthContributorRegistry")) {
      // Spring Boot 2.2
      patchSpringBoot22(cp, ctClass);
    }
    else {
      // Spring Boot 4.0+
      log.info("AutoConfiguredHealthContributorRegistry removed in Spring Boot 4.0+");
    }
  }

  private void patchSpringBoot21(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    patchNewExprForMethod(cp, ctClass, HEALTH_ENDPOINT_METHOD_NAME, "org.springframework.boot.actuate.health.CompositeHealthIndicator");
  }

  private void patchSpringBoot22(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    patchNewExprForMethod(cp, ctClass, "healthContributorRegistry", "org.springframework.boot.actuate.autoconfigure.health.AutoConfiguredHealthContributorRegistry");
  }

  /**
   * Runs in two steps: it first adds the jrApplicationContext field, then rewrites each
   * construction of newExprClassName inside methodName. A new object that implements
   * JrBeanFactoryAware then receives the context's autowire-capable bean factory, but only if the
   * field was injected.
   */
  private void patchNewExprForMethod(ClassPool cp, CtClass ctClass, String methodName, final String newExprClassName) throws CannotCompileException, NotFoundException {
    // These imports let the source snippets compiled below use the short names
    // ConfigurableListableBeanFactory, ApplicationContext and JrBeanFactoryAware.
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.springframework.context.ApplicationContext");
    cp.importPackage(JrBeanFactoryAware.class.getName());

    // Make sure we have the field required to proxy the bean factory
    addMissingApplicationContextField(ctClass);

    // Javassist throws NotFoundException here when no method of this name is declared, and the
    // exception propagates out of process.
    CtMethod ctMethod = ctClass.getDeclaredMethod(methodName);
    ctMethod.instrument(new ExprEditor() {

      @Override
      public void edit(NewExpr newExpr) throws CannotCompileException {
        // Only constructions of exactly this class name are wrapped; every other new expression in
        // the method is left unchanged.
        if (newExprClassName.equals(newExpr.getClassName())) {
          // $proceed($$) runs the original constructor with the same arguments into $_. The null
          // check is needed because the field is optional, so Spring may leave it unset.
          newExpr.replace(
              "$_ = $proceed($$);" +
              "if ($_ instanceof JrBeanFactoryAware && jrApplicationContext != null) {" +
              "  ConfigurableListableBeanFactory beanFactory = (ConfigurableListableBeanFactory) jrApplicationContext.getAutowireCapableBeanFactory();" +
              "  ((JrBeanFactoryAware) $_).jrSetBeanFactory(beanFactory);" +
              "}"
          );
        }
      }
    });

  }

  private void addMissingApplicationContextField(CtClass ctClass) throws CannotCompileException {
    CtField field = CtField.make("private ApplicationContext jrApplicationContext;", ctClass);
    ClassFile cfile = ctClass.getClassFile();
    ConstPool cpool = cfile.getConstPool();
    // visibleTag stores the annotation as runtime-visible, which Spring needs in order to see it
    // through reflection.
    AnnotationsAttribute attr = new AnnotationsAttribute(cpool, AnnotationsAttribute.visibleTag);
    Annotation annot = new Annotation(Autowired.class.getName(), cpool);
    annot.addMemberValue("required", new BooleanMemberValue(false, cpool));
    attr.addAnnotation(annot);
    field.getFieldInfo().addAttribute(attr);
    ctClass.addField(field);
  }
}
