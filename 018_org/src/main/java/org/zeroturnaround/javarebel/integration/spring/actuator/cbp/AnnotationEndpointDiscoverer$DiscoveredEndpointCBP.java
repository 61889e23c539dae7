/*
 * Turns a discovered endpoint class into a JrDiscoveredEndpoint by adding that interface and a
 * jrGetInfo method that returns the class's own getInfo() result, typed as JrEndpointInfo.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.boot.JrDiscoveredEndpoint;
import org.springframework.boot.JrEndpointInfo;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AnnotationEndpointDiscoverer$DiscoveredEndpointCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The added source is compiled against the processed class, so that class must have getInfo(),
    // and the cast needs the returned info object to implement JrEndpointInfo.
    CBPs.process(cp, ctClass)
        .importPackage(JrEndpointInfo.class.getName())
        .addInterface(JrDiscoveredEndpoint.class)
        .addMethod("public JrEndpointInfo jrGetInfo() {"
            + "  return (JrEndpointInfo) getInfo();"
            + "}");
  }

}
