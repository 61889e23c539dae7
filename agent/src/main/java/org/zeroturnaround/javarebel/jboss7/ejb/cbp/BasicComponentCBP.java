/*
 * Gives each BasicComponent a deployment unit copied from its create service when it is
 * constructed. After construction, the component passes itself to Jboss7EjbReloader so views can
 * be pointed at it. Before each instance is constructed, the component takes any post-construct,
 * pre-destroy and interceptor-factory replacements that the reloader holds for its component name.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.Jboss7EjbReloader;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.JrDeploymentUnitHolder;

/**
 * Inject deployment info, detecting which unit is being reloading.
 *
 */
public class BasicComponentCBP extends JavassistClassBytecodeProcessor {
  /**
   * Java source text, not a Logger; it is spliced into the injected code, so the logger is looked
   * up inside the server each time that code evaluates it.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"JBoss7-EJB-BC\")";
  
  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.invocation"); 
    cp.importPackage("org.jboss.as.server.deployment"); 
    cp.importPackage("org.jboss.as.ee.component"); 
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers"); 
    // The added interface, field and set/get pair make the component a JrDeploymentUnitHolder,
    // like the create service.
    ctClass.addInterface(cp.get(JrDeploymentUnitHolder.class.getName()));
    ctClass.addField(CtField.make("private DeploymentUnit __deploymentUnit;", ctClass));
    ctClass.addMethod(CtMethod.make("public void set(DeploymentUnit deploymentUnit){"
      + "   __deploymentUnit = deploymentUnit;"
      + "}", ctClass));
    ctClass.addMethod(CtMethod.make("public DeploymentUnit getDeploymentUnit(){"
      + "   return __deploymentUnit;"
      + "}", ctClass));
    
    // Assumes the first declared constructor takes the create service as its first argument; the
    // cast works only because BasicComponentCreateServiceCBP adds JrDeploymentUnitHolder to that
    // service.
    ctClass.getDeclaredConstructors()[0].insertBefore("__deploymentUnit = ((JrDeploymentUnitHolder) $1).getDeploymentUnit();");
    // A null unit skips the view update, for example when the create service never recorded one.
    // Otherwise the unit, the component class and this new component go to the reloader.
    ctClass.getDeclaredConstructors()[0].insertAfter("if(__deploymentUnit != null){"
      + Jboss7EjbReloader.class.getName() + ".replaceComponentReferencesInViews(__deploymentUnit, this.getComponentClass(), this);"
      + "}");
    
    // The swap runs right after waitForComponentStart returns, so it happens for each constructed
    // instance, after the component has started.
    CtMethod constructComponentInstance = ctClass.getDeclaredMethod("constructComponentInstance");
    constructComponentInstance.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if("waitForComponentStart".equals(m.getMethodName())){
          // Each of the three lookups replaces its field only when the reloader returns non-null.
          // For example, if only the post-construct interceptors were redefined, preDestroy and
          // interceptorFactoryMap keep their current values.
          m.replace(
            "$_ = $proceed($$);"
            + "InterceptorFactory newPostConstruct = (InterceptorFactory) " + Jboss7EjbReloader.class.getName()
              + ".getEjbPostConstructInterceptors(__deploymentUnit, componentName);"
            + "boolean isTraceEnabled = " + LOG+".isTraceEnabled();"
            + "if(newPostConstruct != null){"
            + "  postConstruct = newPostConstruct; "
            + "  if (isTraceEnabled)" + LOG+".trace(\"redefined post construct interceptors for \" + componentName);"
            + "}"
            + "InterceptorFactory newPreDestroy = (InterceptorFactory) " + Jboss7EjbReloader.class.getName()
              + ".getEjbPreDestroyInterceptors(__deploymentUnit, componentName);"
            + "if(newPreDestroy != null){"
            + "  preDestroy = newPreDestroy;"
            + "  if (isTraceEnabled)" + LOG+".trace(\"redefined pre destroy interceptors for \" + componentName);"
            + "}"
            + "Map newinterceptorFactoryMap = " + Jboss7EjbReloader.class.getName()
              +".getEjbInterceptorFactoryMap(__deploymentUnit, componentName);"
            + "if(newinterceptorFactoryMap != null){"
            + "  interceptorFactoryMap = newinterceptorFactoryMap;"
            + "  if (isTraceEnabled)" + LOG+".trace(\"redefined interceptorFactoryMap for \" + componentName);"
            + "}");
        }
      }
    });
  }
}
