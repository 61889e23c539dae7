/*
 * Makes the module description class clearable and able to carry its deployment unit. It
 * implements JrStateCleaner through a generated clean method that empties its lookup collections.
 * It implements JrDeploymentUnitHolder through a new private field with a setter and a getter.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.JrStateCleaner;

public class EEModuleDescriptionCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.as.server.deployment");
    ctClass.addInterface(cp.get(JrStateCleaner.class.getName()));
    ctClass.addInterface(cp.get(JrDeploymentUnitHolder.class.getName()));
    // CtMethod.make compiles against the class's own fields, so it throws if any of the first four
    // collections is missing, and the catch then builds clean from the other set.
    try {
      ctClass.addMethod(CtMethod.make(" public void clean(){" +
          "   componentsByName.clear();" +
          "   componentsByClassName.clear();" +
          "   classDescriptions.clear();" +
          "   interceptorClassOverrides.clear();" +
        "}", ctClass));
    } catch (Exception e) {
      // falls back to the other set of fields when these don't exist
      ctClass.addMethod(CtMethod.make(" public void clean(){" +
          "   componentsByName.clear();" +
          "   componentsByClassName.clear();" +
          "   lazyResourceInjections.clear();" +
        "}", ctClass));
    }

    // The field stays null until set is called; the deploy patch in EEModuleInitialProcessorCBP
    // calls set right after each description is constructed.
    ctClass.addField(CtField.make("private DeploymentUnit __deploymentUnit;", ctClass));
    ctClass.addMethod(CtMethod.make("public void set(DeploymentUnit deploymentUnit){" +
        "   __deploymentUnit = deploymentUnit;" +
        "}", ctClass));
    ctClass.addMethod(CtMethod.make("public DeploymentUnit getDeploymentUnit(){" +
        "   return __deploymentUnit;" +
        "}", ctClass));

  }

}
