package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Each time AppsManager hands out an application descriptor, the application's class loader is
 * reinitialized, so its rebel.xml is read again.
 */
public class AppsManagerCBP extends JavassistClassBytecodeProcessor {

  public static void reinitialize(Object application) {
    if (application == null)
      return;
    try {
      ClassLoader loader = (ClassLoader) application.getClass().getMethod("getClassLoader", new Class[0]).invoke(application, new Object[0]);
      if (loader != null)
        IntegrationFactory.getInstance().reinitializeClassLoader(loader);
    }
    catch (Exception e) {
      // a descriptor without its own loader
    }
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("getAppDescriptor");
    m.insertAfter(AppsManagerCBP.class.getName() + ".reinitialize($_);");
  }
}
