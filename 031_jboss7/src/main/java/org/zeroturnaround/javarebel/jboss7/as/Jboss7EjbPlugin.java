/*
 * Plugin entry point whose preinit pairs one processor object with each targeted server class name
 * and records the pairs on the integration singleton. The names come from the JBoss AS, JBoss
 * Modules, MSC service container and WildFly Undertow packages. Each registration passes either a
 * single name or a String array, and an array binds one shared processor instance to every name in
 * it. checkDependencies decides whether the plugin applies by probing for class resources. The
 * remaining methods return fixed descriptive values.
 */
package org.zeroturnaround.javarebel.jboss7.as;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.jboss7.as.cbp.cpscanner.AnnotationIndexProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.cpscanner.ResourceRootCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.cpscanner.ResourceRootIndexerCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.cpscanner.VFSResourceLoaderCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.AbstractDeploymentUnitProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.AttachableCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.BasicComponentCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.BasicComponentCreateServiceCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.CleanupDeploymentUnitProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.ComponentAggregationProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.ComponentInstallProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.DeployerChainAddHandlerCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.DeploymentClassIndexCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.DeploymentRepositoryProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.DeploymentUnitCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.DeploymentUnitPhaseServiceCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.EEApplicationDescriptionCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.EEModuleDescriptionCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.EEModuleInitialProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.InstallReflectionIndexProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.ManagedReferenceFieldInjectionInterceptorCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.ModuleCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.ModuleDeploymentCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.ModuleJndiBindingProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.SimpleAttachableCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.StatefulComponentInstanceInterceptorCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.StatefulSessionComponentCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.ViewServiceCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.clean.InMemoryNamingStoreCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.clean.ServiceBasedNamingStoreCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.clean.ServiceRegistrationImplCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.ejb.clean.StrictMaxPoolCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.service.AbstractRuntimeOnlyHandlerCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.service.ServiceContainerImplCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.service.ServiceControllerImplCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.web.ComponentRegistry$ComponentManagedReferenceCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.web.UndertowDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.web.UndertowDeploymentServiceCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.web.WarDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.web.WebComponentInstantiator$1CBP;
import org.zeroturnaround.javarebel.jboss7.as.cbp.web.WebComponentProcessorCBP;

/**
 * All behaviour lives in preinit and checkDependencies; every other method returns a constant.
 */
public class Jboss7EjbPlugin implements Plugin {

    /**
     * Used below as the logger name, so this plugin's log lines carry this tag.
     */
    public static final String TAG = "JBoss7-EJB";

    private static final Logger LOG = LoggerFactory.getLogger(TAG);

