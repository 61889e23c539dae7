/*
 * Makes the instrumented class implement JrDeploymentUnitHolder through the shared IMPLEMENT
 * processor. It then edits startContext so that right after each registerDeployment call returns,
 * Jboss7EjbReloader.registerWebContext receives the deployment's servlet context and this object's
 * deployment unit. The original result is kept in $_, so startContext sees the same value as
 * before.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.web;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.as.JBossUtil;
import org.zeroturnaround.javarebel.jboss7.as.contracts.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss7.as.helpers.ejb.Jboss7EjbReloader;

public class UndertowDeploymentServiceCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossUtil.importPluginPackages(cp);
    // This import lets the generated source resolve deployment-unit types by short name.
    cp.importPackage("org.jboss.as.server.deployment");

    // JrDeploymentUnitHolder impl
    JrDeploymentUnitHolder.IMPLEMENT.process(cp, cl, ctClass);

    CtMethod startContext = ctClass.getDeclaredMethod("startContext");

    startContext.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Calls are matched by name only, so every call named registerDeployment inside
        // startContext is wrapped. The inserted code needs a variable named deployment in scope,
        // and getDeploymentUnit must resolve on this class when the replacement compiles.
        if ("registerDeployment".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);"
                  + Jboss7EjbReloader.class.getName()
                  + ".registerWebContext(deployment.getServletContext(), getDeploymentUnit());");
        }
      }
    });
  }

}
