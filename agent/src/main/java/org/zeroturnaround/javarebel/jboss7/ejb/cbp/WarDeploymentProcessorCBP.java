/*
 * In processDeployment, each newly constructed WebInjectionContainer is given the current
 * deployment unit through JrDeploymentUnitHolder right after construction. When
 * JBossVersion.isJboss700 reports true, deploy also enables EJB reloading for its deployment unit
 * after it returns.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.util.JBossVersion;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.Jboss7EjbReloader;

public class WarDeploymentProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers");
    CtMethod method = ctClass.getDeclaredMethod("processDeployment");

    method.instrument(new ExprEditor() {
      public void edit(NewExpr mc) throws CannotCompileException {
        // The match is on the exact class name. The new object must implement
        // JrDeploymentUnitHolder or the cast fails, and processDeployment must have a variable
        // named deploymentUnit.
        if ("org.jboss.as.web.deployment.WebInjectionContainer".equals(mc.getClassName())) {
          mc.replace("$_ = $proceed($$);((JrDeploymentUnitHolder) $_).set(deploymentUnit);");
        }
      }
    });
    boolean is700 = JBossVersion.isJboss700(cp);
    if (is700) {
      // $1 is deploy's first parameter. The appended call runs only when deploy returns normally.
      CtMethod deployMethod = ctClass.getDeclaredMethod("deploy");
      deployMethod.insertAfter(
          Jboss7EjbReloader.class.getName()
              + ".enableEjbReloading($1.getDeploymentUnit());");

    }
  }

}
