/*
 * Registers class processors with the agent's Integration, keyed by the names of Spring bean,
 * context, JMX, expression-language and security classes, plus a few JSF scope-mapping and vendor
 * post-processor classes. The host calls checkDependencies to decide whether the plugin applies.
 * preinit then takes the Integration singleton and this plugin's own class loader, and pairs each
 * target class name, or array of alternative names, with a new processor instance. Two
 * registrations depend on state read during preinit: a configuration flag and whether the Spring
 * logger is enabled. The remaining methods return fixed identity and description strings, and
 * leave author and website null.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.AbstractApplicationContextCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.AbstractAutowireCapableBeanFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.AbstractBeanDefinitionCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.AbstractBeanFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.AutowiredAnnotationBeanPostProcessorCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.AutowiredMethodElementCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.AutowiredPropertyCacheCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.BeanDefinitionHolderCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.BeanDefinitionParserDelegateCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.BeanDefinitionReaderUtilsCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.BeanDefinitionValueResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.CachedIntrospectionResultsCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.ClassPathBeanDefinitionScannerCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.ConfigurationClassBeanDefinitionReaderCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.CustomScopeAnnotationConfigurerCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.DefaultListableBeanFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.DefaultSingletonBeanRegistryCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.HybrisWebApplicationBeanFactoryPostProcessorCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.InjectionMetadataCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.InjectionPropertySkippingCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.LifecycleMetadataCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.MBeanExporterCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.MBeanRegistrationSupportCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.MutablePropertyValuesCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.PlaceholderConfigurerSupportCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.PropertiesFactoryBeanCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.PropertyOrFieldReferenceCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.PropertyValueCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.SimpleInstantiationStrategyCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.TypedStringValueCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.XmlBeanDefinitionReaderCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.XmlBeanFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.GlobalMethodSecurityBeanDefinitionParserCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.HttpSecurityBeanDefinitionParserCBP;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.PropertyResourceConfigurerCBP;

/**
 * Plugin entry point. preinit registers one processor per Spring (or related) class, keyed by that
 * class's fully qualified name and this plugin's class loader.
 */
public class SpringBeansPlugin implements Plugin {

  /**
   * Shared logger under the name Spring. It is public static, so other classes can log through it.
   * preinit calls isEnabled on it to decide whether the placeholder processor is registered.
   */
  public static final Logger log = LoggerFactory.getLogger("Spring");

  public void preinit() {
    // Fetched once and reused by every registration below, so all processors go to the same
    // Integration instance.
    Integration integration = IntegrationFactory.getInstance();
    // The loader of this plugin class, not an application loader, is passed as the first argument
    // of every registration in this method.
    ClassLoader cl = SpringBeansPlugin.class.getClassLoader();
    // Target classes are named by strings, so this method holds no compile-time reference to the
    // Spring classes it registers for. Only the processor classes are imported.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor",
        new AutowiredAnnotationBeanPostProcessorCBP());
    // Registered unconditionally like the Spring entries. Nothing here checks whether that vendor
    // class exists in the application.
    integration.addIntegrationProcessor(cl, "de.hybris.platform.spring.ctx.HybrisWebApplicationBeanFactoryPostProcessor",
        new HybrisWebApplicationBeanFactoryPostProcessorCBP());

    // Uses the same processor type as the CustomScopeAnnotationConfigurer registration that
    // follows, but each registration gets its own new instance.
    integration.addIntegrationProcessor(cl, "org.joinfaces.annotations.JsfCdiToSpringBeanFactoryPostProcessor",
        new CustomScopeAnnotationConfigurerCBP());

    // One registration covers both package locations of CustomScopeAnnotationConfigurer, so
    // whichever one is on the classpath gets the processor.
    integration.addIntegrationProcessor(cl,
            new String[]{
                    "org.joinfaces.autoconfigure.integration.CustomScopeAnnotationConfigurer",
                    "org.joinfaces.autoconfigure.scopemapping.CustomScopeAnnotationConfigurer"
            },
            new CustomScopeAnnotationConfigurerCBP());

