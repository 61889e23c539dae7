/*
 * Rewrites a JBoss web injection container class at load time so that it can hold a deployment
 * unit and call the EJB reloader before it creates instances. process makes the class implement
 * JrDeploymentUnitHolder and adds a private field with a setter and a getter. It then inserts a
 * call to Jboss7EjbReloader.reload at the start of three newInstance overloads. Until set has been
 * called, that inserted call passes null.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.Jboss7EjbReloader;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.JrDeploymentUnitHolder;

public class WebInjectionContainerCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers");
    ctClass.addInterface(cp.get(JrDeploymentUnitHolder.class.getName()));
    ctClass.addField(CtField.make("private DeploymentUnit __deploymentUnit;", ctClass));
    ctClass.addMethod(CtMethod.make("public void set(DeploymentUnit deploymentUnit){" +
                                    "   __deploymentUnit = deploymentUnit;" +
                                    "}", ctClass));
    ctClass.addMethod(CtMethod.make("public DeploymentUnit getDeploymentUnit(){" +
                                    "   return __deploymentUnit;" +
                                    "}", ctClass));

    // The overloads are found by exact parameter types: Class, Object, and String with
    // ClassLoader. If any of them is missing, getDeclaredMethod throws, and process fails after
    // the field and accessors have already been added.
    CtMethod newInstanceByClass = ctClass.getDeclaredMethod("newInstance", new CtClass[]{cp.get(Class.class.getName())});
    CtMethod newInstanceByObject = ctClass.getDeclaredMethod("newInstance", new CtClass[]{cp.get(Object.class.getName())});
    CtMethod newInstanceByName = ctClass.getDeclaredMethod("newInstance", new CtClass[]{cp.get(String.class.getName()),
                                                                                        cp.get(ClassLoader.class.getName())});
    patch(newInstanceByClass);
    patch(newInstanceByObject);
    patch(newInstanceByName);
  }

  private static void patch(CtMethod method) throws CannotCompileException {
    // insertBefore puts the reload call ahead of each method's own body. The field is cast to
    // JrDeploymentUnit, so a non-null unit stored by set must be of that type at runtime.
    method.insertBefore(Jboss7EjbReloader.class.getName() + ".reload(" + " (JrDeploymentUnit) __deploymentUnit);");
  }
}
