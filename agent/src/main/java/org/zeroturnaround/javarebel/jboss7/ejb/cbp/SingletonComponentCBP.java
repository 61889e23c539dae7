/*
 * Routes getComponentInstance through a singleton cache kept by Jboss7EjbReloader, keyed by
 * deployment unit and component name. Before the original body runs, a cached instance is returned
 * if one exists. Otherwise the singletonComponentInstance field is cleared so the body no longer
 * sees a previously stored instance. Whatever createInstance then returns is registered with the
 * reloader. The deployment unit comes from casting this to JrDeploymentUnitHolder, so the class
 * must already implement that interface.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.Jboss7EjbReloader;

public class SingletonComponentCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws Exception
  {
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.ejb3.component.singleton");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers");
    CtMethod method = ctClass.getDeclaredMethod("getComponentInstance");
    method.instrument(new ExprEditor() {
      public void edit(MethodCall mc) throws CannotCompileException {
        // $proceed($$) creates the instance first, so the object registered is the same one the
        // createInstance call returns.
        if ("createInstance".equals(mc.getMethodName())) {
          mc.replace(new StringBuilder()
            .append("$_ = $proceed($$);")
            .append("DeploymentUnit __deploymentUnit  = ((JrDeploymentUnitHolder) this).getDeploymentUnit();")
            .append(Jboss7EjbReloader.class.getName()).append(".regiterSingletonEjb(__deploymentUnit, getComponentName(), $_);")
            .toString());
        }
      }
    });

    // This prologue is added after instrument has run, so its own code is not scanned for
    // createInstance calls.
    method.insertBefore(
      new StringBuilder()
        .append("DeploymentUnit __deploymentUnit  = ((JrDeploymentUnitHolder) this).getDeploymentUnit();")
        .append("SingletonComponentInstance sComp = (SingletonComponentInstance) ")
        .append(Jboss7EjbReloader.class.getName()).append(".getSingleton(__deploymentUnit, getComponentName());")
        .append("if(sComp != null){")
        .append("  return sComp;")
        .append("}")
        .append("singletonComponentInstance = null;")
        .toString());
  }
}
