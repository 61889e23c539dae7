/*
 * Hooks web deployment so Jboss7EjbReloader learns each web context. In processDeployment, right
 * after each processManagement call returns, registerWebContext receives webContext's servlet
 * context and the deploymentUnit. Only when JBossUtil.isJboss700 returns true for this pool does
 * deploy also get a trailing call that enables EJB reloading for the deployment unit of its first
 * argument.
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
import org.zeroturnaround.javarebel.jboss7.as.helpers.ejb.Jboss7EjbReloader;

public class WarDeploymentProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossUtil.importPluginPackages(cp);
    
    CtMethod processDeployment = ctClass.getDeclaredMethod("processDeployment");

    processDeployment.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Calls are matched by name only. The inserted code needs variables named webContext and
        // deploymentUnit in scope in processDeployment.
        if ("processManagement".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);"
                  + Jboss7EjbReloader.class.getName()
                  + ".registerWebContext(webContext.getServletContext(), deploymentUnit);");
        }
      }
    });

    boolean isJboss700 = JBossUtil.isJboss700(cp);
    if (isJboss700) {
      CtMethod deploy = ctClass.getDeclaredMethod("deploy");
      // $1 is the first parameter of deploy. insertAfter places the call only on the normal-return
      // path, so a deploy that throws does not enable reloading.
      deploy.insertAfter(Jboss7EjbReloader.class.getName()
              + ".enableEjbReloading($1.getDeploymentUnit());");
    }
  }

}
