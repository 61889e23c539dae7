/*
 * Registers bytecode processors with the shared Integration so that named JBoss AS 7 server
 * classes are rewritten by matching processors, covering module loading, MSC services, deployment
 * processors, naming stores, EE and EJB components, JPA units, web injection and the EJB client.
 * preinit does all of the registration. checkDependencies decides whether the plugin applies at
 * all. The remaining getters return fixed metadata strings. Several processors cast objects to
 * interfaces that other processors add, so the whole set works as one unit and is registered
 * together.
 */
package org.zeroturnaround.javarebel.jboss7.ejb;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.AnnotationIndexProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.AttachableCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.BasicComponentCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.BasicComponentCreateServiceCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.CleanupDeploymentUnitProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.ComponentAggregationProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.ComponentInstallProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.DeployerChainAddHandlerCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.DeploymentUnitCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.EEModuleDescriptionCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.EEModuleInitialProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.EJBClientCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.EJBLocatorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.InMemoryNamingStoreCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.ModuleCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.ModuleJndiBindingProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.PersistenceUnitServiceHandlerCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.PersistenceUnitServiceImplCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.PersistenceUnitsInApplicationCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.ResourceRootCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.ResourceRootIndexerCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.ServiceBasedNamingStoreCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.ServiceContainerImplCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.ServiceControllerImplCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.ServiceRegistrationImplCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.SimpleAttachableCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.SingletonComponentCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.StandardWrapperCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.StatefulEJBLocatorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.StatefulRemoteViewInstanceFactoryCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.StrictMaxPoolCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.ViewCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.WarDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.WebInjectionContainerCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.listener.AbstractRuntimeOnlyHandlerCBP;

public class Jboss7EjbPlugin implements Plugin {
  /**
   * Used here only for the enabling message; the processors embed their own logger lookups as
   * source text.
   */
  private static final Logger LOG = LoggerFactory.getLogger("JBoss7-EJB");
  
  /**
   * Only registers processors and does not touch any class itself; a registration can only affect
   * classes with the given names that are rewritten after this call.
   */
  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    LOG.info("Enabling Jboss7-EJB reloading");
    
    // One processor instance serves all four cleanup classes and replaces each deploy body, so the
    // original cleanup logic of these processors never runs.
    integration.addIntegrationProcessor(new String[]{"org.jboss.as.ejb3.deployment.processors.EjbCleanUpProcessor", "org.jboss.as.ee.component.deployers.EECleanUpProcessor",
                                                     "org.jboss.as.server.deployment.annotation.CleanupAnnotationIndexProcessor", 
                                                     "org.jboss.as.server.deployment.reflect.CleanupReflectionIndexProcessor"
    },                                      new CleanupDeploymentUnitProcessorCBP());
    
    // Stores the deployment unit on each create service and registers the component's interceptors
    // with the reloader; BasicComponentCBP reads that unit back by casting the service, so the two
    // must be registered together.
    integration.addIntegrationProcessor("org.jboss.as.ee.component.BasicComponentCreateService",          new BasicComponentCreateServiceCBP());
    integration.addIntegrationProcessor("org.jboss.as.ejb3.pool.strictmax.StrictMaxPool",                  new StrictMaxPoolCBP());
    // These three MSC service classes are rewritten so the service container can cope with
    // services being replaced during a reload.
    integration.addIntegrationProcessor("org.jboss.msc.service.ServiceRegistrationImpl",                   new ServiceRegistrationImplCBP());
    integration.addIntegrationProcessor("org.jboss.msc.service.ServiceContainerImpl",                      new ServiceContainerImplCBP());
    integration.addIntegrationProcessor("org.jboss.msc.service.ServiceControllerImpl",                     new ServiceControllerImplCBP());
    // ResourceRoot must be rewritten as well, because AnnotationIndexProcessorCBP casts each
    // ResourceRoot to JrDeploymentUnitHolder, which would fail without it.
    integration.addIntegrationProcessor("org.jboss.as.server.deployment.module.ResourceRoot",              new ResourceRootCBP());
    integration.addIntegrationProcessor("org.jboss.as.server.deployment.DeploymentUnit",                   new DeploymentUnitCBP());
    // Attachable and SimpleAttachable get separate processors, one per class name.
    integration.addIntegrationProcessor("org.jboss.as.server.deployment.Attachable",                       new AttachableCBP());
    integration.addIntegrationProcessor("org.jboss.as.server.deployment.SimpleAttachable",                 new SimpleAttachableCBP());
    integration.addIntegrationProcessor("org.jboss.as.naming.InMemoryNamingStore",                         new InMemoryNamingStoreCBP());
    integration.addIntegrationProcessor("org.jboss.as.naming.ServiceBasedNamingStore",                     new ServiceBasedNamingStoreCBP());
    // BasicComponentCBP casts its constructor's first argument to JrDeploymentUnitHolder, so it
    // relies on the create-service rewrite above.
    integration.addIntegrationProcessor("org.jboss.as.ee.component.BasicComponent",                        new BasicComponentCBP());
    integration.addIntegrationProcessor("org.jboss.as.ejb3.component.singleton.SingletonComponent",        new SingletonComponentCBP());
    // BasicComponentCreateServiceCBP casts the module description to JrDeploymentUnitHolder to
    // find the deployment unit, so it relies on this rewrite.
    integration.addIntegrationProcessor("org.jboss.as.ee.component.EEModuleDescription",                   new EEModuleDescriptionCBP());
    // An array registers the same processor instance under each listed class name; any of the
    // names that is loaded gets the same rewrite.
    integration.addIntegrationProcessor(new String[]{"org.jboss.as.ee.component.EEModuleInitialProcessor", 
                                                     "org.jboss.as.ee.component.deployers.EEModuleInitialProcessor"
    },                                      new EEModuleInitialProcessorCBP());
    integration.addIntegrationProcessor(new String[]{"org.jboss.as.ee.component.ModuleJndiBindingProcessor", 
                                                     "org.jboss.as.ee.component.deployers.ModuleJndiBindingProcessor"
    },                                      new ModuleJndiBindingProcessorCBP());
    // Tags each indexed resource root with its deployment unit.
    integration.addIntegrationProcessor("org.jboss.as.server.deployment.annotation.AnnotationIndexProcessor", new AnnotationIndexProcessorCBP());
    integration.addIntegrationProcessor("org.jboss.as.server.deployment.annotation.ResourceRootIndexer", new ResourceRootIndexerCBP());
    integration.addIntegrationProcessor(new String[]{"org.jboss.as.ee.component.ComponentInstallProcessor", 
                                                     "org.jboss.as.ee.component.deployers.ComponentInstallProcessor"
    },                                         new ComponentInstallProcessorCBP());
    integration.addIntegrationProcessor("org.jboss.as.ee.structure.ComponentAggregationProcessor",             new ComponentAggregationProcessorCBP());
    integration.addIntegrationProcessor("org.jboss.as.server.DeployerChainAddHandler", new DeployerChainAddHandlerCBP());
    // Both persistence-unit processor names share one processor instance.
    integration.addIntegrationProcessor(new String[]{"org.jboss.as.jpa.processor.PersistenceUnitDeploymentProcessor", 
                                                     "org.jboss.as.jpa.processor.PersistenceUnitServiceHandler"
    }, new PersistenceUnitServiceHandlerCBP());
    integration.addIntegrationProcessor("org.jboss.as.jpa.service.PersistenceUnitServiceImpl", new PersistenceUnitServiceImplCBP());
    integration.addIntegrationProcessor("org.jboss.as.jpa.config.PersistenceUnitsInApplication", new PersistenceUnitsInApplicationCBP());
    
