/*
 * Makes each instance of the instrumented class a ClassEventListener and a JrServletReinjector.
 * After construction, if its instance is a BasicComponentInstance, the object subscribes itself,
 * through WeakUtil.weakCEL, to reload events for the component class hierarchy, and registers with
 * Jboss7EjbReloader under the component's deployment unit. A class event only sets __isChanged.
 * reinject() does nothing unless that flag is set; when it is set, it clears the flag and calls
 * reinject on the component instance. This processor adds reinject to BasicComponentInstance as an
 * empty method.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.web;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.as.JBossUtil;
import org.zeroturnaround.javarebel.jboss7.as.contracts.JrServletReinjector;
import org.zeroturnaround.javarebel.jboss7.as.helpers.ejb.Jboss7EjbReloader;

public class ComponentRegistry$ComponentManagedReferenceCBP extends JavassistClassBytecodeProcessor {

  /**
   * This is source text for a logger lookup, spliced into the generated reinject body.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossUtil.importPluginPackages(cp);
    cp.importPackage("org.apache.tomcat");
    cp.importPackage("org.apache.catalina.Context");
    cp.importPackage("org.jboss.as.web.deployment");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(JrServletReinjector.class.getName()));

    // onClassEvent writes this flag and reinject reads it, so volatile makes a write on one thread
    // visible to a later reinject on another thread.
    ctClass.addField(CtField.make("private volatile boolean __isChanged = false;", ctClass));

    // The code goes after the body because it reads the instance field that the constructor sets.
    // The cast to JrDeploymentUnitHolder throws ClassCastException here if the component does not
    // implement that interface.
    CtConstructor constructor = ctClass.getDeclaredConstructors()[0];
    constructor.insertAfter(
        "if(instance instanceof BasicComponentInstance){"
            + "  BasicComponentInstance bci = (BasicComponentInstance) instance;"
            + "  ReloaderFactory.getInstance().addHierarchyReloadListener(bci.getComponent().getComponentClass(), WeakUtil.weakCEL(this));"
            + "  DeploymentUnit du = ((JrDeploymentUnitHolder) bci.getComponent()).getDeploymentUnit();"
            + Jboss7EjbReloader.class.getName() + ".registerServletInstance(du, this);"
            + "}"
        );

    // priority() returns the default ClassEventListener priority, so no ordering is requested
    // relative to other listeners.
    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {"
            + "  return ClassEventListener.PRIORITY_DEFAULT;"
            + "}",
        ctClass
        ));
    // onClassEvent ignores eventType and clazz, so any event in the subscribed hierarchy marks
    // this reference for reinjection.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {"
            + "  __isChanged = true;"
            + "}",
        ctClass
        ));

    // The no-op reinject() on BasicComponentInstance must exist before the reinject below is
    // compiled, since that one calls bci.reinject(). The flag is cleared before bci.reinject() runs
    // and set again if it throws, so a throwing call leaves it set for the next attempt.
    CtClass basicComponentInstanceClass = cp.get("org.jboss.as.ee.component.BasicComponentInstance");
    basicComponentInstanceClass.addMethod(CtNewMethod.make(
        "public void reinject(){}",
        basicComponentInstanceClass
        ));

    // reinject method
    ctClass.addMethod(CtNewMethod.make(
        "public void reinject() {"
            + "  if(!__isChanged){"
            + "    return;"
            + "  }"
            + "  BasicComponentInstance bci = (BasicComponentInstance) instance;"
            + LOG + ".debug(\"reinjecting components to {}\", bci.getComponent());"
            + "  __isChanged = false;"
            + "  try {"
            + "    bci.reinject();"
            + "  } catch (Throwable t) {"
            + "    __isChanged = true;"
            + "    throw t;"
            + "  }"
            + "}",
        ctClass
        ));
  }
}