    /**
     * Fetches the integration singleton once and records every name-to-processor pair on it. The
     * log line is written before any registration, so it appears even if a later registration
     * throws.
     */
    @Override
    public void preinit() {

        Integration integration = IntegrationFactory.getInstance();

        LOG.info("Enabling Jboss7-EJB reloading");

        // The four cleanup classes from the EJB3, EE, annotation-index and reflection-index
        // packages all share one CleanupDeploymentUnitProcessorCBP instance, so any state that
        // instance keeps is common to all four targets.
        integration.addIntegrationProcessor(new String[]{
                "org.jboss.as.ejb3.deployment.processors.EjbCleanUpProcessor",
                "org.jboss.as.ee.component.deployers.EECleanUpProcessor",
                "org.jboss.as.server.deployment.annotation.CleanupAnnotationIndexProcessor",
                "org.jboss.as.server.deployment.reflect.CleanupReflectionIndexProcessor",
        }, new CleanupDeploymentUnitProcessorCBP());
        integration.addIntegrationProcessor("org.jboss.as.ee.component.BasicComponentCreateService",
                new BasicComponentCreateServiceCBP());
        integration.addIntegrationProcessor("org.jboss.as.ejb3.pool.strictmax.StrictMaxPool", new StrictMaxPoolCBP());
        integration.addIntegrationProcessor("org.jboss.msc.service.ServiceRegistrationImpl", new ServiceRegistrationImplCBP());
        integration.addIntegrationProcessor("org.jboss.msc.service.ServiceControllerImpl", new ServiceControllerImplCBP());
        integration.addIntegrationProcessor("org.jboss.msc.service.ServiceContainerImpl", new ServiceContainerImplCBP());

        // Each of these takes a single name, so only the class at exactly that package is listed,
        // unlike the array registrations below that give two package locations for one class.
        integration.addIntegrationProcessor("org.jboss.as.server.deployment.module.ResourceRoot", new ResourceRootCBP());
        integration.addIntegrationProcessor("org.jboss.as.server.deployment.DeploymentUnit", new DeploymentUnitCBP());
        integration.addIntegrationProcessor("org.jboss.as.server.deployment.Attachable", new AttachableCBP());
        integration.addIntegrationProcessor("org.jboss.as.server.deployment.SimpleAttachable", new SimpleAttachableCBP());
        integration.addIntegrationProcessor("org.jboss.as.naming.InMemoryNamingStore", new InMemoryNamingStoreCBP());
        integration.addIntegrationProcessor("org.jboss.as.naming.ServiceBasedNamingStore", new ServiceBasedNamingStoreCBP());

        integration.addIntegrationProcessor("org.jboss.as.ee.component.BasicComponent", new BasicComponentCBP());

        integration.addIntegrationProcessor("org.jboss.as.ee.component.EEModuleDescription", new EEModuleDescriptionCBP());
        integration.addIntegrationProcessor("org.jboss.as.ee.component.EEApplicationDescription", new EEApplicationDescriptionCBP());

        // EEModuleInitialProcessor is listed under both ee.component and ee.component.deployers,
        // so one processor instance covers whichever of the two locations the running server
        // provides.
        integration.addIntegrationProcessor(new String[]{
                "org.jboss.as.ee.component.EEModuleInitialProcessor",
                "org.jboss.as.ee.component.deployers.EEModuleInitialProcessor"
        }, new EEModuleInitialProcessorCBP());

        // Same two-package pattern as above, applied to the module JNDI binding processor.
        integration.addIntegrationProcessor(new String[]{
                "org.jboss.as.ee.component.ModuleJndiBindingProcessor",
                "org.jboss.as.ee.component.deployers.ModuleJndiBindingProcessor"
        }, new ModuleJndiBindingProcessorCBP());


        // JBossUtil.isJboss700 treats the absence of ResourceRootIndexer as its signal, so on such
        // a server the ResourceRootIndexer registration names a class that is not there.
        integration.addIntegrationProcessor("org.jboss.as.server.deployment.annotation.AnnotationIndexProcessor", new AnnotationIndexProcessorCBP());

        integration.addIntegrationProcessor("org.jboss.as.server.deployment.annotation.ResourceRootIndexer", new ResourceRootIndexerCBP());



        // Third use of the two-package form, here for the component install processor.
        integration.addIntegrationProcessor(new String[]{
                "org.jboss.as.ee.component.ComponentInstallProcessor",
                "org.jboss.as.ee.component.deployers.ComponentInstallProcessor"
        }, new ComponentInstallProcessorCBP());
        integration.addIntegrationProcessor("org.jboss.as.ee.structure.ComponentAggregationProcessor", new ComponentAggregationProcessorCBP());
        integration.addIntegrationProcessor("org.jboss.as.server.DeployerChainAddHandler", new DeployerChainAddHandlerCBP());
        // WarDeploymentProcessor comes from the org.jboss.as.web package, while later
        // registrations use org.wildfly.extension.undertow names. Both sets are registered
        // unconditionally, whichever web layer is actually present.
        integration.addIntegrationProcessor("org.jboss.as.web.deployment.WarDeploymentProcessor", new WarDeploymentProcessorCBP());

        integration.addIntegrationProcessor("org.jboss.as.server.deployment.DeploymentUnitPhaseService", new DeploymentUnitPhaseServiceCBP());
        integration.addIntegrationProcessor("org.jboss.as.ejb3.deployment.processors.AbstractDeploymentUnitProcessor", new AbstractDeploymentUnitProcessorCBP());

        integration.addIntegrationProcessor("org.jboss.as.controller.AbstractRuntimeOnlyHandler", new AbstractRuntimeOnlyHandlerCBP());
        // Same org.jboss.modules package that checkDependencies probes through
        // org.jboss.modules.Main.
        integration.addIntegrationProcessor("org.jboss.modules.Module", new ModuleCBP());

        integration.addIntegrationProcessor("org.jboss.as.server.deployment.module.VFSResourceLoader", new VFSResourceLoaderCBP());


        integration.addIntegrationProcessor("org.jboss.as.ee.component.ViewService", new ViewServiceCBP());

        integration.addIntegrationProcessor("org.jboss.as.server.deployment.reflect.InstallReflectionIndexProcessor", new InstallReflectionIndexProcessorCBP());
        integration.addIntegrationProcessor("org.jboss.as.server.deployment.reflect.DeploymentClassIndex", new DeploymentClassIndexCBP());
        // The $1 suffix is the JVM binary name of the first anonymous class declared inside
        // WebComponentInstantiator. The name must keep the dollar form; a dotted name would not
        // match.
        integration.addIntegrationProcessor("org.jboss.as.web.deployment.component.WebComponentInstantiator$1", new WebComponentInstantiator$1CBP());

        integration.addIntegrationProcessor("org.jboss.as.ejb3.deployment.ModuleDeployment", new ModuleDeploymentCBP());

        integration.addIntegrationProcessor("org.jboss.as.ejb3.deployment.processors.DeploymentRepositoryProcessor", new DeploymentRepositoryProcessorCBP());

        // Names a nested interceptor class of ManagedReferenceFieldInjectionInterceptorFactory, so
        // it also uses the binary '$' separator rather than a dot.
        integration.addIntegrationProcessor("org.jboss.as.ee.component.ManagedReferenceFieldInjectionInterceptorFactory$ManagedReferenceFieldInjectionInterceptor", new ManagedReferenceFieldInjectionInterceptorCBP());

        integration.addIntegrationProcessor("org.wildfly.extension.undertow.deployment.UndertowDeploymentService", new UndertowDeploymentServiceCBP());

        integration.addIntegrationProcessor("org.wildfly.extension.undertow.deployment.UndertowDeploymentProcessor", new UndertowDeploymentProcessorCBP());

        // Another nested class in binary form. The processor's own class name mirrors it, dollar
        // sign included.
        integration.addIntegrationProcessor("org.jboss.as.ee.component.ComponentRegistry$ComponentManagedReference", new ComponentRegistry$ComponentManagedReferenceCBP());
        integration.addIntegrationProcessor("org.wildfly.extension.undertow.deployment.WebComponentProcessor", new  WebComponentProcessorCBP());
        integration.addIntegrationProcessor("org.jboss.as.ejb3.component.stateful.StatefulSessionComponent", new StatefulSessionComponentCBP());
        integration.addIntegrationProcessor("org.jboss.as.ejb3.component.stateful.StatefulComponentInstanceInterceptor", new StatefulComponentInstanceInterceptorCBP());



    }

