/*
 * Makes an endpoint bean class implement JrEndPointBean by adding two accessors that are compiled
 * against that class's own bean and id fields.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.boot.JrEndPointBean;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EndpointDiscoverer$EndPointBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrEndPointBean.class.getName()));

    // Returns null when the bean field is unset instead of failing on it; otherwise it returns the
    // bean's runtime class, which may be a subclass of the field's declared type.
    ctClass.addMethod(CtNewMethod.make("public Class jrGetClass() {"
        + "  if (bean == null) {"
        + "    return null;"
        + "  }"
        + "  return bean.getClass();"
        + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public String jrGetId() {"
        + "  return id;"
        + "}", ctClass));
  }

}
