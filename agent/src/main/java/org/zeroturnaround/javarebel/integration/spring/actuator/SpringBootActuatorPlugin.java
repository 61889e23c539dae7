/*
 * Patches Spring Boot Actuator classes as they are loaded, so that endpoints and health
 * contributors follow changed Spring beans. preinit gets the shared Integration and this plugin's
 * class loader, then registers one bytecode processor per Actuator class name: first the Spring
 * Boot 1 set, then the Spring Boot 2 set. The two sets name disjoint classes. checkDependencies
 * switches the plugin on only when Actuator marker classes are found and both the Spring and
 * Spring Boot plugins are enabled. The remaining methods return fixed identity strings.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.AbstractWebMvcEndpointHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.AnnotationEndpointDiscovererCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.AnnotationEndpointDiscovererDiscoveredEndpointCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.CompositeHealthIndicatorCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.DefaultHealthContributorRegistryCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.EndPointInfoCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.EndpointAutoConfigurationCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.EndpointDiscovererCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.EndpointDiscovererEndPointBeanCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.EndpointHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.EndpointMBeanExporterCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.EndpointMvcAdapterCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.EnvironmentEndpointCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.HealthContributorRegistryAutoConfigurationCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.HealthEndpointAutoConfigurationCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.HealthEndpointConfigurationCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.HealthEndpointWebExtensionConfigurationServletWebHealthConfiguration;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.HealthMvcEndpointCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.HealthWebEndpointManagementContextConfigurationServletWebHealthConfigurationCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.InfoEndpointAutoConfigurationCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.InfoEndpointCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.MvcEndpointsCBP;
import org.zeroturnaround.javarebel.integration.spring.actuator.cbp.WebEndpointPropertiesCBP;

public class SpringBootActuatorPlugin implements Plugin {

  /**
   * Used here as the logger name, and by DefaultHealthContributorRegistryCBP as the name of the
   * logger field it injects into the registry.
   */
  public static final String PRODUCT_PREFIX = "Spring-Boot-Actuator";
  private static Logger log = LoggerFactory.getLogger(PRODUCT_PREFIX);

  /**
   * Reads the boolean configuration key rebel.enable_test_hacks from the current configuration.
   */
  private static boolean isTesting() {
    return ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");
  }

  /**
   * Evaluated once, when the class is initialized, so a later change to the setting has no effect.
   * It only decides whether the JMX exporter processor in patchSpringBoot1 is registered.
   */
  public final static boolean TEST_HACKS = isTesting();

  @Override
  public void preinit() {

    // Both patch sets share this Integration and the loader of the plugin class itself.
    final Integration integration = IntegrationFactory.getInstance();
    final ClassLoader cl = SpringBootActuatorPlugin.class.getClassLoader();
    patchSpringBoot1(integration, cl); // spring boot 1
    patchSpringBoot2(integration, cl); // spring boot 2
  }

  /**
   * Boot 1 processors cover the endpoint autoconfiguration, the health MVC endpoint, the MVC
   * adapters, the handler mappings and the MvcEndpoints collection.
   */
  private void patchSpringBoot1(final Integration integration, final ClassLoader cl) {
    integration.addIntegrationProcessor(cl, "org.springframework.boot.actuate.autoconfigure.EndpointAutoConfiguration",
        new EndpointAutoConfigurationCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.boot.actuate.endpoint.mvc.HealthMvcEndpoint",
        new HealthMvcEndpointCBP());
    // The array form gives one processor instance to both the concrete adapter and its abstract
    // base.
    integration.addIntegrationProcessor(cl, new String[]{
        "org.springframework.boot.actuate.endpoint.mvc.EndpointMvcAdapter",
        "org.springframework.boot.actuate.endpoint.mvc.AbstractEndpointMvcAdapter"
    }, new EndpointMvcAdapterCBP());
    // The same pairing applies to the concrete and abstract handler mapping.
    integration.addIntegrationProcessor(cl, new String[]{
        "org.springframework.boot.actuate.endpoint.mvc.EndpointHandlerMapping",
        "org.springframework.boot.actuate.endpoint.mvc.AbstractEndpointHandlerMapping"},
        new EndpointHandlerMappingCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.boot.actuate.endpoint.mvc.MvcEndpoints",
        new MvcEndpointsCBP());
    // The JMX endpoint exporter is only patched when test hacks are on.
    if (TEST_HACKS) {
      integration.addIntegrationProcessor(cl, "org.springframework.boot.actuate.endpoint.jmx.EndpointMBeanExporter",
              new EndpointMBeanExporterCBP());
    }
  }

  /**
   * Boot 2 processors cover the discovery of annotated endpoints, the web MVC handler mapping, the
   * health and info autoconfiguration, and the health contributor registry.
   */
  private void patchSpringBoot2(final Integration integration, final ClassLoader cl) {
    // The two names share a simple class name in different packages, so one processor serves
    // whichever of them the application contains.
    integration.addIntegrationProcessor(cl, new String[]{
                    "org.springframework.boot.webmvc.actuate.endpoint.web.AbstractWebMvcEndpointHandlerMapping",
                    "org.springframework.boot.actuate.endpoint.web.servlet.AbstractWebMvcEndpointHandlerMapping"
            },
            new AbstractWebMvcEndpointHandlerMappingCBP());

    integration.addIntegrationProcessor(cl,
            "org.springframework.boot.actuate.endpoint.annotation.AnnotationEndpointDiscoverer",
            new AnnotationEndpointDiscovererCBP());

    integration.addIntegrationProcessor(cl,
            "org.springframework.boot.actuate.endpoint.annotation.AnnotationEndpointDiscoverer$DiscoveredEndpoint",
            new AnnotationEndpointDiscovererDiscoveredEndpointCBP());

    integration.addIntegrationProcessor(cl,
            "org.springframework.boot.actuate.endpoint.annotation.EndpointDiscoverer",
            new EndpointDiscovererCBP());

    integration.addIntegrationProcessor(cl,
            "org.springframework.boot.actuate.endpoint.annotation.EndpointDiscoverer$EndpointBean",
            new EndpointDiscovererEndPointBeanCBP());

    integration.addIntegrationProcessor(cl,
            "org.springframework.boot.actuate.endpoint.EndpointInfo",
            new EndPointInfoCBP());

    integration.addIntegrationProcessor(cl,
            "org.springframework.boot.actuate.autoconfigure.health.HealthEndpointAutoConfiguration",
            new HealthEndpointAutoConfigurationCBP());

    integration.addIntegrationProcessor(cl,
            "org.springframework.boot.actuate.autoconfigure.health.HealthEndpointWebExtensionConfiguration$ServletWebHealthConfiguration",
            new HealthEndpointWebExtensionConfigurationServletWebHealthConfiguration());

    integration.addIntegrationProcessor(cl,
            "org.springframework.boot.actuate.autoconfigure.health.HealthEndpointConfiguration",
            new HealthEndpointConfigurationCBP());

    integration.addIntegrationProcessor(cl,
            "org.springframework.boot.actuate.autoconfigure.health.HealthWebEndpointManagementContextConfiguration$ServletWebHealthConfiguration",
            new HealthWebEndpointManagementContextConfigurationServletWebHealthConfigurationCBP());

    integration.addIntegrationProcessor(cl,
            "org.springframework.boot.actuate.health.CompositeHealthIndicator",
            new CompositeHealthIndicatorCBP());

    // Like the handler mapping, the registry has two candidate packages.
    // DefaultHealthContributorRegistryCBP picks its HealthContributor import from the package of
    // the class it receives.
    integration.addIntegrationProcessor(cl,
            new String[]{
                    "org.springframework.boot.health.registry.DefaultHealthContributorRegistry",
                    "org.springframework.boot.actuate.health.DefaultHealthContributorRegistry"
            },
            new DefaultHealthContributorRegistryCBP());

    // The processor for this autoconfiguration passes the bean factory to the registry, and the
    // registry's injected listener needs that factory to re-register contributors.
    integration.addIntegrationProcessor(cl,
            "org.springframework.boot.health.autoconfigure.registry.HealthContributorRegistryAutoConfiguration",
            new HealthContributorRegistryAutoConfigurationCBP());

    integration.addIntegrationProcessor(cl,
            "org.springframework.boot.actuate.autoconfigure.info.InfoEndpointAutoConfiguration",
            new InfoEndpointAutoConfigurationCBP());

    integration.addIntegrationProcessor(cl,
            "org.springframework.boot.actuate.info.InfoEndpoint",
            new InfoEndpointCBP());

    integration.addIntegrationProcessor(cl,
            "org.springframework.boot.actuate.env.EnvironmentEndpoint",
            new EnvironmentEndpointCBP());

    integration.addIntegrationProcessor(cl,
            "org.springframework.boot.actuate.autoconfigure.endpoint.web.WebEndpointProperties",
            new WebEndpointPropertiesCBP());
  }

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Finding any one of the three marker classes is enough to continue. For example, an
    // application with only EndpointInfo fails the first two null checks, passes the third, and so
    // goes on to the plugin checks.
    if (
        crs.getClassResource("org.springframework.boot.actuate.endpoint.Endpoint") == null &&
            crs.getClassResource("org.springframework.boot.actuate.endpoint.EndpointInfo") == null &&
            crs.getClassResource("org.springframework.boot.actuate.endpoint.AbstractExposableEndpoint") == null) {
      return false;
    }
    // The Actuator integration is refused when the general Spring plugin is disabled, and the
    // reason is logged.
    if (!ConfigurationFactory.getInstance().isPluginEnabled("spring_plugin")) {
      log.echo("Spring Boot plugin requires enabled Spring plugin, which is currently disabled. Spring Boot plugin will be disabled.");
      return false;
    }

    // The Spring Boot plugin must also be enabled. Both log messages refer to the Spring Boot
    // plugin rather than to this plugin's own name.
    if (!ConfigurationFactory.getInstance().isPluginEnabled("spring_boot_plugin")) {
      log.echo("Spring Boot plugin requires enabled Spring Boot plugin, which is currently disabled. Spring Boot plugin will be disabled.");
      return false;
    }

    return true;
  }

  @Override
  public String getId() {
    // The identifier of this plugin, distinct from the two plugin ids checked above.
    return "spring_boot_actuator_plugin";
  }

  @Override
  public String getName() {
    return "Spring Boot Actuator Plugin";
  }

  @Override
  public String getDescription() {
    // The description is an HTML list-item fragment, not plain text.
    return "<li>Provides Spring Boot Actuator integration</li>";
  }

  @Override
  public String getAuthor() {
    // No author is supplied; getWebsite likewise returns null.
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }
}
