/*
 * Makes the configuration class implement JrConfiguration. The added reconfigure(WebAppContext)
 * passes the context straight to the class's own configure method, so that configuration can run
 * again for a context.
 */
package org.zeroturnaround.javarebel.integration.jetty.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.jetty.JrConfiguration;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ContainerInitializerConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrConfiguration.class.getName()));
    ctClass.addMethod(CtMethod.make("public void reconfigure(org.eclipse.jetty.webapp.WebAppContext webAppContext) {" +
        "  configure(webAppContext);" +
        "}", ctClass));
  }
}
