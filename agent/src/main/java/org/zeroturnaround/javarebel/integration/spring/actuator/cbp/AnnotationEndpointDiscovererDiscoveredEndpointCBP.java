/*
 * Rewrites a class's bytecode so its instances implement JrDiscoveredEndpoint. It adds a jrGetInfo
 * method that returns the result of the class's own getInfo, cast to JrEndpointInfo.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.boot.JrDiscoveredEndpoint;
import org.springframework.boot.JrEndpointInfo;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Exposes the endpoint info of discovered annotation endpoints as {@link JrEndpointInfo}.
 */
public class AnnotationEndpointDiscovererDiscoveredEndpointCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // importPackage lets the generated source use the simple name JrEndpointInfo. The cast in that
    // source throws ClassCastException at call time unless getInfo returns null or an object whose
    // class has the JrEndpointInfo interface.
    CBPs.process(cp, ctClass)
            .importPackage(JrEndpointInfo.class.getName())
            .addInterface(JrDiscoveredEndpoint.class)
            .addMethod("public JrEndpointInfo jrGetInfo() { " +
                    " return (JrEndpointInfo) getInfo();" +
                    "}");


  }
}
