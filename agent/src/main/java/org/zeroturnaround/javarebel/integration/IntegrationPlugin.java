/*
 * Plugin entry point whose preinit wires the agent into many class loaders, containers and
 * libraries. It adds an IntegrationClassEventListener to the reloader singleton, then registers
 * bytecode processors with the integration singleton, each keyed by the fully qualified binary
 * name of the class it targets. A processor can be registered under one name or under an array of
 * names that share a single instance, which covers the same class living under different package
 * prefixes. The metadata getters and checkDependencies return fixed values and take no part in
 * registration.
 */
package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.classworlds.ClassRealmCBP;
import org.zeroturnaround.javarebel.integration.classworlds.RealmClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.classworlds.UberJarRealmClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.commonsbeanutils.PropertyUtilsBeanCBP;
import org.zeroturnaround.javarebel.integration.confluence.JarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.eclipse301.Eclipse301DefaultClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerElCommonsCBP;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerStandardLangCBP;
import org.zeroturnaround.javarebel.integration.equinox.BundleLoaderCBP;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxClassPathManagerClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxDefaultClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.equinox.FrameworkCBP;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.glassfish.EJBClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixContentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixContentLoaderImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixModuleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixModuleImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.WebApplicationCBP;
import org.zeroturnaround.javarebel.integration.google.GaeCustomSecurityManagerCBP;
import org.zeroturnaround.javarebel.integration.google.GaeProxyPolicyCBP;
import org.zeroturnaround.javarebel.integration.google.GuiceBridgeClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.google.GwtCompilingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.google.IsolatedAppClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.google.RestrictedUrlClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.intellij.IntelliJClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.javaxel.BeanELResolverBeanPropertiesCBP;
import org.zeroturnaround.javarebel.integration.javaxel.BeanELResolverCBP;
import org.zeroturnaround.javarebel.integration.jboss4.RepositoryClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss5.BaseClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss5.BaseClassLoaderDomainCBP;
import org.zeroturnaround.javarebel.integration.jbossel.ReflectionUtilCBP;
import org.zeroturnaround.javarebel.integration.jbossel.ReflectionUtilMethodCacheCBP;
import org.zeroturnaround.javarebel.integration.jetty.EclipseJettyWebappClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.netbeans.NetbeansJarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.netbeans.ProxyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.oc4j.EJBPackageDeploymentCBP;
import org.zeroturnaround.javarebel.integration.oc4j.PolicyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.AbstractClassGeneratorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.EnhancerCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastClassGeneratorCBP;
import org.zeroturnaround.javarebel.integration.proxy.javassist.ProxyFactoryCBP;
import org.zeroturnaround.javarebel.integration.resin.LineConfigExceptionCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinDeployControllerConfigCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinDynamicClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinWatchdogCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogProcessCBP;
import org.zeroturnaround.javarebel.integration.sap.SapResourceLoaderCBP;
import org.zeroturnaround.javarebel.integration.sap.SapResourceMultiParentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.sap.SapSystemURLStreamHandlerFactoryCBP;
import org.zeroturnaround.javarebel.integration.streambase.StreamBaseJarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.tomcat.StandardContextCBP;
import org.zeroturnaround.javarebel.integration.tomcat.WebappClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.weblogic.AbstractPersistenceUnitRegistryCBP;
import org.zeroturnaround.javarebel.integration.weblogic.BaseLoggerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.ChangeAwareClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.CodeGeneratorCBP;
import org.zeroturnaround.javarebel.integration.weblogic.CompilerForJDTCBP;
import org.zeroturnaround.javarebel.integration.weblogic.CompilerInvokerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.DebugLoggerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.EJBJarCBP;
import org.zeroturnaround.javarebel.integration.weblogic.EarCBP;
import org.zeroturnaround.javarebel.integration.weblogic.GenericClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.PersistenceUtilsCBP;
import org.zeroturnaround.javarebel.integration.weblogic.WebAppModuleCBP;
import org.zeroturnaround.javarebel.integration.websphere.CompoundClassLoaderCBP;

