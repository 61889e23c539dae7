/*
 * Registers bytecode processors that rewrite Spring ORM classes (JPA factory beans, vendor
 * adapters, persistence-unit handling and Hibernate session factory beans) as they are loaded.
 * preinit hands each target class name and its processor to the shared Integration instance. It
 * passes this plugin's own class loader with every registration. checkDependencies decides whether
 * the plugin applies at all, by checking that the Spring JPA factory bean class is on the
 * application's class path. The remaining methods only return fixed identity strings or null.
 */
package org.zeroturnaround.javarebel.integration.spring.orm;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.orm.cbp.AbstractEntityManagerFactoryBeanCBP;
import org.zeroturnaround.javarebel.integration.spring.orm.cbp.AbstractJpaVendorAdapterCBP;
import org.zeroturnaround.javarebel.integration.spring.orm.cbp.DefaultPersistenceUnitManagerCBP;
import org.zeroturnaround.javarebel.integration.spring.orm.cbp.EntityManagerFactoryAccessorCBP;
import org.zeroturnaround.javarebel.integration.spring.orm.cbp.HibernateJpaVendorAdapterCBP;
import org.zeroturnaround.javarebel.integration.spring.orm.cbp.LocalContainerEntityManagerFactoryBeanCBP;
import org.zeroturnaround.javarebel.integration.spring.orm.cbp.LocalSessionFactoryBean3CBP;
import org.zeroturnaround.javarebel.integration.spring.orm.cbp.LocalSessionFactoryBeanCBP;
import org.zeroturnaround.javarebel.integration.spring.orm.cbp.OpenEntityManagerInViewFilterCBP;
import org.zeroturnaround.javarebel.integration.spring.orm.cbp.PersistenceAnnotationBeanPostProcessorCBP;
import org.zeroturnaround.javarebel.integration.spring.orm.cbp.PersistenceElementCBP;
import org.zeroturnaround.javarebel.integration.spring.orm.cbp.PersistenceManagedTypesScannerCBP;
import org.zeroturnaround.javarebel.integration.spring.orm.cbp.PersistenceUnitReaderCBP;
import org.zeroturnaround.javarebel.integration.spring.orm.cbp.SharedEntityManagerInvocationHandlerCBP;
import org.zeroturnaround.javarebel.integration.spring.orm.cbp.SimplePersistenceManagedTypesCBP;
import org.zeroturnaround.javarebel.integration.spring.orm.cbp.SpringHibernateJpaPersistenceProviderCBP;
import org.zeroturnaround.javarebel.integration.spring.orm.cbp.SpringPersistenceUnitInfoCBP;

public class SpringOrmPlugin implements Plugin {

  /**
   * Logger name shared with the processors: AbstractEntityManagerFactoryBeanCBP uses it for its
   * own logger and for the logger field it injects, and DefaultPersistenceUnitManagerCBP uses it
   * in its injected trace call.
   */
  public static final String LOGGER_PRODUCT_PREFIX = "Spring-ORM";

  /**
   * Each call below only registers a processor under a class name; no class is touched here. Each
   * processor runs when a class with that name is loaded.
   */
  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    // The plugin's own class loader goes with every registration, not the application's loader.
    ClassLoader cl = SpringOrmPlugin.class.getClassLoader();

    integration.addIntegrationProcessor(cl, "org.springframework.orm.jpa.AbstractEntityManagerFactoryBean", new AbstractEntityManagerFactoryBeanCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.orm.jpa.vendor.AbstractJpaVendorAdapter", new AbstractJpaVendorAdapterCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter", new HibernateJpaVendorAdapterCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.orm.jpa.support.OpenEntityManagerInViewFilter", new OpenEntityManagerInViewFilterCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.orm.jpa.support.PersistenceAnnotationBeanPostProcessor", new PersistenceAnnotationBeanPostProcessorCBP());
    // Nested classes are named in binary form with '$', the form the registration expects for
    // inner classes.
    integration.addIntegrationProcessor(cl, "org.springframework.orm.jpa.support.PersistenceAnnotationBeanPostProcessor$PersistenceElement", new PersistenceElementCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.orm.jpa.SharedEntityManagerCreator$SharedEntityManagerInvocationHandler", new SharedEntityManagerInvocationHandlerCBP());
    // These persistenceunit processors work on how persistence units are found and scanned, for
    // example which class path root counts as the default.
    integration.addIntegrationProcessor(cl, "org.springframework.orm.jpa.persistenceunit.DefaultPersistenceUnitManager", new DefaultPersistenceUnitManagerCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.orm.jpa.persistenceunit.PersistenceUnitReader", new PersistenceUnitReaderCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.orm.jpa.persistenceunit.PersistenceManagedTypesScanner", new PersistenceManagedTypesScannerCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.orm.jpa.persistenceunit.SimplePersistenceManagedTypes", new SimplePersistenceManagedTypesCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.orm.jpa.persistenceunit.SpringPersistenceUnitInfo", new SpringPersistenceUnitInfoCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean", new LocalContainerEntityManagerFactoryBeanCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.orm.jpa.EntityManagerFactoryAccessor", new EntityManagerFactoryAccessorCBP());


    //
    // hibernate3 support 
    //
    integration.addIntegrationProcessor(cl, "org.springframework.orm.hibernate3.LocalSessionFactoryBean", new LocalSessionFactoryBean3CBP());

    //
    // hibernate4 and hibernate5 support  
    //
    integration.addIntegrationProcessor(cl, new String[]{
      "org.springframework.orm.hibernate4.LocalSessionFactoryBean",
      "org.springframework.orm.hibernate5.LocalSessionFactoryBean"
    }, new LocalSessionFactoryBeanCBP());

    // A single processor instance serves both provider class names, so whichever of the two names
    // is present gets the same rewrite.
    integration.addIntegrationProcessor(cl, new String[]{
      "org.springframework.orm.jpa.vendor.SpringHibernateJpaPersistenceProvider",
      "org.springframework.orm.jpa.vendor.SpringHibernateEjbPersistenceProvider"
    }, new SpringHibernateJpaPersistenceProviderCBP());

  }

  /**
   * Looks the class up as a resource through crs and does not load it. The result is false only
   * when the lookup returns null, which turns the whole plugin off.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.springframework.orm.jpa.AbstractEntityManagerFactoryBean") != null;
  }

  public String getId() {
    return "spring_plugin";
  }

  public String getName() {
    return "Spring ORM Plugin";
  }

  /**
   * Description, author and website are left null.
   */
  public String getDescription() {
    return null;
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

}
