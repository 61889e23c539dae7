/*
 * Rewrites the Actuator web MVC endpoint handler mapping so that its endpoint list is rebuilt from
 * the bean factory before a refresh. It first adds no-op jrBeforeRefresh, jrAfterRefresh and
 * jrRelevantBean methods to the superclass, so that the super calls in the overrides compile. It
 * then adds the overrides. jrRelevantBean also accepts classes annotated with Endpoint.
 * jrBeforeRefresh fetches the DefaultListableBeanFactory and calls jrRefreshEndpoints, whose body
 * depends on which endpoint field the class declares.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AbstractWebMvcEndpointHandlerMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    // Lets the injected source use short names. Some of these entries are single class names
    // rather than packages.
    cp.importPackage("org.springframework.boot");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.springframework.boot.actuate.endpoint.web.annotation.WebAnnotationEndpointDiscoverer");
    cp.importPackage("org.springframework.boot.actuate.endpoint.EndpointDiscoverer");
    cp.importPackage("org.springframework.boot.actuate.endpoint.web.WebEndpointsSupplier");
    cp.importPackage("org.springframework.boot.actuate.endpoint.EndpointsSupplier");
    cp.importPackage("org.springframework.boot.actuate.endpoint.annotation.Endpoint");


    // Must come before the overrides below, because their super calls can only resolve against
    // these stubs.
    addServletStubs(ctClass);
    // A class counts as relevant when it carries the Actuator Endpoint annotation or when the
    // superclass chain accepts it; the stub on its own returns false.
    ctClass.addMethod(CtNewMethod.make(
            "public boolean jrRelevantBean(Class klass) {" +
                    "  return klass.isAnnotationPresent(Endpoint.class) || super.jrRelevantBean(klass);" +
                    "}",
            ctClass));

    implementJrRefreshEndpoints(ctClass);

    // Assumes the autowire-capable factory of the application context is a
    // DefaultListableBeanFactory. The cast is needed for jrRefreshEndpoints' parameter type.
    ctClass.addMethod(CtNewMethod.make("public void jrBeforeRefresh() {" +
            "  super.jrBeforeRefresh();" +
            "  DefaultListableBeanFactory _factory = ((DefaultListableBeanFactory)getApplicationContext().getAutowireCapableBeanFactory());" +
            "  jrRefreshEndpoints(_factory);" +
            "}", ctClass));

    // Only forwards to the superclass, so the mapping adds nothing after a refresh.
    ctClass.addMethod(CtNewMethod.make("public void jrAfterRefresh() {" +
            "  super.jrAfterRefresh();" +
            "}", ctClass));
  }

  private void implementJrRefreshEndpoints(CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The choice of body depends on the field layout. A class with an endpoints field reloads from
    // the WebEndpointsSupplier bean; otherwise webEndpoints is reloaded from the
    // WebAnnotationEndpointDiscoverer bean. In both cases final is removed first, so the injected
    // assignment can compile.
    if (JavassistUtil.hasDeclaredField(ctClass, "endpoints")) {
      JavassistUtil.removeFinalModifer(ctClass, "endpoints");
      ctClass.addMethod(CtNewMethod.make("private void jrRefreshEndpoints(DefaultListableBeanFactory factory) {" +
              "  this.endpoints = ((EndpointsSupplier)factory.getBean(WebEndpointsSupplier.class)).getEndpoints();" +
              "}", ctClass));
    } else {
      JavassistUtil.removeFinalModifer(ctClass, "webEndpoints");
      ctClass.addMethod(CtNewMethod.make("private void jrRefreshEndpoints(DefaultListableBeanFactory factory) {" +
              "  this.webEndpoints = ((EndpointDiscoverer)factory.getBean(WebAnnotationEndpointDiscoverer.class)).discoverEndpoints();" +
              "}", ctClass));
    }
  }

  private void addServletStubs(CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The stubs go on the direct superclass only, and the default relevance answer is false.
    CtClass sc = ctClass.getSuperclass();
    sc.addMethod(CtNewMethod.make("public void jrBeforeRefresh() {}", sc));
    sc.addMethod(CtNewMethod.make("public void jrAfterRefresh() {}", sc));
    sc.addMethod(CtNewMethod.make("public boolean jrRelevantBean(Class klass) { return false; }", sc));
  }

}
