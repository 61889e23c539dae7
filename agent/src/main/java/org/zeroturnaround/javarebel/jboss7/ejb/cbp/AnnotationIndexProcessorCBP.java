/*
 * Rewrites the annotation index processor's deploy method so that every ResourceRoot it indexes is
 * tagged with the DeploymentUnit being deployed, through the JrDeploymentUnitHolder interface
 * added to ResourceRoot elsewhere. The version check picks one of two rewrites: on 7.0.0 the roots
 * are tagged after each add call, and on later versions just before each indexResourceRoot call.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.util.ClassPathPatcherUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.util.JBossVersion;

/**
 * Attaches the deployment unit to each resource root that gets indexed.
 *
 */
public class AnnotationIndexProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as ResourceRoot,
    // JrDeploymentUnitHolder and Iterator.
    cp.importPackage("org.jboss.as.server.deployment.module.ResourceRoot");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers");
    cp.importPackage("java.util");
    final CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    boolean isJboss700 = JBossVersion.isJboss700(cp);
    if(isJboss700){
      patchJboss700(cp, deploy);
    }else{
      patchJboss71Pluss(deploy);
    }
  }

  /**
   * After every call named add inside deploy, walks the collection that received the call ($0) and
   * sets the current deployment unit on each element, using deploy's phaseContext local. The add
   * result is kept in $_. If a collection holds three roots after the add, all three are tagged
   * again.
   */
  private void patchJboss700(final ClassPool cp, final CtMethod deploy) throws CannotCompileException, Exception {
    deploy.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if("add".equals(m.getMethodName())){
            m.replace(
              "$_ = $proceed($$);"
                + "Iterator iterator = $0.iterator();"
                + "while (iterator.hasNext()) {" 
                + "  ResourceRoot rr = (ResourceRoot) iterator.next();" 
                + "  ((JrDeploymentUnitHolder) rr).set(phaseContext.getDeploymentUnit());" +
                "}"
            );
          }
        }
      });
      // ClassPathPatcherUtil.patch is applied to deploy on this version only.
      ClassPathPatcherUtil.patch(cp, deploy, true);
  }

  /**
   * Before each indexResourceRoot call, sets deploy's deploymentUnit local on the call's first
   * argument, then runs the original call and keeps its result.
   */
  private void patchJboss71Pluss(final CtMethod deploy) throws CannotCompileException {
    deploy.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if("indexResourceRoot".equals(m.getMethodName())){
          m.replace(
            "((JrDeploymentUnitHolder) $1).set(deploymentUnit);"
            + "$_ = $proceed($$);"
          );
        }
      }
    });
  }

}
