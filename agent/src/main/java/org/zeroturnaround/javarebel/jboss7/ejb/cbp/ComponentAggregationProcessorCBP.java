/*
 * Rewrites the class's deploy method so that, before its own code runs, Jboss7EjbReloader.register
 * receives the deployment unit taken from the first argument along with that argument.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.Jboss7EjbReloader;

public class ComponentAggregationProcessorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod deploy = ctClass.getDeclaredMethod("deploy");

    // $1 is deploy's first parameter, so it must expose getDeploymentUnit or compiling the
    // inserted code fails.
    deploy.insertBefore(Jboss7EjbReloader.class.getName() + ".register($1.getDeploymentUnit(), $1);");
  }

}
