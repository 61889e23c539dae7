/*
 * Makes component create services share started components per component class. A static,
 * synchronized WeakHashMap keyed by componentClass holds the component recorded after start. A
 * later service for the same class takes that component in its constructor, and its start then
 * returns at once. Example: the first service for class X starts and records its component; a
 * second service for X reuses it and starts nothing.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.as.JBossUtil;
import org.zeroturnaround.javarebel.jboss7.as.contracts.JrDeploymentUnitHolder;

/**
 * Records started components per component class and reuses a recorded component
 * instead of starting a new one.
 */
public class BasicComponentCreateServiceCBP extends JavassistClassBytecodeProcessor {

  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "-BasicComponentCreateServiceCBP\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossUtil.importPluginPackages(cp);
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.ee.component");

    JrDeploymentUnitHolder.IMPLEMENT.process(cp, cl, ctClass);

    // Static, so one map serves every instance of the class; the weak keys let an entry go once
    // its component class is otherwise unreachable.
    ctClass.addField(CtField.make("private static Map __components = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    // Only the constructor taking a ComponentConfiguration is edited; its module description must
    // implement JrDeploymentUnitHolder, or the cast fails at run time.
    ctClass.getDeclaredConstructor(cp.get(new String[]{"org.jboss.as.ee.component.ComponentConfiguration"})).insertAfter(
        "JrDeploymentUnitHolder deploymentUnitHolder = (JrDeploymentUnitHolder) componentConfiguration.getComponentDescription().getModuleDescription();" +
        "DeploymentUnit deploymentUnit = deploymentUnitHolder.getDeploymentUnit();" +
        "setDeploymentUnit(deploymentUnit);" +
        "BasicComponent comp = (BasicComponent) __components.get(componentClass);" +
        "if(comp != null){" +
        "  if(" + LOG + ".isTraceEnabled())" +
        "    " + LOG + ".trace(\"BasicComponent replace {} > {} >  {}\", new Object[]{componentClass, org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(comp), this});" +
        "  this.component = comp;" +
        "  return;" +
        "}"
    );

    CtMethod start = ctClass.getDeclaredMethod("start");          
    // Runs first, so a service that took a reused component skips the original start entirely.
    start.insertBefore(
        "if(component != null){" +
        "  return;" +
        "}");
    start.insertAfter(
        "if(" + LOG + ".isTraceEnabled())" +
        LOG + ".trace(\"BasicComponent record {} > {} >  {}\", new Object[]{componentClass, org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(component), this});" +
        "__components.put(componentClass, component);");
  }
}
