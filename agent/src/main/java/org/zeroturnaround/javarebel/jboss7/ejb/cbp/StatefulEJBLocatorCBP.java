/*
 * Makes the locator implement JrStatefulEjbLocator by adding a private __componentClass field with
 * a setter and a getter. StatefulRemoteViewInstanceFactoryCBP fills the field just before each
 * proxy is created.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.JrStatefulEjbLocator;

public class StatefulEJBLocatorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers");
    cp.importPackage("java.lang.reflect");
    ctClass.addInterface(cp.get(JrStatefulEjbLocator.class.getName()));
    // The field starts as null and stays null until setComponentClass is called.
    ctClass.addField(CtField.make("private Class __componentClass;", ctClass));
    ctClass.addMethod(CtMethod.make("public void setComponentClass(Class componentClass){   __componentClass = componentClass;}", ctClass));
    ctClass.addMethod(CtMethod.make("public Class getComponentClass(){   return __componentClass;}", ctClass));
  }
}
