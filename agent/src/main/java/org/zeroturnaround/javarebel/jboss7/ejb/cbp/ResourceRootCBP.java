/*
 * Turns the processed class into a JrDeploymentUnitHolder by adding a private DeploymentUnit field
 * with a setter and a getter. Other patched code can then cast instances to that interface and
 * read the deployment unit stored on them.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.JrDeploymentUnitHolder;

public class ResourceRootCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The import lets the source strings below use the short name DeploymentUnit, so it must run
    // before the field and methods are compiled.
    cp.importPackage("org.jboss.as.server.deployment");
    ctClass.addInterface(cp.get(JrDeploymentUnitHolder.class.getName()));
    ctClass.addField(CtField.make("private DeploymentUnit __deploymentUnit;", ctClass));
    ctClass.addMethod(CtMethod.make("public void set(DeploymentUnit deploymentUnit){   __deploymentUnit = deploymentUnit;}", ctClass));
    ctClass.addMethod(CtMethod.make("public DeploymentUnit getDeploymentUnit(){   return __deploymentUnit;}", ctClass));
  }

}
