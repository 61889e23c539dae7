package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.beans.JrBeanEventListener;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Registers the MBeans of endpoints added by a reload: when the changed beans include an Endpoint,
 * the exporter looks up the endpoints again; those already registered are skipped by the exporter.
 */
public class EndpointMBeanExporterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.boot");
    cp.importPackage("org.springframework.boot.actuate.endpoint");

    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      if (constructor.callsSuper()) {
        constructor.insertAfter("JrBeanReloader.addSpringBeanEventListener(this);");
      }
    }
    ctClass.addMethod(CtNewMethod.make("public void beansMayHaveChanged(BeanChangeEvent event) {"
        + "  if (BeanTypeUtil.containsType(event.classes, Endpoint.class)) {"
        + "    locateAndRegisterEndpoints();"
        + "  }"
        + "}", ctClass));
  }
}