    // Nested classes are named with a $ separator, so InjectionMetadata, its InjectedElement and
    // the nested autowired elements are distinct class names. Each needs its own registration
    // further down.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.annotation.InjectionMetadata",
        new InjectionMetadataCBP());
    // Takes no constructor argument. Which class it acts on comes only from the name string it is
    // paired with.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.SimpleInstantiationStrategy",
        new SimpleInstantiationStrategyCBP());
    // The constructor argument names the cache field of the target element: cachedFieldValue for
    // field elements and cachedMethodArguments for method elements.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor$AutowiredFieldElement",
        new AutowiredPropertyCacheCBP("cachedFieldValue"));
    // Same processor class as the field-element registration, but a separate instance holding a
    // different field name, one per nested class.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor$AutowiredMethodElement",
        new AutowiredPropertyCacheCBP("cachedMethodArguments"));
    
    // AutowiredMethodElement is registered three times, for its cache field, for inject and for
    // its own processor. Keep the three registrations together when editing.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor$AutowiredMethodElement",
            new InjectionPropertySkippingCBP("inject"));
    
    // Third of the three AutowiredMethodElement registrations, and the only one of them that takes
    // no constructor argument.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor$AutowiredMethodElement",
            new AutowiredMethodElementCBP());

    // The argument is a method of the target class: checkPropertySkipping here, and inject on
    // AutowiredMethodElement above.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.annotation.InjectionMetadata$InjectedElement",
        new InjectionPropertySkippingCBP("checkPropertySkipping"));
    // CachedIntrospectionResults, MutablePropertyValues and PropertyValue live in
    // org.springframework.beans itself. The entries after them target the factory subpackages.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.CachedIntrospectionResults",
        new CachedIntrospectionResultsCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.beans.MutablePropertyValues",
        new MutablePropertyValuesCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.beans.PropertyValue",
        new PropertyValueCBP());
    // The bean-definition base class gets its own processor. RootBeanDefinition, a separate class
    // name, is registered on its own further down.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.AbstractBeanDefinition",
        new AbstractBeanDefinitionCBP());
    // AbstractBeanFactory and its subclasses AbstractAutowireCapableBeanFactory and
    // DefaultListableBeanFactory each get a separate registration, each with its own processor
    // class.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.AbstractBeanFactory",
        new AbstractBeanFactoryCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.BeanDefinitionReaderUtils",
        new BeanDefinitionReaderUtilsCBP());
    // DefaultSingletonBeanRegistry is registered apart from the factory classes, with its own
    // processor.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.DefaultSingletonBeanRegistry",
        new DefaultSingletonBeanRegistryCBP());
    // The XML reader and the XML parser delegate are registered one after the other, each with its
    // own processor. XmlBeanFactory follows further down.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.xml.XmlBeanDefinitionReader",
        new XmlBeanDefinitionReaderCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.xml.BeanDefinitionParserDelegate",
            new BeanDefinitionParserDelegateCBP());
    // This is the class whose resource checkDependencies looks up. Whenever the plugin is enabled,
    // this processor's target was visible through the resource source.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.DefaultListableBeanFactory",
            new DefaultListableBeanFactoryCBP());
    // PropertiesFactoryBean and PropertyResourceConfigurer, both in factory.config, are registered
    // next to each other, each with its own processor.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.config.PropertiesFactoryBean",
            new PropertiesFactoryBeanCBP());
    // This processor is imported from org.zeroturnaround.javarebel.spring.beans, unlike the
    // others, which come from the cbp package.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.config.PropertyResourceConfigurer",
            new PropertyResourceConfigurerCBP());
    // A subclass of AbstractBeanFactory, registered under its own name. The base-class
    // registration above is a separate entry.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.AbstractAutowireCapableBeanFactory",
            new AbstractAutowireCapableBeanFactoryCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.config.BeanDefinitionHolder",
            new BeanDefinitionHolderCBP());
    // BeanDefinitionValueResolver and TypedStringValue are registered separately. Each call passes
    // a single class name.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.BeanDefinitionValueResolver",
            new BeanDefinitionValueResolverCBP());
    // Completes the XML-related entries, together with XmlBeanDefinitionReader and
    // BeanDefinitionParserDelegate above.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.xml.XmlBeanFactory",
            new XmlBeanFactoryCBP());
    // First entry outside the beans packages. From here on the names reach into Spring's context,
    // jmx, expression and security packages.
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.AbstractApplicationContext",
            new AbstractApplicationContextCBP());
    // RootBeanDefinitionCBP and JsfCdiToSpringBeanFactoryPostProcessorCBP have no import, so they
    // resolve from this plugin's own package.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.RootBeanDefinition",
            new RootBeanDefinitionCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.config.TypedStringValue",
            new TypedStringValueCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.PostProcessorRegistrationDelegate",
            new PostProcessorRegistrationDelegateCBP());
    // The two annotation-config classes, the classpath scanner and the configuration-class reader,
    // are registered one after the other with separate processors.
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ClassPathBeanDefinitionScanner",
            new ClassPathBeanDefinitionScannerCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ConfigurationClassBeanDefinitionReader",
            new ConfigurationClassBeanDefinitionReaderCBP());
    // The exporter and its registration-support class are registered separately, each with its own
    // processor class.
    integration.addIntegrationProcessor(cl, "org.springframework.jmx.export.MBeanExporter",
            new MBeanExporterCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.jmx.support.MBeanRegistrationSupport",
            new MBeanRegistrationSupportCBP());
    // The only expression-language class in the list, a node of the SpEL syntax tree.
    integration.addIntegrationProcessor(cl, "org.springframework.expression.spel.ast.PropertyOrFieldReference",
            new PropertyOrFieldReferenceCBP());
    // The two security parser processors are imported from the integration.spring.cbp package
    // rather than integration.spring.beans.cbp.
    integration.addIntegrationProcessor(cl, "org.springframework.security.config.GlobalMethodSecurityBeanDefinitionParser",
            new GlobalMethodSecurityBeanDefinitionParserCBP());
    // As with the CustomScopeAnnotationConfigurer entry, two package locations of the same simple
    // class name share one processor instance.
    integration.addIntegrationProcessor(cl,
            new String[]{
                    "org.springframework.security.config.HttpSecurityBeanDefinitionParser",
                    "org.springframework.security.config.http.HttpSecurityBeanDefinitionParser"
            },
            new HttpSecurityBeanDefinitionParserCBP());

    // The flag is read once, during preinit. When it is set, LifecycleMetadata gets no processor
    // and Spring's own post-construct handling runs unchanged.
    if (!SpringPluginConfiguration.RERUN_POSTCONSTRUCT_METHODS) {
      // prevents re-executing @PostConstruct methods of previously defined beans
      integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.annotation.InitDestroyAnnotationBeanPostProcessor$LifecycleMetadata",
              new LifecycleMetadataCBP());
    }

    // Registered only when the Spring logger is enabled. With logging off,
    // PlaceholderConfigurerSupport is left unprocessed.
    if (log.isEnabled()) {
      // The logger state is read only at this point of preinit. Nothing else in this class adds
      // this registration later.
      integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.config.PlaceholderConfigurerSupport",
              new PlaceholderConfigurerSupportCBP());
    }
  }

  /**
   * The plugin is enabled only if the DefaultListableBeanFactory class resource is visible through
   * crs. The check looks up the resource without loading the class, and cl is not consulted.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Returns true exactly when getClassResource returns non-null for this one name. Whether any
    // other Spring class is present has no effect on the result.
    return (crs.getClassResource("org.springframework.beans.factory.support.DefaultListableBeanFactory") != null);
  }

  /**
   * Constant id. It is independent of the Spring logger name above, so changing one does not
   * change the other.
   */
  public String getId() {
    return "spring_plugin";
  }

  /**
   * Display name, kept separate from the id returned by getId.
   */
  public String getName() {
    return "Spring Bean Plugin";
  }

  /**
   * The description is a series of HTML list items joined into one string. Keep each item's tags
   * balanced.
   */
  public String getDescription() {
    // Because every part is a string literal, the concatenation is folded into one compile-time
    // constant. Each call returns the same four list items, and no enclosing list tag is included.
    return "<li>Monitors Spring bean definitions in xml-files, reloads them when changed.</li>" +
        "<li>Monitors packages that could contain Spring beans defined by annotations. " +
        "If new beans (or changes to old ones) are seen, reloads them.</li>" +
        "<li>Makes Spring re-do the bean auto-wiring and singleton bean configuration.</li>" +
        "<li>Disables caches for properties that are replaced for property placeholders " +
        "in Spring's XML configuration files. " +
        "When underlying properties files have changed, " +
        "new values will be inserted on next reloading of these Spring beans.</li>";
  }

  /**
   * Returns null rather than an empty string, so any caller reading the author gets null.
   */
  public String getAuthor() {
    return null;
  }

  /**
   * Also null, like getAuthor. No website is given for the plugin.
   */
  public String getWebsite() {
    return null;
  }
}