    // Web-side classes: the injection container, WAR deployment and the servlet wrapper, so web
    // components can pick up changed EJBs.
    integration.addIntegrationProcessor("org.jboss.as.web.deployment.WebInjectionContainer",      new WebInjectionContainerCBP());
    integration.addIntegrationProcessor("org.jboss.as.web.deployment.WarDeploymentProcessor",      new WarDeploymentProcessorCBP());
    integration.addIntegrationProcessor("org.apache.catalina.core.StandardWrapper",      new StandardWrapperCBP());
    // View, remote stateful view factory and EJB client locator classes are rewritten so existing
    // proxies and client lookups can follow reloaded components.
    integration.addIntegrationProcessor("org.jboss.as.ee.component.ViewService$View",      new ViewCBP());
    integration.addIntegrationProcessor("org.jboss.as.ejb3.component.stateful.StatefulRemoteViewInstanceFactory",      new StatefulRemoteViewInstanceFactoryCBP());
    integration.addIntegrationProcessor("org.jboss.ejb.client.EJBClient",      new EJBClientCBP());
    integration.addIntegrationProcessor("org.jboss.ejb.client.EJBLocator",      new EJBLocatorCBP());
    integration.addIntegrationProcessor("org.jboss.ejb.client.StatefulEJBLocator",      new StatefulEJBLocatorCBP());
    // Inner and other classes must be registered by their binary names, as with ViewService$View
    // above.
    integration.addIntegrationProcessor("org.jboss.as.controller.AbstractRuntimeOnlyHandler",      new AbstractRuntimeOnlyHandlerCBP());
    integration.addIntegrationProcessor("org.jboss.modules.Module",      new ModuleCBP()); 
  }
  
  /**
   * The plugin is enabled only when the org.jboss.modules.Main class resource can be found through
   * crs; the class loader argument is not consulted.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.jboss.modules.Main") != null;
  }

  public String getAuthor() {
    return "John Doe";
  }

  /**
   * Returned as an HTML list item fragment, not plain text.
   */
  public String getDescription() {
    return "<li>Supports adding new EJBs on the fly, altering existing EJB interfaces and injecting new @EJB fields.</li>";
  }

  public String getId() {
    return "jboss7_ejb_plugin";
  }

  public String getName() {
    return "JBoss7 EJB Plugin";
  }

  /**
   * No website is given, so null is returned.
   */
  public String getWebsite() {
    return null;
  }
  
  /**
   * Supported and tested lists differ only in the 7.2+ entry.
   */
  public String getSupportedVersions() {
    return "jboss-as: 7.1, 7.1.1 , 7.2+, 6E, 610E";
  }

  public String getTestedVersions() {
    return "jboss-as: 7.1, 7.1.1, 6E, 610E";
  }
}
