/*
 * Before the first declared constructor's code runs, the PERSISTENCE_UNITS_IN_APPLICATION constant
 * is passed to Jboss7EjbReloader.registerAttachableKey.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.Jboss7EjbReloader;

public class PersistenceUnitsInApplicationCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Only the constructor at index 0 is patched, and the constant must resolve inside the class
    // or compilation fails.
    ctClass.getDeclaredConstructors()[0].insertBefore(Jboss7EjbReloader.class.getName() + ".registerAttachableKey(PERSISTENCE_UNITS_IN_APPLICATION);");
  }

}
