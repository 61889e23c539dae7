/*
 * Instruments a component class so that its post-construct, pre-destroy and interceptor-map
 * getters first ask Jboss7EjbReloader for replacements, keyed by the component's deployment unit
 * and componentName. When the reloader returns null, the getters fall back to their original
 * values. The deployment unit comes from the JrDeploymentUnitHolder support added to the class and
 * is copied from the first constructor argument. Where the class has no getPostConstruct, one is
 * generated and createInterceptors is redirected to it.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.as.JBossUtil;
import org.zeroturnaround.javarebel.jboss7.as.contracts.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss7.as.helpers.ejb.Jboss7EjbReloader;

/**
 * Adds a deployment unit holder to BasicComponent and lets it return
 * interceptors redefined by {@link Jboss7EjbReloader}.
 */
public class BasicComponentCBP extends JavassistClassBytecodeProcessor {

  /**
   * Java source text, not a logger; the logger is looked up at run time each time the text runs.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossUtil.importPluginPackages(cp);
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Must run before the snippets below, which call setDeploymentUnit and getDeploymentUnit and
    // would not compile without them.
    JrDeploymentUnitHolder.IMPLEMENT.process(cp, cl, ctClass);

    // Requires the first constructor's first argument to implement JrDeploymentUnitHolder, as
    // BasicComponentCreateServiceCBP makes its class do; otherwise the cast fails at run time.
    ctClass.getDeclaredConstructors()[0].insertAfter(
        "setDeploymentUnit(((JrDeploymentUnitHolder) $1).getDeploymentUnit());");

    String postConstructBody = 
      "InterceptorFactory newPostConstruct = (InterceptorFactory) " + Jboss7EjbReloader.class.getName() + 
      ".getEjbPostConstructInterceptors(getDeploymentUnit(), componentName);" +
      "if(newPostConstruct != null){" +
      "  if(" + LOG + ".isTraceEnabled())" +
      "    " + LOG + ".trace(\"redefined postConstruct {}  interceptors\", componentName);" +
      "  return newPostConstruct;" +
      "}"; 
    
    // A missing getPostConstruct selects the generated-getter path below; only NotFoundException
    // is caught here.
    boolean wildfly8 = false;
    try {
      ctClass.getDeclaredMethod("getPostConstruct");
    } catch (NotFoundException e) {
      wildfly8 = true;
    }

    if(wildfly8){
      // No getPostConstruct exists: add one and redirect "postConstruct" reads in createInterceptors to it.
      ctClass.addMethod(CtNewMethod.make("public InterceptorFactory getPostConstruct() {" + 
          postConstructBody +
          "  return postConstruct;" +
          "}", ctClass));
      // The getter is added before createInterceptors is edited because the replacement text calls
      // it and must compile. The getter's own read of postConstruct is left untouched, so a null
      // from the reloader returns the field value.
      ctClass.getDeclaredMethod("createInterceptors").instrument(new ExprEditor(){
        public void edit(FieldAccess f) throws CannotCompileException {
          if("postConstruct".equals(f.getFieldName())){
            f.replace("$_ = getPostConstruct();");
          }
        }});
    } else {
      ctClass.getDeclaredMethod("getPostConstruct").insertBefore(postConstructBody);
    }
    
    ctClass.getDeclaredMethod("getPreDestroy").insertBefore(
        "InterceptorFactory newPreDestroy = (InterceptorFactory) " + Jboss7EjbReloader.class.getName() + 
        ".getEjbPreDestroyInterceptors(getDeploymentUnit(), componentName);" +
        "if(newPreDestroy != null){" +
        "  if(" + LOG + ".isTraceEnabled())" +
        LOG + ".trace(\"redefined preDestroy {} interceptors\", componentName);" +
        "  return newPreDestroy;" +
        "}"
    );
    ctClass.getDeclaredMethod("getInterceptorFactoryMap").insertBefore(
        "Map newinterceptorFactoryMap = (Map) " + Jboss7EjbReloader.class.getName() + 
        ".getEjbInterceptorFactoryMap(getDeploymentUnit(), componentName);" +
        "if(newinterceptorFactoryMap != null){" +
        "  if(" + LOG + ".isTraceEnabled())" +
        LOG + ".trace(\"redefined interceptorFactoryMap {}\", componentName);" +
        "  return newinterceptorFactoryMap;" +
        "}"
    );
  }

}
