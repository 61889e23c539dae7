/*
 * Rewrites the bytecode of the class it is given so that the class also declares the
 * JrEndpointInfo interface, without adding any methods.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.boot.JrEndpointInfo;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EndPointInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // With this interface in place, instances pass the JrEndpointInfo cast made by generated
    // jrGetInfo methods.
    CBPs.process(cp, ctClass)
            .addInterface(JrEndpointInfo.class);
  }
}
