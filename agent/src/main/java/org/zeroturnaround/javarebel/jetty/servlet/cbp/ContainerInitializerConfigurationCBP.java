/*
 * Makes the class implement JrConfiguration and adds jrReconfigure and jrPostConfigure, which
 * forward to its own configure and postConfigure so they can be rerun through that interface.
 */
package org.zeroturnaround.javarebel.jetty.servlet.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jetty.servlet.JrConfiguration;

/**
 * Exposes configure and postConfigure through JrConfiguration.
 */
public class ContainerInitializerConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrConfiguration.class.getName()));
    
    // The argument is typed as JrConfiguration but is cast to WebAppContext. Callers must pass a
    // WebAppContext that also implements JrConfiguration, or the cast throws ClassCastException.
    ctClass.addMethod(CtMethod.make(
      "public void jrReconfigure(" + JrConfiguration.class.getName() + " webAppContext) {" +
      "  configure((org.eclipse.jetty.webapp.WebAppContext) webAppContext);" +
      "}", ctClass
    ));
    
    ctClass.addMethod(CtMethod.make(
      "public void jrPostConfigure(" + JrConfiguration.class.getName() + " webAppContext) {" +
      "  postConfigure((org.eclipse.jetty.webapp.WebAppContext) webAppContext);" +
      "}", ctClass
    ));
  }
}
