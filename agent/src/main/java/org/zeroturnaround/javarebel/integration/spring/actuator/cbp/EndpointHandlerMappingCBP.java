/*
 * Prepares the endpoint handler mapping to be rebuilt when beans are reloaded. After three guards
 * that log and leave the class untouched, it makes the endpoints field reassignable and adds
 * jrRelevantBean, jrBeforeRefresh and jrAfterRefresh overrides. jrBeforeRefresh reloads the list
 * from the mvcEndpoints bean, and jrAfterRefresh reruns afterPropertiesSet over that list. No-op
 * versions of all three methods are first added to AbstractHandlerMapping so the super calls have
 * something to compile against.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class EndpointHandlerMappingCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Spring-Boot-Actuator");

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasClass(cp, "org.springframework.boot.actuate.endpoint.mvc.MvcEndpoints")) {
      log.info("Skip EndpointHandlerMappingCBP for {} because MvcEndpoints class was not found in {}", 
          ctClass.getName(), MiscUtil.identityToString(classLoader));
      return;
    }

    if (!JavassistUtil.hasDeclaredField(ctClass, "endpoints")) {
      log.info("Skip EndpointHandlerMappingCBP for {}", ctClass.getName());
      return;
    }

    if (cp.getOrNull("org.springframework.web.servlet.handler.AbstractHandlerMapping") == null) {
      // the stubs below need the Servlet based AbstractHandlerMapping
      log.info("Skip EndpointHandlerMappingCBP for {} because AbstractHandlerMapping class was not found in {}",
          ctClass.getName(), MiscUtil.identityToString(classLoader));
      return;
    }

    cp.importPackage("org.springframework.boot");
    cp.importPackage("org.springframework.boot.actuate.endpoint");
    cp.importPackage("org.springframework.boot.actuate.endpoint.mvc");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.zeroturnaround.javarebel");

    // Must run before the overrides below are compiled, because their super calls resolve against
    // these stubs in the pool.
    addServletStubs(cp);

    // make endpoints reassignable on refresh
    CtField field = ctClass.getDeclaredField("endpoints");
    // The & operator binds tighter than |, so FINAL is cleared before VOLATILE is set; for
    // example, private final (0x12) becomes private volatile (0x42).
    field.setModifiers(field.getModifiers() & ~Modifier.FINAL | Modifier.VOLATILE);
    ctClass.addMethod(CtNewMethod.make("public boolean jrRelevantBean(Class klass) {"
        + "  return Endpoint.class.isAssignableFrom(klass) || super.jrRelevantBean(klass);"
        + "}", ctClass));

    // The bean factory is cast to DefaultListableBeanFactory and must hold a bean named
    // mvcEndpoints of type MvcEndpoints. The new list is assigned before the superclass hook runs.
    ctClass.addMethod(CtNewMethod.make("public void jrBeforeRefresh() {"
        + "  DefaultListableBeanFactory _factory = ((DefaultListableBeanFactory)getApplicationContext().getAutowireCapableBeanFactory());"
        + "  this.endpoints = ((MvcEndpoints)_factory.getBean(\"mvcEndpoints\")).getEndpoints();"
        + "  super.jrBeforeRefresh();"
        + "}", ctClass));

    // Runs after the refresh, so this initialization works on the endpoints list that
    // jrBeforeRefresh assigned.
    ctClass.addMethod(CtNewMethod.make("public void jrAfterRefresh() {"
        + "  afterPropertiesSet();"
        + "  super.jrAfterRefresh();"
        + "}", ctClass));
  }

  private void addServletStubs(ClassPool cp) throws NotFoundException, CannotCompileException {
    CtClass sc = cp.get("org.springframework.web.servlet.handler.AbstractHandlerMapping");
    sc.addMethod(CtNewMethod.make("public void jrBeforeRefresh() {}", sc));
    sc.addMethod(CtNewMethod.make("public void jrAfterRefresh() {}", sc));
    sc.addMethod(CtNewMethod.make("public boolean jrRelevantBean(Class klass) { return false; }", sc));
  }


}
