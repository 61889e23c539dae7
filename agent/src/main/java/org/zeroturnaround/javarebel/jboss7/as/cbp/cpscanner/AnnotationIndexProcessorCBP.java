/*
 * Rewrites the deploy method of the processed class with Javassist so that each resource root
 * carries its deployment unit before it is scanned. On JBoss 7.0.0 it follows every call named add
 * in deploy with a loop that stores the phase context's unit in each ResourceRoot. It then hands
 * deploy to ClassPathPatcherUtil in its 7.0 form. On later versions each indexResourceRoot call
 * first stores the local deploymentUnit in its first argument. The casts to JrDeploymentUnitHolder
 * only hold if ResourceRootCBP has already processed ResourceRoot.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.cpscanner;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.as.JBossUtil;

public class AnnotationIndexProcessorCBP extends JavassistClassBytecodeProcessor {

  private static final String LOG =  LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")"; 

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These package imports let the injected source strings below use short names such as
    // ResourceRoot, Iterator and JrDeploymentUnitHolder.
    JBossUtil.importPluginPackages(cp);
    cp.importPackage("org.jboss.as.server.deployment.module.ResourceRoot");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.util");
    
    // Javassist throws NotFoundException here if the class declares no deploy method, so the whole
    // patch fails rather than half-applying.
    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    
    boolean isJboss700 = JBossUtil.isJboss700(cp);
    if(isJboss700) {
      patchJboss700(cp, deploy);
    } else {
      patchJboss71Pluss(deploy);
    }
     
  }

  private void patchJboss700(ClassPool cp, CtMethod deploy) throws CannotCompileException, Exception {
    deploy.instrument(new ExprEditor() {
      
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if ("add".equals(methodName)){
          // The original add still runs and its result is kept in $_. The loop then walks the
          // receiver collection $0, so roots added by earlier calls get the unit set again.
          m.replace("$_ = $proceed($$);"
              + "Iterator iterator = $0.iterator();"
              + "while (iterator.hasNext()) {"
              + "  ResourceRoot rr = (ResourceRoot) iterator.next();" 
              + "  ((JrDeploymentUnitHolder) rr).setDeploymentUnit(phaseContext.getDeploymentUnit());"
              + "}"
              );
        }
      } 
    });
    
    // Passing true makes the entry code read the unit from deploy's first argument directly, not
    // through a ResourceRoot.
    ClassPathPatcherUtil.patch(cp, deploy, true);
    
  }

  private void patchJboss71Pluss(CtMethod deploy) throws CannotCompileException {
    deploy.instrument(new ExprEditor() {
      
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if ("indexResourceRoot".equals(methodName)){
          // The unit is stored before proceeding because the patched indexResourceRoot reads it
          // from this same ResourceRoot argument on entry.
          m.replace("((JrDeploymentUnitHolder) $1).setDeploymentUnit(deploymentUnit);$_ = $proceed($$);");
        } 
      } 
    });
  }
  
}
