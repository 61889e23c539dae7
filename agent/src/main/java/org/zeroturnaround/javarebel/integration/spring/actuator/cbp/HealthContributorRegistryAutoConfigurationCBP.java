/*
 * Patches the health contributor registry autoconfiguration so that the registry it creates gets
 * the application's bean factory. An optional @Autowired ApplicationContext field is added to the
 * configuration class. Code appended to healthContributorRegistry passes that context's
 * autowire-capable factory to the returned registry through JrBeanFactoryAware, the interface that
 * DefaultHealthContributorRegistryCBP adds. When no context was injected, the registry is returned
 * untouched.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.JrBeanFactoryAware;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.bytecode.AnnotationsAttribute;
import org.zeroturnaround.bundled.javassist.bytecode.ClassFile;
import org.zeroturnaround.bundled.javassist.bytecode.ConstPool;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.Annotation;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.BooleanMemberValue;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HealthContributorRegistryAutoConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.springframework.context.ApplicationContext");
    cp.importPackage(JrBeanFactoryAware.class.getName());
    addApplicationContextField(ctClass);
    // $_ is the registry the method returns. The cast relies on that registry having been given
    // JrBeanFactoryAware. The factory reaches the registry only if the context was injected before
    // the method ran.
    ctClass.getDeclaredMethod("healthContributorRegistry").insertAfter(
            "if (jrApplicationContext!= null) {" +
                    "  ConfigurableListableBeanFactory beanFactory = (ConfigurableListableBeanFactory) jrApplicationContext.getAutowireCapableBeanFactory();" +
                    "  ((JrBeanFactoryAware) $_).jrSetBeanFactory(beanFactory);" +
                    "}");
  }

  /**
   * Builds the annotation in bytecode, because a field made from source text carries no
   * annotations.
   */
  private void addApplicationContextField(CtClass ctClass) throws CannotCompileException {
    final CtField field = CtField.make("public ApplicationContext jrApplicationContext;", ctClass);
    ClassFile cfile = ctClass.getClassFile();
    ConstPool cpool = cfile.getConstPool();
    // Runtime-visible retention lets Spring see the Autowired annotation through reflection.
    AnnotationsAttribute attr = new AnnotationsAttribute(cpool, "RuntimeVisibleAnnotations");
    Annotation annot = new Annotation(Autowired.class.getName(), cpool);
    // With required set to false, a missing ApplicationContext leaves the field null rather than
    // failing bean creation, and the null check above then skips the handoff.
    annot.addMemberValue("required", new BooleanMemberValue(false, cpool));
    attr.addAnnotation(annot);
    field.getFieldInfo().addAttribute(attr);
    ctClass.addField(field);
  }
}
