/*
 * Hibernate 5 plugin for the agent. checkDependencies decides whether it applies by looking for a
 * Hibernate 5 bootstrap class and checking that two older Grails classes are absent. preinit binds
 * a newly created bytecode processor for each registration to class names from Hibernate, Spring,
 * Infinispan, Hibernate Search, an application server's JPA module and a transaction manager. The
 * remaining getters return fixed strings or null. The class keeps no instance state, so preinit
 * does not depend on what checkDependencies returned, and no getter depends on either call.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.AbstractLazyInitializerCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.AbstractReadWriteEhcacheAccessStrategyCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.AbstractScannerImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.AbstractServiceRegistryImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.AbstractSharedSessionContractCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.AnnotationMetadataSourceProcessorImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.ArjunaTransactionManagerImpleCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.ByteBuddyStateCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.CacheImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.CallbackBuilderLegacyImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.CdiBeanContainerBuilderCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.ClassFileArchiveEntryHandlerCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.ConfigurationCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.ContextualJdbcConnectionAccessCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.DefaultCacheManagerCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.EntityManagerFactoryBuilderImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.EntityManagerFactoryImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.ExplodedArchiveDescriptorCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.FileInputStreamAccessCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.FileXmlSourceCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.HibernatePersistenceProviderCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.IndexWriterHolderCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.InheritanceStateCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.JavassistProxyFactoryCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.JdbcSessionContextImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.JpaSchemaGeneratorCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.ListenerFactoryBuilderCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.MetadataContextCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.MetadataSourcesCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.NamedQueryDefinitionCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.NonContextualJdbcConnectionAccessCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.ParsedPersistenceXmlDescriptorCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.PersistenceXmlParserCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.ScanResultCollectorCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.SchemaManagementToolCoordinatorCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.SessionFactoryBuilderImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.SessionFactoryImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.SqlStatementLoggerCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.StandardArchiveDescriptorFactoryCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.StandardCacheEntryImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.StandardJpaScanEnvironmentImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.StatefulPersistenceContextCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.TwoPhaseBootstrapImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.TypeSafeActivatorCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.UrlXmlSourceCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.VirtualFileSystemArchiveDescriptorCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.cbp.XmlMappingBinderAccessCBP;
import org.zeroturnaround.javarebel.integration.hibernate5.gorm.HibernateConnectionSourceFactoryCBP;

/**
 * Has no instance fields, only static constants, so every instance behaves the same. Calling
 * preinit again repeats every addIntegrationProcessor call with fresh processor instances.
 */
public class HibernatePlugin implements Plugin {

  /**
   * Holds the same text that ServiceRegistryHelper passes to LoggerFactory.getLogger, whereas
   * ReplayRecorder and PersistenceUnitURLUtil log under "Hibernate".
   */
  public static final String LOGGER_PRODUCT_PREFIX = "Hibernate5";

  /**
   * Only the property key is kept here; unlike CHECK_CLASS_STRUCTURE below, this class does not
   * read the property's value.
   */
  public static final String PROPERTY_HIBERNATE_TRACK = "rebel.hibernate.track";

  /**
   * Read once, when this class is initialized, and false when the property is not set. Changing
   * the configuration afterwards does not change this constant.
   */
  public static final boolean CHECK_CLASS_STRUCTURE = ConfigurationFactory.getInstance()
      .getBoolean("rebel.hibernate.check_class_structure", false);

