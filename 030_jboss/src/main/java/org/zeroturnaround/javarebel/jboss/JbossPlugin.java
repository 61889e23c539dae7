/*
 * Tells the host runtime which classes of a JBoss server to patch as they load, by registering a
 * bytecode processor for each target class name with the shared integration factory.
 * checkDependencies decides whether the plugin applies, and preinit does all the registering. Most
 * processors are always registered. One is registered only under an enterprise license, and two
 * only when the Java specification version is not "1.4". The remaining methods return fixed
 * descriptive strings, or null for website and author.
 */
package org.zeroturnaround.javarebel.jboss;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.jboss.cbp.AOPBasedSingletonContainerCBP;
import org.zeroturnaround.javarebel.jboss.cbp.AdvisorCBP;
import org.zeroturnaround.javarebel.jboss.cbp.CachingAnnotationRepositoryCBP;
import org.zeroturnaround.javarebel.jboss.cbp.ClassMetamodelFactoryCBP;
import org.zeroturnaround.javarebel.jboss.cbp.DefaultInjectionManagerCBP;
import org.zeroturnaround.javarebel.jboss.cbp.EJBContainerCBP;
import org.zeroturnaround.javarebel.jboss.cbp.Ejb3JBoss5DeploymentCBP;
import org.zeroturnaround.javarebel.jboss.cbp.InfinitePoolCBP;
import org.zeroturnaround.javarebel.jboss.cbp.InterceptorRegistryCBP;
import org.zeroturnaround.javarebel.jboss.cbp.Jboss4AbstractPoolCBP;
import org.zeroturnaround.javarebel.jboss.cbp.Jboss5AbstractPoolCBP;
import org.zeroturnaround.javarebel.jboss.cbp.MethodHashingCBP;
import org.zeroturnaround.javarebel.jboss.cbp.SessionContainerCBP;
import org.zeroturnaround.javarebel.jboss.cbp.SingletonContainerDeployerCBP;
import org.zeroturnaround.javarebel.jboss.cbp.StatefulContainerCBP;
import org.zeroturnaround.javarebel.jboss.cbp.StatelessContainerCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.StrictMaxPoolCBP;
import org.zeroturnaround.javarebel.jboss.cbp.SwitchBoardImplCBP;
import org.zeroturnaround.javarebel.jboss.cbp.ThreadlocalPoolCBP;
import org.zeroturnaround.javarebel.jboss.cbp.UnsafeFieldsManagerCBP;
import org.zeroturnaround.javarebel.jboss.cbp.VFSScannerCBP;

public class JbossPlugin implements Plugin {

  public String getWebsite() {
    return null;
  }

  public String getName() {
    return "JBoss EJB Plugin";
  }

  public String getId() {
    return "jboss_plugin";
  }

  public String getDescription() {
    return "Supports adding new methods to ejb interfaces and injecting new @EJB fields.";
  }

  public String getAuthor() {
    return null;
  }

  /**
   * Either class resource being present is enough to return true; if neither resolves through the
   * resource source, the plugin reports that it does not apply.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.jboss.Main") != null ||
           crs.getClassResource("org.jboss.serial.classmetamodel.ClassMetamodelFactory") != null;
  }

  public void preinit() {

    // The licence is checked once, and the result gates only the session container processor
    // below; every other registration ignores it.
    boolean enableEJB12 = LicensingFactory.getInstance().isEnterprise();

    IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.aop.Advisor", new AdvisorCBP());
    // The array form registers one processor instance under each listed class name, so whichever
    // of the two names the server uses gets the same patch.
    IntegrationFactory.getInstance().addIntegrationProcessor(new String[]{"org.jboss.aop.util.MethodHashing", "org.jboss.util.MethodHashing"}, new MethodHashingCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.ejb3.aop.annotation.CachingAnnotationRepository", new CachingAnnotationRepositoryCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.ejb3.EJBContainer", new EJBContainerCBP());

    // Without the enterprise licence, the org.jboss.ejb.SessionContainer class is left unpatched,
    // while the ejb3 containers are still patched.
    if (enableEJB12) {
      IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.ejb.SessionContainer", new SessionContainerCBP());
    }

    IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.ejb3.stateless.StatelessContainer", new StatelessContainerCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.ejb3.stateful.StatefulContainer", new StatefulContainerCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.ejb3.singleton.aop.impl.AOPBasedSingletonContainer", new AOPBasedSingletonContainerCBP());
    // The two AbstractPool names get separate processor classes, unlike the StrictMaxPool and
    // ThreadlocalPool names below, which each share one processor across both names.
    IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.ejb3.AbstractPool", new Jboss4AbstractPoolCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.ejb3.pool.AbstractPool", new Jboss5AbstractPoolCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.ejb3.InfinitePool", new InfinitePoolCBP());
    // This processor comes from the jboss7.ejb.cbp package rather than jboss.cbp, and serves both
    // StrictMaxPool names.
    IntegrationFactory.getInstance().addIntegrationProcessor(
            new String[]{"org.jboss.ejb3.StrictMaxPool",
                         "org.jboss.ejb3.pool.StrictMaxPool"}, new StrictMaxPoolCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(new String[]{"org.jboss.ejb3.ThreadlocalPool", "org.jboss.ejb3.pool.ThreadlocalPool"}, new ThreadlocalPoolCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.ejb3.interceptors.registry.InterceptorRegistry", new InterceptorRegistryCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.ejb3.deployers.Ejb3JBoss5Deployment", new Ejb3JBoss5DeploymentCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.injection.manager.core.DefaultInjectionManager", new DefaultInjectionManagerCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.switchboard.mc.SwitchBoardImpl", new SwitchBoardImplCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.ejb3.singleton.deployer.SingletonContainerDeployer", new SingletonContainerDeployerCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.seam.integration.jbossas.vfs.VFSScanner", new VFSScannerCBP());

    // The property holds values such as "1.4" or "1.8". If it is unset, version is null,
    // "1.4".equals(null) is false, and the two processors are still registered.
    String version = System.getProperty("java.specification.version");
    if (!"1.4".equals(version)) {
      // These two serialization classes are registered together, so on a "1.4" runtime neither is
      // patched.
      IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.serial.classmetamodel.UnsafeFieldsManager", new UnsafeFieldsManagerCBP());
      IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.serial.classmetamodel.ClassMetamodelFactory", new ClassMetamodelFactoryCBP());
    }
  }


}
