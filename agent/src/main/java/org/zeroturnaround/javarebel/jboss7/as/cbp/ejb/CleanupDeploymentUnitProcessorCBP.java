package org.zeroturnaround.javarebel.jboss7.as.cbp.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.as.JBossUtil;
import org.zeroturnaround.javarebel.jboss7.as.helpers.ejb.Jboss7EjbReloader;

/**
 * Causes ejb reloading to be enabled after normal deployment.
 */
public class CleanupDeploymentUnitProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    
    // The whole deploy body is replaced, so the original cleanup never runs. On 7.0.0 deploy
    // becomes empty; otherwise it only enables reloading for the phase context's deployment unit.
    boolean isJboss71 = !JBossUtil.isJboss700(cp);
    
    // Replaces the cleanup; on versions other than 7.0.0 ejb reloading is enabled for the deployment unit
    deploy.setBody("{" + 
        (isJboss71 ? Jboss7EjbReloader.class.getName() + ".enableEjbReloading($1.getDeploymentUnit());" : "")
      + "}");
  }
}
