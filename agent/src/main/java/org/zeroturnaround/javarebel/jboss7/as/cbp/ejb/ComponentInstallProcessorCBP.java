/*
 * Turns the processed class into a JrDeploymentUnitProcessorUtil and feeds component data to
 * Jboss7EjbReloader. Each constructed instance registers itself as that util; the util can run any
 * DeploymentUnitProcessor's deploy and collect the modules of a deployment. Before each
 * deployComponent, the component's name, class, chained post-construct and pre-destroy
 * interceptors and a per-method interceptor map are registered under the deployment unit. Each
 * addService call in deployComponent is also traced.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.as.JBossUtil;
import org.zeroturnaround.javarebel.jboss7.as.contracts.JrDeploymentUnitProcessorUtil;
import org.zeroturnaround.javarebel.jboss7.as.helpers.ejb.Jboss7EjbReloader;

/**
 * Implements {@link JrDeploymentUnitProcessorUtil} and registers the processor with {@link Jboss7EjbReloader}.
 * Collects interceptors for component methods and registers them before every deployComponent.
 * Traces every addService call in deployComponent.
 */
public class ComponentInstallProcessorCBP extends JavassistClassBytecodeProcessor {

  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The snippets below use short type names, such as IdentityHashMap and Method, that compile
    // only through these imports.
    JBossUtil.importPluginPackages(cp);
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.modules");
    cp.importPackage("org.jboss.invocation");
    
    // Implement JrDeploymentUnitProcessorUtil

    ctClass.addInterface(cp.get(JrDeploymentUnitProcessorUtil.class.getName()));
    // Takes Object parameters and casts them, so callers need no server types. Wrong argument
    // types fail with ClassCastException, and exceptions thrown by deploy propagate.
    ctClass.addMethod(CtMethod.make(" public void invokeDeploy(Object deploymentUnitProcessor, Object phaseContext) throws java.lang.Exception {" +
                                    "  ((org.jboss.as.server.deployment.DeploymentUnitProcessor) deploymentUnitProcessor).deploy((org.jboss.as.server.deployment.DeploymentPhaseContext) phaseContext);" +
                                    "}", ctClass));
    // Collects, in a HashSet, the MODULE attachment of the top-level deployment unit and of each
    // of its subdeployments that has one. If the top-level unit has no module, the set stays empty
    // even when subdeployments have modules. Example: a top unit with a module and two
    // subdeployments, one lacking a module, gives a set of two.
    ctClass.addMethod(CtMethod.make(
     "      public Set getAllDeploymentModules(Object deploymentUnitObject) {" +
     "      DeploymentUnit deploymentUnit = (DeploymentUnit) deploymentUnitObject;" +
     "        Set deploymentModules = new HashSet();" +
     "        final DeploymentUnit topDeploymentUnit = DeploymentUtils.getTopDeploymentUnit(deploymentUnit);" +
     "        final Module toplevelModule = topDeploymentUnit.getAttachment(org.jboss.as.server.deployment.Attachments.MODULE);" +
     "        if (toplevelModule != null) {" +
     "            deploymentModules.add(toplevelModule);" +
     "            final List subDeployments = topDeploymentUnit.getAttachmentList(org.jboss.as.server.deployment.Attachments.SUB_DEPLOYMENTS);" +
     "            Iterator it = subDeployments.iterator();" +
     "            while (it.hasNext()) {" +
     "                DeploymentUnit subDeploymentUnit = (DeploymentUnit) it.next();" +
     "                final Module subDeploymentModule = subDeploymentUnit.getAttachment(org.jboss.as.server.deployment.Attachments.MODULE);" +
     "                if (subDeploymentModule != null) {" +
     "                    deploymentModules.add(subDeploymentModule);" +
     "                }" +
     "            }" +
     "        }" +
     "        return deploymentModules;" +
     "    }"
    , ctClass));
    // Each instance built through the first constructor in the returned array registers itself
    // once that constructor completes.
    ctClass.getConstructors()[0].insertAfter(Jboss7EjbReloader.class.getName() + ".register((JrDeploymentUnitProcessorUtil) this);");

    CtMethod deployComponent = ctClass.getDeclaredMethod("deployComponent");
    // Runs before the original body on every call. The map is keyed by identity, so lookups must
    // use the same Method objects returned by getDefinedComponentMethods; each value chains that
    // method's interceptor factories into one.
    deployComponent.insertBefore(
        "IdentityHashMap componentInterceptors = new IdentityHashMap();" + 
        "Iterator it = $2.getDefinedComponentMethods().iterator();" +
            "while (it.hasNext()) {" +
            "  Method method = (Method) it.next();" +
            "  componentInterceptors.put(method, Interceptors.getChainedInterceptorFactory($2.getComponentInterceptors(method)));" +
            "}" +
        Jboss7EjbReloader.class.getName() + ".registerComponent($1.getDeploymentUnit()," +
        "                                                       $2.getComponentName()," +
        "                                                       $2.getComponentClass()," +
        "                                                       Interceptors.getChainedInterceptorFactory($2.getPostConstructInterceptors())," +
        "                                                       Interceptors.getChainedInterceptorFactory($2.getPreDestroyInterceptors())," +
        "                                                       componentInterceptors);");
    // Every addService call is matched by name. The original call still runs with its arguments
    // and keeps its result, and the first argument is traced when tracing is enabled.
    deployComponent.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("addService".equals(m.getMethodName())) {
          m.replace(
              "if(" + LOG + ".isTraceEnabled())" +
              LOG + ".trace(\"deployComponent {} \", $1);" +
              "$_ = $proceed($$);");
        }
      }
    });
  }
}
