/*
 * Appends a call to the end of the first declared constructor that registers the new view with
 * Jboss7EjbReloader. The call passes the view's component, cast to JrDeploymentUnitHolder, and its
 * component class.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.Jboss7EjbReloader;

public class ViewCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws Exception
  {
    cp.importPackage("org.jboss.as.ejb3.component.stateful");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers");
    // Views built through any other constructor are not registered. The call runs after the
    // constructor body, so it sees the fields that body has set.
    CtConstructor ctor = ctClass.getDeclaredConstructors()[0];
    ctor.insertAfter(Jboss7EjbReloader.class.getName() + ".registerView((JrDeploymentUnitHolder) component, component.getComponentClass(), this);");
  }
}
