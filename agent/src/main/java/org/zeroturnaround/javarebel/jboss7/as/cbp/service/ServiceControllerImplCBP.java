/*
 * After the first declared constructor of the instrumented class finishes, the new instance is
 * passed to ServiceInstallListenerHelper.register.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.service;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.as.JBossUtil;
import org.zeroturnaround.javarebel.jboss7.as.helpers.service.ServiceInstallListenerHelper;

public class ServiceControllerImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossUtil.importPluginPackages(cp);
    // Only the constructor at index 0 of getDeclaredConstructors is changed; instances built
    // through any other constructor are not registered.
    ctClass.getDeclaredConstructors()[0]
        .insertAfter(ServiceInstallListenerHelper.class.getName() + ".register(this);");
  }

}
