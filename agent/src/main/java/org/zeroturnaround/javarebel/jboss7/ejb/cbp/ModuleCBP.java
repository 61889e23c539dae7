/*
 * Gives the module class the JrModule interface and a refreshClassLoaderMetadata method that asks
 * its moduleClassLoader field to recalculate.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.JrModule;

public class ModuleCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrModule.class.getName()));
    // Compilation fails if the class has no moduleClassLoader field offering recalculate.
    ctClass.addMethod(CtMethod.make("public void refreshClassLoaderMetadata(){" +
        "  moduleClassLoader.recalculate();" +
        "}", ctClass));
  }

}
