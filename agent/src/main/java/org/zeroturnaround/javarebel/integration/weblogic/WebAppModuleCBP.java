/*
 * Patches the loaded class with Javassist so that, after its setClassFinder method returns, the
 * instance's webClassLoader field is handed to the integration factory for reinitialization.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebAppModuleCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    try {
      // Only a method declared on this class is found, so if it is absent the class is left
      // unchanged.
      CtMethod reinitMethod = ctClass.getDeclaredMethod("setClassFinder"); //$NON-NLS-1$

      // insertAfter runs the code on normal return, and $0 denotes the receiving instance.
      reinitMethod.insertAfter("{"
              + "   org.zeroturnaround.javarebel.IntegrationFactory.getInstance()"
              + "    .reinitializeClassLoader($0.webClassLoader);" 
      + "}");
    } catch (NotFoundException e) {
      // we don't care if this method is not being found, it's not always present
    }
  }
}
