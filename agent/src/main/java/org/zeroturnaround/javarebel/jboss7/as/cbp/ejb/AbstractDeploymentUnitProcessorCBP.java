/*
 * Rewrites processDeploymentDescriptor of the processed class. Each call to a method named
 * contains inside it then yields false while Jboss7EjbReloader.isReload reports the deployment
 * unit as reloading. Otherwise the original call runs with its original arguments and keeps its
 * result.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.as.JBossUtil;
import org.zeroturnaround.javarebel.jboss7.as.helpers.ejb.Jboss7EjbReloader;

/**
 * Makes "contains" in processDeploymentDescriptor return false
 * while {@link Jboss7EjbReloader} reports that the deployment unit is being reloaded.
 */
public class AbstractDeploymentUnitProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossUtil.importPluginPackages(cp);

    CtMethod processDeploymentDescriptor = ctClass.getDeclaredMethod("processDeploymentDescriptor");
    processDeploymentDescriptor.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Matching is by method name only, so every contains call in that method is wrapped,
        // whatever its receiver or arguments. The replacement text reads deploymentUnit by name,
        // and that name must resolve where the call sits.
        if ("contains".equals(m.getMethodName())) {
          m.replace(
              "if(" + Jboss7EjbReloader.class.getName() + ".isReload(deploymentUnit)){" +
              " $_ = false; " +
              "} else {" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }
    });
  }

}