    /**
     * Returns true only when a resource for org.jboss.modules.Main is found and none for
     * SystemClassPathModuleLoader. For example, a classpath holding JBoss Modules together with
     * that loader yields false, and one without Main yields false regardless. Lookups go through
     * classResourceSource by class name, and the classLoader argument is not consulted.
     */
    @Override
    public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource) {

        // JBoss Modules must be present, without the SystemClassPathModuleLoader
        return classResourceSource.getClassResource("org.jboss.modules.Main") != null &&
                classResourceSource.getClassResource("org.jboss.modules.SystemClassPathModuleLoader") == null;
    }

    @Override
    public String getAuthor() {
        return "Alex Sample@Example Corp";
    }

    /**
     * The text is an HTML list-item fragment, not plain prose.
     */
    @Override
    public String getDescription() {
        return "<li>Supports adding new EJBs on the fly, altering existing EJB interfaces and injecting new @EJB fields.</li>";
    }

    /**
     * Stable identifier, distinct from the display name returned by getName.
     */
    @Override
    public String getId() {
        return "jboss7_ejb_plugin";
    }

    @Override
    public String getName() {
        return "JBoss7 EJB Plugin";
    }

    /**
     * No website is declared, so null is returned.
     */
    @Override
    public String getWebsite() {
        return null;
    }

    /**
     * Free-form display text. It and getTestedVersions list different entries, so each must be
     * edited on its own.
     */
    @Override
    public String getSupportedVersions() {
        return "Jboss-as: 7.1, 7.1.1 , 7.2+, 7.3+, 6E, 610E; Wildfly 8";
    }

    @Override
    public String getTestedVersions() {
        return "Jboss-as: 7.1, 7.1.1, 6E, 610E, 620E; Wildfly 8";
    }

}
