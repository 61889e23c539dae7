/*
 * Instruments a deployment processor class so Jboss7EjbReloader can drive it. The class gains the
 * JrDeploymentUnitProcessorUtil interface with an invokeDeploy bridge, and each new instance
 * registers itself once its first constructor finishes. Inside deploy, errors from deployComponent
 * calls are logged at debug instead of thrown. Inside deployComponent, each addService call is
 * preceded by removing, from the same receiver, the dependency named by its first argument.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.Jboss7EjbReloader;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.JrDeploymentUnitProcessorUtil;

public class ComponentInstallProcessorCBP extends JavassistClassBytecodeProcessor {

  /**
   * This is a Javassist source fragment, not a logger: it is spliced into generated code, so the
   * lookup runs inside the instrumented class.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"JBoss7-EJB\")";

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // These imports let the generated source below name these packages' types without full
    // qualification, such as JrDeploymentUnitProcessorUtil in the register cast.
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers");

    ctClass.addInterface(cp.get(JrDeploymentUnitProcessorUtil.class.getName()));

    // invokeDeploy casts its untyped arguments to the server's deployment types and calls deploy,
    // so helper code can call deploy without compiling against those types.
    ctClass.addMethod(CtMethod.make(" public void invokeDeploy(Object deploymentUnitProcessor, Object phaseContext) throws java.lang.Exception {" +
      "  ((org.jboss.as.server.deployment.DeploymentUnitProcessor) deploymentUnitProcessor).deploy((org.jboss.as.server.deployment.DeploymentPhaseContext) phaseContext);" +
    "}", ctClass));

    // Only the first constructor returned is patched, and insertAfter runs register once that
    // constructor completes normally.
    ctClass.getConstructors()[0].insertAfter(Jboss7EjbReloader.class.getName() + ".register((JrDeploymentUnitProcessorUtil) this);");

    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.instrument(new ExprEditor(){
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if("deployComponent".equals(m.getMethodName())){
          // $_ takes deployComponent's result; an exception is logged at debug and deploy carries
          // on with its remaining work instead of failing.
          m.replace("try{" +
              "  $_ = $proceed($$);" +
              "}" +
              " catch (java.lang.Exception e) {"+
              LOG + ".debug(\"can't install component\", e);" +
              "}");
        }
      }});

    CtMethod deployComponent = ctClass.getDeclaredMethod("deployComponent");
    deployComponent.instrument(new ExprEditor(){
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if("addService".equals(m.getMethodName())){
          // componentName must be visible at the addService call site or compilation fails; the
          // trace message is built only when trace logging is enabled.
          m.replace("$0.removeDependency($1);" +
              "if("+ LOG + ".isTraceEnabled())" +
              "" + LOG + ".trace(\"deployComponent {} \", componentName);" +
              "$_ = $proceed($$);");
        }
      }});
  }

}