  /**
   * Registers every class processor this plugin contributes. Each registration gets its own new
   * processor instance, and all of them are bound to the plugin's class loader cl.
   */
  public void preinit() {
    // The loader that loaded this plugin. It is passed unchanged to every registration below.
    final ClassLoader cl = getClass().getClassLoader();
    // Fetched once and reused for every registration below, so all processors go to the
    // Integration instance that IntegrationFactory returned at this point.
    Integration integration = IntegrationFactory.getInstance();

    // Each registration takes a loader, then either one class name or a String[] of names, then
    // the processor. Session factories are what the replay code rebuilds:
    // ReplayRecorder.methodExit hands itself to a returned JrWrappableSessionFactory when its
    // recording was standalone, and __buildTarget reruns the recorded calls to produce a new
    // factory.
    integration.addIntegrationProcessor(cl, "org.hibernate.internal.SessionFactoryImpl", new SessionFactoryImplCBP());
    // The same ConfigurationCBP instance is shared by Hibernate's Configuration and Spring's
    // LocalSessionFactoryBuilder. Any change to that processor has to suit both classes.
    integration.addIntegrationProcessor(cl, new String[] { "org.hibernate.cfg.Configuration",
        "org.springframework.orm.hibernate5.LocalSessionFactoryBuilder" }, new ConfigurationCBP());
    // MetadataSources is Hibernate 5's native bootstrap entry point, separate from the
    // Configuration pair above, and it gets its own processor rather than sharing
    // ConfigurationCBP.
    integration.addIntegrationProcessor(cl, "org.hibernate.boot.MetadataSources", new MetadataSourcesCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.boot.internal.StandardJpaScanEnvironmentImpl",
        new StandardJpaScanEnvironmentImplCBP());
    // Given as a one-element array, so this processor is bound to this single name only; the array
    // form is what lets other registrations in this method cover several names with one processor.
    integration.addIntegrationProcessor(cl, new String[] { "org.hibernate.jpa.HibernatePersistenceProvider" },
        new HibernatePersistenceProviderCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.engine.internal.StatefulPersistenceContext",
        new StatefulPersistenceContextCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.proxy.AbstractLazyInitializer",
        new AbstractLazyInitializerCBP());
    // ServiceRegistryHelper.reinjectServices acts only on registries that are
    // JrAbstractServiceRegistry instances. It walks the old and new parent chains level by level
    // and calls jrReinjectServices on the old registry at each level.
    integration.addIntegrationProcessor(cl, "org.hibernate.service.internal.AbstractServiceRegistryImpl",
        new AbstractServiceRegistryImplCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.internal.NonContextualJdbcConnectionAccess",
        new NonContextualJdbcConnectionAccessCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.internal.ContextualJdbcConnectionAccess",
        new ContextualJdbcConnectionAccessCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.internal.AbstractSharedSessionContract",
        new AbstractSharedSessionContractCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.engine.spi.NamedQueryDefinition",
        new NamedQueryDefinitionCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.internal.schemagen.JpaSchemaGenerator",
        new JpaSchemaGeneratorCBP());
    // SessionFactoryBuilderImpl is also the class whose presence checkDependencies requires, so
    // the plugin's marker class is one of its own targets.
    integration.addIntegrationProcessor(cl, "org.hibernate.boot.internal.SessionFactoryBuilderImpl",
        new SessionFactoryBuilderImplCBP());
    // AbstractScannerImpl, StandardArchiveDescriptorFactory, and the archive descriptor, entry
    // handler and ScanResultCollector registrations further down all target Hibernate's archive
    // scanning. PersistenceUnitURLUtil holds the per-thread scan-disable and original-URL switches
    // used during that scanning.
    integration.addIntegrationProcessor(cl, "org.hibernate.boot.archive.scan.spi.AbstractScannerImpl",
        new AbstractScannerImplCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.boot.archive.internal.StandardArchiveDescriptorFactory",
        new StandardArchiveDescriptorFactoryCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.resource.beans.container.internal.CdiBeanContainerBuilder",
        new CdiBeanContainerBuilderCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.event.spi.jpa.ListenerFactoryBuilder",
        new ListenerFactoryBuilderCBP());
    // One processor is registered under two class names, the nested
    // AbstractSessionImpl$JdbcSessionContextImpl and the top-level JdbcSessionContextImpl. It
    // applies to whichever of the two names the loaded Hibernate provides, so
    // JdbcSessionContextImplCBP must cope with either class.
    integration.addIntegrationProcessor(cl, new String[] {
        "org.hibernate.internal.AbstractSessionImpl$JdbcSessionContextImpl",
        "org.hibernate.internal.JdbcSessionContextImpl" }, new JdbcSessionContextImplCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.cfg.beanvalidation.TypeSafeActivator",
        new TypeSafeActivatorCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.internal.EntityManagerFactoryImpl",
        new EntityManagerFactoryImplCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.boot.archive.scan.spi.ClassFileArchiveEntryHandler",
        new ClassFileArchiveEntryHandlerCBP());
    // Descriptor and parser of persistence.xml. PersistenceUnitURLUtil.checkForRootURLScanningBug
    // logs and returns true when a unit's original root URL is null, meaning the classes found
    // there are not to be added to the unit as unlisted classes.
    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.boot.internal.ParsedPersistenceXmlDescriptor",
        new ParsedPersistenceXmlDescriptorCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.boot.internal.PersistenceXmlParser",
        new PersistenceXmlParserCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.boot.archive.scan.internal.ScanResultCollector",
        new ScanResultCollectorCBP());
    // The class name is split over two lines only to keep the line short. It is one fully
    // qualified name.
    integration.addIntegrationProcessor(cl,
        "org.hibernate.cache.ehcache.internal.strategy.AbstractReadWriteEhcacheAccessStrategy",
        new AbstractReadWriteEhcacheAccessStrategyCBP());
    // JrCacheEntry gives a second-level cache entry setExpired and isExpired, the pair by which an
    // entry of a reloaded entity class is marked and later recognised as stale.
    integration.addIntegrationProcessor(cl, "org.hibernate.cache.spi.entry.StandardCacheEntryImpl",
        new StandardCacheEntryImplCBP());
    // Registrations are not limited to Hibernate packages. Infinispan classes are listed here, and
    // Grails and Spring classes appear elsewhere in this method, each with its own processor.
    integration.addIntegrationProcessor(cl, "org.infinispan.cache.impl.CacheImpl", new CacheImplCBP());
    integration.addIntegrationProcessor(cl, "org.infinispan.manager.DefaultCacheManager",
        new DefaultCacheManagerCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.boot.archive.internal.ExplodedArchiveDescriptor",
        new ExplodedArchiveDescriptorCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.boot.archive.internal.FileInputStreamAccess",
        new FileInputStreamAccessCBP());
    // XML mapping sources read from a File and from a URL. ReplayRecorder.methodEnter likewise
    // turns File and URL arguments into monitored configuration URLs.
    integration.addIntegrationProcessor(cl, "org.hibernate.boot.jaxb.internal.FileXmlSource", new FileXmlSourceCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.boot.jaxb.internal.UrlXmlSource", new UrlXmlSourceCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.tool.schema.spi.SchemaManagementToolCoordinator",
        new SchemaManagementToolCoordinatorCBP());
    // Hibernate Search also lives under org.hibernate, but checkDependencies does not test for it,
    // so this registration, like every other, is made whatever libraries are present.
    integration.addIntegrationProcessor(cl, "org.hibernate.search.backend.impl.lucene.IndexWriterHolder",
        new IndexWriterHolderCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.cfg.beanvalidation.TypeSafeActivator",
        new TypeSafeActivatorCBP());
    integration.addIntegrationProcessor(cl,
        "org.hibernate.boot.model.source.internal.annotations.AnnotationMetadataSourceProcessorImpl",
        new AnnotationMetadataSourceProcessorImplCBP());
    // Entity inheritance ordering. CustomList, whose contains() is a count lookup rather than a
    // walk over the list, is meant for the lists Hibernate builds while ordering entity
    // hierarchies.
    integration.addIntegrationProcessor(cl, "org.hibernate.cfg.InheritanceState", new InheritanceStateCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.boot.internal.EntityManagerFactoryBuilderImpl",
        new EntityManagerFactoryBuilderImplCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.metamodel.internal.MetadataContext",
        new MetadataContextCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.event.internal.jpa.CallbackBuilderLegacyImpl",
        new CallbackBuilderLegacyImplCBP());
    // Both proxy back ends are registered independently, Javassist here and Byte Buddy a few lines
    // below, so neither registration depends on which back end the application's Hibernate uses.
    integration.addIntegrationProcessor(cl, "org.hibernate.proxy.pojo.javassist.JavassistProxyFactory",
        new JavassistProxyFactoryCBP());
    // Part of the GORM support, so its processor comes from the gorm package rather than cbp.
    integration.addIntegrationProcessor(cl,
        "org.syvarel.orm.hibernate.connections.HibernateConnectionSourceFactory",
        new HibernateConnectionSourceFactoryCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.engine.jdbc.spi.SqlStatementLogger",
        new SqlStatementLoggerCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.bytecode.internal.bytebuddy.ByteBuddyState",
        new ByteBuddyStateCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.boot.spi.XmlMappingBinderAccess",
        new XmlMappingBinderAccessCBP());
    // These two names come from the application server's JPA module in package
    // org.jboss.as.jpa.hibernate5, not from Hibernate, and each is bound to its own processor like
    // the rest.
    integration.addIntegrationProcessor(cl, "org.jboss.as.jpa.hibernate5.TwoPhaseBootstrapImpl",
        new TwoPhaseBootstrapImplCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.as.jpa.hibernate5.VirtualFileSystemArchiveDescriptor",
        new VirtualFileSystemArchiveDescriptorCBP());
    // Last registration: the JTS transaction manager from the com.arjuna package. Nothing follows
    // it, so preinit ends with every processor created and handed to the Integration, keeping no
    // reference to any of them.
    integration.addIntegrationProcessor(cl, "com.arjuna.ats.internal.jta.transaction.jts.TransactionManagerImple",
        new ArjunaTransactionManagerImpleCBP());
  }

  /**
   * All three lookups go through crs by class name. Because && stops at the first failing test,
   * neither Grails name is looked up when SessionFactoryBuilderImpl is absent.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Returns true only when all three checks hold. SessionFactoryBuilderImpl must be present, and
    // neither of the two org.codehaus.groovy.grails classes may be visible through crs. If either
    // Grails class is present, the plugin stays off even when Hibernate 5 is on the classpath.
    return crs.getClassResource("org.hibernate.boot.internal.SessionFactoryBuilderImpl") != null &&
        crs.getClassResource("org.codehaus.groovy.grails.cli.fork.ForkedGrailsProcess") == null &&
        crs.getClassResource("org.codehaus.groovy.grails.core.io.SpringResource") == null;
  }

  /**
   * This identifier is fixed, and the display name and description are kept separate from it.
   */
  public String getId() {
    // A literal, so every call on every instance yields the same id, whatever getName or
    // getDescription return.
    return "hibernate5_plugin";
  }

  public String getName() {
    // Display name only; changing it leaves the id from getId untouched.
    return "Hibernate 5 plugin";
  }

  /**
   * The first item covers rebuilding the SessionFactory after changes to mapping files or
   * annotated classes. The second covers the two switches for automatic schema updates,
   * hbm2ddl.auto=update and Spring's schemaUpdate=true. The third states the limits of what is
   * captured.
   */
  public String getDescription() {
    // Returned as a single string of HTML <li> items built by concatenation, so each fragment must
    // keep its tags balanced.
    return "<li>Enables configuration reloading (rebuilding of Hibernate's SessionFactory) when updates are detected " +
        "to underlying configuration resources (either XML mapping files or model classes with JPA annotations).</li>" +
        "<li>Enables automatic schema updating if hibernate.hbm2ddl.auto=update or schemaUpdate=true on org.springframework.orm.hibernate5.LocalSessionFactoryBean.</li>" +
        "<li><em>Limitations:</em> The SessionFactory rebuilding works when it is being built through classes HibernatePersistence, " +
        "HibernateService, org.jboss.hibernate.jmx.Hibernate or org.springframework.orm.hibernate3.LocalSessionFactoryBean. " +
        "All classes that create SessionFactory instances have to be handled separately. If user creates SessionFactory " +
        "in his own code, the integration won't capture that.</li>";
  }

  public String getAuthor() {
    // No author is reported, so callers receive null.
    return null;
  }

  /**
   * No website is reported, so callers receive null.
   */
  public String getWebsite() {
    return null;
  }

}
