/*
 * Replaces the cleanup processors' deploy body, so their original cleanup never runs. On versions
 * other than 7.0.0 the new body passes the phase context's deployment unit ($1) to
 * Jboss7EjbReloader.enableEjbReloading. On 7.0.0 the body is left empty.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.util.JBossVersion;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.Jboss7EjbReloader;

/**
 * Replaces the cleanup processor's deploy step; on versions other than 7.0.0
 * it enables EJB reloading for the deployment unit instead.
 *
 */
public class CleanupDeploymentUnitProcessorCBP extends JavassistClassBytecodeProcessor {
  
  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    boolean isJboss71 = !JBossVersion.isJboss700(cp);
    deploy.setBody("{"+
        (isJboss71 ? Jboss7EjbReloader.class.getName() + ".enableEjbReloading($1.getDeploymentUnit());" : "") 
      + "}");
  }
  
}