/**
 * Main integration plugin. Registers the various class bytecode processors.
 */
public class IntegrationPlugin implements Plugin {

  public static final String SYSPROP_EJB_INTEGRATION = "rebel.ejb";

  public String getId() {
    return null;
  }

  public String getName() {
    return null;
  }

  public String getDescription() {
    return null;
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public boolean checkDependencies(ClassLoader pluginClassLoader, ClassResourceSource crs) {
    return false;
  }

  /**
   * All wiring happens here and the other methods of this class do none. Each
   * addIntegrationProcessor call builds a new processor instance, so a processor type registered
   * by two separate calls, as with SapResourceLoaderCBP, exists twice, while an array argument
   * shares one instance among its names.
   */
  public void preinit() {

    // The listener is registered before any processor, and through the reloader rather than the
    // integration object; from then on its onClassEvent clears Introspector, call-site and enum
    // caches for each reloaded class.
    ReloaderFactory.getInstance().addClassReloadListener(new IntegrationClassEventListener());
    
    /**
     * Catalina (Tomcat) <br>
     * Jetty (6) <br>
     * OC4J <br>
     * JOnAS
     */
    Integration integration = IntegrationFactory.getInstance();
    // Array form: the four loader class names share one FindClassClassBytecodeProcessor instance,
    // so any state that processor keeps is common to all four. The names are plain strings, so
    // none of these classes is loaded or required here.
    integration.addIntegrationProcessor(new String[] { "org.apache.catalina.loader.StandardClassLoader",
                                                      "org.mortbay.jetty.webapp.WebAppClassLoader",
                                                      "com.evermind.naming.ContextClassLoader",
                                                      "org.objectweb.jonas_lib.loader.EjbJarClassLoader" },
                                        new FindClassClassBytecodeProcessor());

    // Two classes with the same simple name WebappClassLoader, in different packages, get one
    // shared processor; matching relies on the full names, not on the simple name.
    integration.addIntegrationProcessor(new String[]{"org.apache.catalina.loader.WebappClassLoader", "org.glassfish.web.loader.WebappClassLoader"}, new WebappClassLoaderClassBytecodeProcessor());
    // A second class under the same org.apache.catalina prefix gets a separate processor type,
    // distinct from the loader's.
    integration.addIntegrationProcessor("org.apache.catalina.core.StandardContext", new StandardContextCBP());
    // The org.eclipse.jetty package is separate from the org.mortbay.jetty name handled by the
    // shared find-class processor above, so it needs its own entry.
    integration.addIntegrationProcessor("org.eclipse.jetty.webapp.WebAppClassLoader", new EclipseJettyWebappClassLoaderCBP());

    /**
     * GlassFish <br>
     * Felix
     */
    integration.addIntegrationProcessor( new String[] { "com.sun.enterprise.loader.EJBClassLoader", "com.sun.enterprise.loader.ASURLClassLoader" }, new EJBClassLoaderCBP() );
    integration.addIntegrationProcessor( "com.sun.enterprise.web.WebApplication", new WebApplicationCBP() );

    // These searchpolicy names have no alternative package registered, unlike ModuleImpl below,
    // which lists both package locations.
    integration.addIntegrationProcessor("org.apache.felix.framework.searchpolicy.ContentClassLoader", new FelixContentClassLoaderCBP() );    
    integration.addIntegrationProcessor("org.apache.felix.framework.searchpolicy.ContentLoaderImpl", new FelixContentLoaderImplCBP() );    
    // Each array pairs the searchpolicy location with the org.apache.felix.framework location of
    // the same simple name, so one processor covers whichever of the two the runtime has.
    integration.addIntegrationProcessor( new String[] { "org.apache.felix.framework.searchpolicy.ModuleImpl", "org.apache.felix.framework.ModuleImpl" }, new FelixModuleImplCBP() );
    // The $ marks a nested class in binary-name form, the form Class.getName returns:
    // ModuleClassLoader declared inside ModuleImpl is named ModuleImpl$ModuleClassLoader, not
    // ModuleImpl.ModuleClassLoader.
    integration.addIntegrationProcessor( new String[] { "org.apache.felix.framework.searchpolicy.ModuleImpl$ModuleClassLoader", "org.apache.felix.framework.ModuleImpl$ModuleClassLoader" }, new FelixModuleClassLoaderCBP() );
    

    /**
     * Websphere <br>
     * Equinox (Eclipse) <br>
     * JBoss 4 <br>
     * JBoss AS 5 <br>
     * Weblogic <br>
     * 
     * 
     */

    integration.addIntegrationProcessor("com.ibm.ws.classloader.CompoundClassLoader", new CompoundClassLoaderCBP());

    // Three distinct org.eclipse.osgi classes each get their own processor type; the two
    // DefaultClassLoader names differ only in package, and each package gets a different
    // processor.
    integration.addIntegrationProcessor("org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader",
                                        new EquinoxDefaultClassLoaderClassBytecodeProcessor());
    integration.addIntegrationProcessor("org.eclipse.osgi.baseadaptor.loader.ClasspathManager",
                                        new EquinoxClassPathManagerClassBytecodeProcessor());

    integration.addIntegrationProcessor("org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader",
                                        new Eclipse301DefaultClassLoaderClassBytecodeProcessor());

    // Like the org.apache.felix arrays, BundleLoader is listed under two package locations that
    // share one BundleLoaderCBP instance.
    integration.addIntegrationProcessor( new String[] { "org.eclipse.osgi.internal.loader.BundleLoader", "org.eclipse.osgi.framework.internal.core.BundleLoader" }, new BundleLoaderCBP() );
    integration.addIntegrationProcessor( "org.eclipse.osgi.framework.internal.core.Framework", new FrameworkCBP() );


    integration.addIntegrationProcessor("org.jboss.mx.loading.RepositoryClassLoader",
                                        new RepositoryClassLoaderCBP());
    // Both the loader and its domain class are registered, each with its own processor type.
    integration.addIntegrationProcessor("org.jboss.classloader.spi.base.BaseClassLoader", new BaseClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.classloader.spi.base.BaseClassLoaderDomain", new BaseClassLoaderDomainCBP());

    integration.addIntegrationProcessor("oracle.classloader.PolicyClassLoader", new PolicyClassLoaderCBP());
    integration.addIntegrationProcessor("com.evermind.server.ejb.EJBPackageDeployment", new EJBPackageDeploymentCBP());

    // Two loader classes from the same weblogic.utils.classloaders package are registered
    // separately, so each gets a different processor.
    integration.addIntegrationProcessor("weblogic.utils.classloaders.GenericClassLoader", new GenericClassLoaderCBP());
    integration.addIntegrationProcessor("weblogic.utils.classloaders.ChangeAwareClassLoader", new ChangeAwareClassLoaderCBP());
    
    // The same call is used for classes that are not class loaders, as the persistence-named
    // entries here show; the key is just a class name.
    integration.addIntegrationProcessor("weblogic.application.utils.PersistenceUtils", new PersistenceUtilsCBP());
    integration.addIntegrationProcessor("weblogic.deployment.AbstractPersistenceUnitRegistry", new AbstractPersistenceUnitRegistryCBP());

    integration.addIntegrationProcessor("weblogic.application.io.Ear", new EarCBP());
    integration.addIntegrationProcessor("weblogic.ejb.spi.EJBJar", new EJBJarCBP());
    integration.addIntegrationProcessor("weblogic.servlet.internal.WebAppModule", new WebAppModuleCBP());

    integration.addIntegrationProcessor("com.bea.logging.BaseLogger", new BaseLoggerCBP());
    integration.addIntegrationProcessor("weblogic.diagnostics.debug.DebugLogger", new DebugLoggerCBP());

    integration.addIntegrationProcessor("weblogic.ejb.container.ejbc.CompilerForJDT", new CompilerForJDTCBP());
    integration.addIntegrationProcessor("weblogic.utils.compiler.CodeGenerator", new CodeGeneratorCBP());
    integration.addIntegrationProcessor("weblogic.utils.compiler.CompilerInvoker", new CompilerInvokerCBP());

    // Six com.caucho classes are registered in this block, each with a distinct processor type.
    integration.addIntegrationProcessor("com.caucho.server.resin.Resin", new ResinCBP());
    integration.addIntegrationProcessor("com.caucho.loader.DynamicClassLoader", new ResinDynamicClassLoaderCBP());
    integration.addIntegrationProcessor("com.caucho.boot.ResinWatchdog", new ResinWatchdogCBP());
    integration.addIntegrationProcessor("com.caucho.boot.WatchdogProcess", new WatchdogProcessCBP());
    // The processor name mentions Config while the key is DeployController; the string key, not
    // the processor's name, decides which class is targeted.
    integration.addIntegrationProcessor("com.caucho.server.deploy.DeployController", new ResinDeployControllerConfigCBP() );
    integration.addIntegrationProcessor("com.caucho.config.LineConfigException", new LineConfigExceptionCBP());
    
    // DevAppServerClassLoader is keyed to RestrictedUrlClassLoaderCBP, a processor whose name
    // differs from its target; again only the string decides the target.
    integration.addIntegrationProcessor("com.google.appengine.tools.development.DevAppServerClassLoader", new RestrictedUrlClassLoaderCBP());
    integration.addIntegrationProcessor("com.google.appengine.tools.development.IsolatedAppClassLoader", new IsolatedAppClassLoaderCBP());
    // ProxyPolicy and CustomSecurityManager are nested classes, written with $ in binary-name
    // form.
    integration.addIntegrationProcessor("com.google.appengine.tools.development.IsolatedAppClassLoader$ProxyPolicy", new GaeProxyPolicyCBP());
    integration.addIntegrationProcessor("com.google.appengine.tools.development.DevAppServerFactory$CustomSecurityManager", new GaeCustomSecurityManagerCBP());
    
    integration.addIntegrationProcessor("com.google.gwt.dev.shell.CompilingClassLoader", new GwtCompilingClassLoaderCBP());
    // BytecodeGen$BridgeClassLoader is nested too; the com.google.inject.internal cglib classes
    // further down are handled through the dynamic bytecode arrays instead.
    integration.addIntegrationProcessor("com.google.inject.internal.BytecodeGen$BridgeClassLoader", new GuiceBridgeClassLoaderCBP());

    /**
     * SAP NetWeaver <br>
     * IntelliJ classloaders <br>
     * Plexus ClassWorlds ClassRealm <br>
     * Netbeans ClassLoaders <br>
     * 
     */
    integration.addIntegrationProcessor("com.sap.engine.frame.core.load.ResourceLoader", new SapResourceLoaderCBP());
    // A second, separate SapResourceLoaderCBP instance is registered for ApplicationLoader, so one
    // processor type serves two unrelated class names through two objects rather than one shared
    // array entry.
    integration.addIntegrationProcessor("com.sap.engine.services.deploy.server.ApplicationLoader", new SapResourceLoaderCBP());
    integration.addIntegrationProcessor("com.sap.engine.system.SystemURLStreamHandlerFactory", new SapSystemURLStreamHandlerFactoryCBP());
    integration.addIntegrationProcessor("com.sap.engine.boot.loader.ResourceMultiParentClassLoader", new SapResourceMultiParentClassLoaderCBP());

    integration.addIntegrationProcessor("com.intellij.util.lang.UrlClassLoader", new IntelliJClassLoaderClassBytecodeProcessor());

    // Three different classes named JarClassLoader are registered in this method, here and under
    // org.netbeans and com.streambase, each with its own processor type; the package part of the
    // name keeps them apart, and the processors' imports likewise come from separate packages.
    integration.addIntegrationProcessor("com.atlassian.plugin.loaders.classloading.JarClassLoader", new JarClassLoaderCBP());
    
    // The plexus ClassRealm and the two classic org.codehaus.classworlds loaders below are
    // distinct classes in different packages, each with a separate processor.
    integration.addIntegrationProcessor("org.codehaus.plexus.classworlds.realm.ClassRealm",  new ClassRealmCBP());
    
    // Classic ClassWorlds loaders
    integration.addIntegrationProcessor("org.codehaus.classworlds.RealmClassLoader",  new RealmClassLoaderCBP());
    integration.addIntegrationProcessor("org.codehaus.classworlds.UberJarRealmClassLoader",  new UberJarRealmClassLoaderCBP());

    integration.addIntegrationProcessor("org.netbeans.JarClassLoader", new NetbeansJarClassLoaderCBP());
    integration.addIntegrationProcessor("org.netbeans.ProxyClassLoader", new ProxyClassLoaderCBP());
    
    /**
     * JSTL and Commons EL bean info caches
     * javax.el bean properties cache
     *
     */
    integration.addIntegrationProcessor("org.apache.taglibs.standard.lang.jstl.BeanInfoManager", new BeanInfoManagerStandardLangCBP());
    // Two BeanInfoManager classes share a simple name but sit in different packages, and each gets
    // its own processor type, unlike the arrays that share one instance.
    integration.addIntegrationProcessor("org.apache.commons.el.BeanInfoManager", new BeanInfoManagerElCommonsCBP());
    // The nested BeanProperties class and its enclosing BeanELResolver are registered separately,
    // each with its own processor.
    integration.addIntegrationProcessor("javax.el.BeanELResolver$BeanProperties", new BeanELResolverBeanPropertiesCBP());
    integration.addIntegrationProcessor("javax.el.BeanELResolver", new BeanELResolverCBP());

    /**
     * StreamBase
     */
    integration.addIntegrationProcessor("com.streambase.sb.runtime.JarClassLoader", new StreamBaseJarClassLoaderCBP());

    /**
     * JBoss EL getter cache
     */
    integration.addIntegrationProcessor("org.jboss.el.util.ReflectionUtil", new ReflectionUtilCBP());
    // Likewise the nested MethodCache and its outer ReflectionUtil class get separate processors.
    integration.addIntegrationProcessor("org.jboss.el.util.ReflectionUtil$MethodCache", new ReflectionUtilMethodCacheCBP());
    
    /**
     * Apache Commons beanutils property cache
     */
    integration.addIntegrationProcessor("org.apache.commons.beanutils.PropertyUtilsBean", new PropertyUtilsBeanCBP());
    
    /**
     * Dynamic bytecode generation
     */
    integration.addIntegrationProcessor(new String[]{
        "net.sf.cglib.core.AbstractClassGenerator", "com.google.inject.internal.cglib.core.AbstractClassGenerator"
    }, new AbstractClassGeneratorCBP());
    
    // Each array here lists the same class under its usual cglib package and under the
    // com.google.inject.internal prefix, and one processor instance serves both names.
    integration.addIntegrationProcessor(new String[]{
        "net.sf.cglib.proxy.Enhancer", "com.google.inject.internal.cglib.proxy.Enhancer"
    }, new EnhancerCBP());

    // FastClass$Generator is the nested Generator class of FastClass, in binary-name form, again
    // under both prefixes.
    integration.addIntegrationProcessor(new String[]{
        "net.sf.cglib.reflect.FastClass$Generator", "com.google.inject.internal.cglib.reflect.FastClass$Generator"
    }, new FastClassGeneratorCBP());
    
    // Three names share one ProxyFactoryCBP: the javassist class, a ProxyFactory in
    // org.jboss.seam.util, and the copy under this program's own org.zeroturnaround.bundled
    // prefix, so the bundled copy is targeted as well.
    integration.addIntegrationProcessor(new String[]{
        "javassist.util.proxy.ProxyFactory", "org.jboss.seam.util.ProxyFactory", "org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory"
    }, new ProxyFactoryCBP());
  }


}
