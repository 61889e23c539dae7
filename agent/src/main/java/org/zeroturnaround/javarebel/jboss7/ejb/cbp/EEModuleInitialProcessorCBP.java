/*
 * Patches deploy so that each EEModuleDescription it constructs is given the deployment unit at
 * once and registered with Jboss7EjbReloader as a state cleaner for that unit.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.Jboss7EjbReloader;

public class EEModuleInitialProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers");
    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.instrument(new ExprEditor(){
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // The casts rely on EEModuleDescriptionCBP having added JrDeploymentUnitHolder and
        // JrStateCleaner; deploymentUnit must be visible at the construction site or compilation
        // fails.
        if("org.jboss.as.ee.component.EEModuleDescription".equals(e.getClassName())){
          // $proceed runs the original constructor first, so $_ holds the new object before set
          // and registration use it.
          e.replace("$_ = $proceed($$);" +
              "((JrDeploymentUnitHolder) $_).set(deploymentUnit);" +
          Jboss7EjbReloader.class.getName() + ".registerEeModuleDescription(deploymentUnit, (JrStateCleaner) $_);");
        }
    }});
  }

}
