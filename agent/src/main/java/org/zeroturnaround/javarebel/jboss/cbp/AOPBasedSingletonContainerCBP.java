/*
 * Patches the AOP-based singleton container class so that it implements a reinitialize interface
 * and gains a generated jrReinitialize() method that re-runs injection into the singleton bean
 * instance. Before building that method, it probes the class pool for the switchboard
 * JndiEnvironmentProcessor class. When that class is present, it adds a field to EJBContainer and
 * prepends steps that redeploy EJB metadata, rebuild ENC bindings and reset injectors. Helper
 * class names are taken from classes loaded once into static fields and spliced into the generated
 * Java source.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * It generates jrReinitialize() method for org.jboss.ejb3.singleton.aop.impl.AOPBasedSingletonContainer class.
 */
public class AOPBasedSingletonContainerCBP extends JavassistClassBytecodeProcessor {
  /**
   * These fields are filled on first use by classForName. Only their getName() is used, to name
   * the types inside generated code.
   */
  static Class jrReinitializeClass;
  static Class jrSingletonContainerDeployerClass;

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The imported packages let the generated source below use short names such as BeanContext,
    // JBossMetaData, Map and HashMap.
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.ejb3.singleton.spi");
    cp.importPackage("org.jboss.ejb3");
    cp.importPackage("org.jboss.metadata.ejb.jboss");
    cp.importPackage("org.jboss.metadata.javaee.spec");

    // The interface is loaded through Class.forName in this class's loader, and its name is then
    // resolved through the pool, so it must be findable in both places.
    ctClass.addInterface(cp.get(
            (jrReinitializeClass == null ?
                    (jrReinitializeClass = classForName("org.zeroturnaround.javarebel.jboss.JrReinitialize")) :
                    (jrReinitializeClass)
            ).getName()
    ));

    boolean isJboss6 = false;
    // A NotFoundException from the probe simply leaves isJboss6 false, and only the common tail of
    // the method is generated.
    try {
      cp.get("org.jboss.switchboard.mc.JndiEnvironmentProcessor");
      isJboss6 = true;
    } catch (NotFoundException e) {
      //not found
    }

    if (isJboss6) {
      // The field goes onto EJBContainer, not onto ctClass. It must exist before CtNewMethod.make
      // compiles the body, because the body reads __jndiEnvironmentProcessor.
      CtClass ejbcont = cp.get("org.jboss.ejb3.EJBContainer");
      ejbcont.addField(CtField.make("public org.jboss.switchboard.mc.JndiEnvironmentProcessor __jndiEnvironmentProcessor;", ejbcont));
    }

    String methodBody = "public void jrReinitialize() {";

    if (isJboss6) {
      // Order matters here. Annotated EJB references in the parent unit's metadata are cleared
      // before the annotation and merged-metadata deployers run again. The rebuilt references are
      // then copied into the bean's environment group and turned into resources. Next the
      // switchboard is reinitialized, given those bindings and started, and finally injectors are
      // set up. Each null check skips its later steps rather than failing.
      methodBody += ""
              + "  org.jboss.deployers.structure.spi.DeploymentUnit parentUnit = deploymentUnit.getParent();"
              + "  JBossMetaData origMetaData = (JBossMetaData)parentUnit.getAttachment(JBossMetaData.class);"
              + "  if (origMetaData != null) {"
              + "    JBossEnterpriseBeanMetaData ebmd = origMetaData.getEnterpriseBean(getEjbName());"
              + "    if (ebmd != null) {"
              + "      AnnotatedEJBReferencesMetaData amd = ebmd.getAnnotatedEjbReferences();"
              + "      if (amd != null) {"
              + "        amd.clear();"
              + "      }"
              + "    }"
              + "  }"
              + "  org.jboss.deployment.OptAnnotationMetaDataDeployer d1 = new org.jboss.deployment.OptAnnotationMetaDataDeployer();"
              + "  d1.deploy(parentUnit);"
              + "  org.jboss.ejb.deployers.MergedJBossMetaDataDeployer d2 = new org.jboss.ejb.deployers.MergedJBossMetaDataDeployer();"
              + "  d2.deploy(parentUnit);"
              + "  JBossMetaData currentMetaData = (JBossMetaData)parentUnit.getAttachment(JBossMetaData.class);"
              + "  if (currentMetaData != null && getXml() != null && getXml().getJndiEnvironmentRefsGroup() != null) {"
              + "    JBossEnterpriseBeanMetaData ebmd = currentMetaData.getEnterpriseBean(getEjbName());"
              + "    if (ebmd != null && ebmd.getAnnotatedEjbReferences() != null) {"
              + "      ((JBossEnvironmentRefsGroupMetaData)getXml().getJndiEnvironmentRefsGroup()).setAnnotatedEjbReferences(ebmd.getAnnotatedEjbReferences());"
              + "      org.jboss.switchboard.spi.JndiEnvironment jndiEnv = new org.jboss.switchboard.jbmeta.javaee.environment.JndiEnvironmentMetadata(ebmd);"
              + "      Map resources = new HashMap();"
              + "      resources.putAll(__jndiEnvironmentProcessor.process(this.deploymentUnit, jndiEnv));"
              + "      org.jboss.switchboard.mc.SwitchBoardImpl sb = (org.jboss.switchboard.mc.SwitchBoardImpl)this.deploymentUnit.getAttachment(org.jboss.switchboard.spi.Barrier.class);"
              + "      ((" + (jrReinitializeClass == null ? (jrReinitializeClass = classForName("org.zeroturnaround.javarebel.jboss.JrReinitialize")) : (jrReinitializeClass)).getName() +")sb).jrReinitialize();"
              + "      sb.addENCBinding(resources);"
              + "      sb.start();"
              + "    }"
              + "  }"
              + "  org.jboss.ejb3.singleton.deployer.SingletonContainerDeployer d3 = new org.jboss.ejb3.singleton.deployer.SingletonContainerDeployer();"
              // update injectors
              + "  ((" + (jrSingletonContainerDeployerClass == null ? (jrSingletonContainerDeployerClass = classForName("org.zeroturnaround.javarebel.jboss.JrSingletonContainerDeployer")) : (jrSingletonContainerDeployerClass)).getName() + ")d3).jrSetupInjectors(this, this.deploymentUnit);"
      ;
    }

    // This tail is generated in every case. The ENC is pushed first and the bean context second,
    // and they are popped in reverse order inside finally, so both stacks are restored even if
    // injectBeanContext throws.
    methodBody += ""
            + "  BeanContext beanContext = (BeanContext)((SingletonEJBInstanceManager)getBeanInstanceManager()).get();"
            + "  pushEnc();"
            + "  pushContext(beanContext);"
            + "  try {"
            + "    injectBeanContext(beanContext);"
            + "  } finally {"
            + "    popContext();"
            + "    popEnc();"
            + "  }"
            + "}"
    ;

    // Javassist compiles the assembled source against the pool here. Any name that does not
    // resolve raises an exception out of process, and then no method is added.
    ctClass.addMethod(CtNewMethod.make(methodBody, ctClass));
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked Error, so that callers inside
   * expressions need no try block.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // initCause returns Throwable, so the cast restores the NoClassDefFoundError type needed by
      // throw; the original exception is kept as the cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
