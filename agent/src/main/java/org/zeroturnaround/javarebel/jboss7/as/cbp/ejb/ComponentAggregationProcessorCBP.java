/*
 * Edits deploy so that, on every call, the phase context and its deployment unit are registered
 * with Jboss7EjbReloader before the original body runs. Constructing an EEApplicationDescription
 * then yields the one already attached to the deployment unit when one is present.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.as.JBossUtil;
import org.zeroturnaround.javarebel.jboss7.as.helpers.ejb.Jboss7EjbReloader;

/**
 * Registers the deployment phase context with {@link Jboss7EjbReloader} and reuses
 * the EEApplicationDescription already attached to the deployment unit.
 */
public class ComponentAggregationProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossUtil.importPluginPackages(cp);
    cp.importPackage("org.jboss.as.ee.component");

    CtMethod deploy = ctClass.getDeclaredMethod("deploy");

    deploy.instrument(new ExprEditor() {
      // Matched by exact class name, so only constructions of EEApplicationDescription are
      // touched. A fresh one must implement JrDeploymentUnitHolder for the cast to succeed, and
      // the replacement text reads deploymentUnit by name.
      public void edit(NewExpr e) throws CannotCompileException {
        if ("org.jboss.as.ee.component.EEApplicationDescription".equals(e.getClassName())) {
          // An EEApplicationDescription already stored as attachment is reused;
          // a newly created one gets the deployment unit set on it.
          e.replace(
              "EEApplicationDescription appDescr = (EEApplicationDescription) deploymentUnit.getAttachment(Attachments.EE_APPLICATION_DESCRIPTION);" +
              "if(appDescr == null){" +
              "  $_ = $proceed($$);" +
              "  ((JrDeploymentUnitHolder) $_).setDeploymentUnit(deploymentUnit);" +
              "} else {" +
              "  $_ = appDescr;" +
              "}"
          );
        }
      }
    });

    // Runs before the original body on every call, so the reloader already holds the phase context
    // when the EEApplicationDescription is obtained.
    deploy.insertBefore(
        Jboss7EjbReloader.class.getName() + ".register($1.getDeploymentUnit(), $1);"
    );
  }
}
