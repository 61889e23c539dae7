/*
 * Registers each endpoint discoverer instance as a Spring bean change listener and routes the
 * endpoints it finds through that instance's own MvcEndpointUtil helper. Changed classes that
 * reach beansMayHaveChanged are passed to the helper, which then filters the result of the
 * getEndpoints call inside discoverEndpoints.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.beans.JrBeanEventListener;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AnnotationEndpointDiscovererCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // In these Javassist replacements, $proceed($$) makes the original call with its original
    // arguments, and $_ is the value the call site sees. Setting $_ to null in addEndpoint skips
    // the state call entirely.
    CBPs.process(cp, ctClass)
        .importPackage("org.springframework.beans")
        .importPackage("org.springframework.boot")
        .importPackage("org.springframework.boot.actuate.endpoint.annotation")
        .importPackage("java.util")
        .addInterface(JrBeanEventListener.class)
        .addField("protected final MvcEndpointUtil __helper = new MvcEndpointUtil();")
        .insertAfterLeafCtors("JrBeanReloader.addSpringBeanEventListener(this);")
        .addMethod("public void beansMayHaveChanged(BeanChangeEvent event) {"
            + "  __helper.provideChangedClasses(event.classes);"
            + "}")
        .instrument("discoverEndpoints", CBPs.replaceMethodCall(
            "getEndpoints",
            "$_ = __helper.filterEndpoints($proceed($$));"))
        // neutralise the 'state' call in addEndpoint
        .instrument("addEndpoint", CBPs.replaceMethodCall("state", "{ $_ = null; }"));

  }

}
