/*
 * Keeps EJB create services usable across reloads. Each service records its deployment unit and
 * registers its component name, lifecycle interceptors and component interceptors with
 * Jboss7EjbReloader, which BasicComponentCBP later queries by the same name. stop is turned into a
 * no-op. start and getValue coordinate on the service's own monitor: while the unit is reloading
 * and no component exists yet, getValue waits until start finishes.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.Jboss7EjbReloader;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.JrDeploymentUnitHolder;

/**
 * Inject deployment info, detecting which unit is being reloading.
 *
 */
public class BasicComponentCreateServiceCBP extends JavassistClassBytecodeProcessor {
  /**
   * Source text evaluated inside the injected code, not a Logger instance.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"JBoss7-EJB\")";
  
  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel"); 
    cp.importPackage("org.jboss.invocation"); 
    cp.importPackage("org.jboss.as.server.deployment"); 
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers"); 
    ctClass.addInterface(cp.get(JrDeploymentUnitHolder.class.getName()));
    ctClass.addField(CtField.make("private DeploymentUnit __deploymentUnit;", ctClass));
    ctClass.addMethod(CtMethod.make("public void set(DeploymentUnit deploymentUnit){"
      + "   __deploymentUnit = deploymentUnit;"
      + "}", ctClass));
    ctClass.addMethod(CtMethod.make("public DeploymentUnit getDeploymentUnit(){"
      + "   return __deploymentUnit;"
      + "}", ctClass));
    
    // Runs after the ComponentConfiguration constructor has set its fields, so componentName and
    // the interceptor fields hold their final values when they are registered.
    ctClass.getDeclaredConstructor(cp.get(new String[]{"org.jboss.as.ee.component.ComponentConfiguration"}))
      .insertAfter("JrDeploymentUnitHolder deploymentUnitHolder = (JrDeploymentUnitHolder) componentConfiguration.getComponentDescription().getModuleDescription();"
        + "DeploymentUnit deploymentUnit = deploymentUnitHolder.getDeploymentUnit();"
        + "set(deploymentUnit);"
        + Jboss7EjbReloader.class.getName() + ".registerComponent(deploymentUnit, "
          + "componentName, postConstruct, preDestroy, componentInterceptors);");

    // components are kept alive across redeployments, so stopping is skipped
    ctClass.getDeclaredMethod("stop").insertBefore("if(" + LOG + ".isTraceEnabled())" + LOG
      + ".trace(\"stopping component {} > {}\", componentName, component);"
      + "return;");
    
    // The start trace is added separately from the notifying block below, so it runs before the
    // original body.
    ctClass.getDeclaredMethod("start").insertBefore("if(" + LOG + ".isTraceEnabled())" + LOG
      + ".trace(\"starting component {} > {}\", componentName, component);");

    // Wakes getValue callers blocked on this same monitor once start has returned or thrown.
    ctClass.getDeclaredMethod("start").insertAfter("synchronized (this) { notifyAll();}", true);
    
    // while reloading, block getValue until start has created the component
    ctClass.getDeclaredMethod("getValue").insertBefore("boolean isTraceEnabled = " + LOG
      + ".isTraceEnabled();"
      + "if (isTraceEnabled)" + LOG
      + ".trace(\"getValue component {} > {}\", componentName, component);"
      + "if(" + Jboss7EjbReloader.class.getName() + ".isReload((org.jboss.as.server.deployment.DeploymentUnit) deploymentUnit.getValue()) && component == null){"
      + "  synchronized (this) {"
      + "    if (isTraceEnabled)" + LOG
      + ".trace(\"waiting getValue component {} > {}\", componentName, component);"
      + "    wait(); "
      + "    if (isTraceEnabled)" + LOG
      + ".trace(\"after waiting getValue component {} > {}\", componentName, component);"
      + "  }"
      + "}");
  }
}
