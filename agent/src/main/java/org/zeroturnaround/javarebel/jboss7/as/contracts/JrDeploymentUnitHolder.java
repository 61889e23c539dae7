/*
 * Lets a class patched at load time carry one DeploymentUnit. IMPLEMENT is a Javassist processor:
 * it makes the class being processed implement this interface and adds a private field that starts
 * as null. It then generates setDeploymentUnit and getDeploymentUnit bodies that write and read
 * that field, so the getter returns null until the setter has run.
 */
package org.zeroturnaround.javarebel.jboss7.as.contracts;

import org.jboss.as.server.deployment.DeploymentUnit;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public interface JrDeploymentUnitHolder {
    JavassistClassBytecodeProcessor IMPLEMENT =new JavassistClassBytecodeProcessor() {
        public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
            // These package imports let the generated source below name DeploymentUnit without its
            // package.
            cp.importPackage("org.jboss.as.server.deployment");
            cp.importPackage("org.zeroturnaround.javarebel");
            cp.importPackage("org.zeroturnaround.javarebel.integration.util");
            
            String logger = LoggerFactory.class.getName()+".getLogger(\""+"JBoss7-EJB"+"\")";
            ctClass.addInterface(cp.get(JrDeploymentUnitHolder.class.getName()));
            // The field is declared in compiled source text, so its type resolves through the
            // imports added above.
            ctClass.addField(CtField.make("private DeploymentUnit __deploymentUnit = null;",ctClass));

            ctClass.addMethod(CtMethod.make("public void setDeploymentUnit(DeploymentUnit deploymentUnit){  __deploymentUnit = deploymentUnit;}",ctClass));
            ctClass.addMethod(CtMethod.make("public DeploymentUnit getDeploymentUnit(){   return (DeploymentUnit)__deploymentUnit;}",ctClass));

        }
    };

    void setDeploymentUnit(DeploymentUnit t);
    DeploymentUnit getDeploymentUnit();
}
