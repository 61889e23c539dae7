/*
 * Edits processDeployment so that each construction of
 * org.wildfly.extension.undertow.deployment.UndertowDeploymentService keeps its new object and
 * then passes the method's deploymentUnit to it through JrDeploymentUnitHolder.setDeploymentUnit.
 * Other new-expressions are left unchanged.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.web;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.as.JBossUtil;

public class UndertowDeploymentProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossUtil.importPluginPackages(cp);
    
    CtMethod processDeployment = ctClass.getDeclaredMethod("processDeployment");

    processDeployment.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if ("org.wildfly.extension.undertow.deployment.UndertowDeploymentService".equals(e.getClassName())) {
          // $proceed($$) builds the object with the original arguments and stores it in $_.
          // deploymentUnit must be a variable in scope in processDeployment, or the replacement
          // fails to compile.
          e.replace("  $_ = $proceed($$);"
                  + "((JrDeploymentUnitHolder) $_).setDeploymentUnit(deploymentUnit);");
        }
      }
    });
  }

}
