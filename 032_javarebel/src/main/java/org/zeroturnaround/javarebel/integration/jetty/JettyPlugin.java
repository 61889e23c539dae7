/*
 * Registers a bytecode processor with the integration for each of a set of Jetty web-app and
 * annotation-scanning classes, keyed by fully qualified class name, and reports plugin metadata.
 * checkDependencies decides whether the plugin applies by looking up one Jetty annotations class
 * as a resource, so it applies only where Jetty's annotation support is on the class path.
 */
package org.zeroturnaround.javarebel.integration.jetty;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.jetty.cbp.AbstractDiscoverableAnnotationHandlerCBP;
import org.zeroturnaround.javarebel.integration.jetty.cbp.AnnotationConfigurationCBP;
import org.zeroturnaround.javarebel.integration.jetty.cbp.AnnotationConfiguration_ParserTaskCBP;
import org.zeroturnaround.javarebel.integration.jetty.cbp.AnnotationParser2CBP;
import org.zeroturnaround.javarebel.integration.jetty.cbp.AnnotationParserCBP;
import org.zeroturnaround.javarebel.integration.jetty.cbp.ContainerInitializerCBP;
import org.zeroturnaround.javarebel.integration.jetty.cbp.ContainerInitializerConfigurationCBP;
import org.zeroturnaround.javarebel.integration.jetty.cbp.DiscoverableAnnotationHandlerImplCBP;
import org.zeroturnaround.javarebel.integration.jetty.cbp.WebAppContextCBP;

public class JettyPlugin implements Plugin {

  /**
   * Name prefix used for this integration's log output.
   */
  public final static String LOGGER_PRODUCT_PREFIX = "Jetty";

  public void preinit() {
    // The plugin's own class loader is passed with every registration below.
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(cl, "org.eclipse.jetty.webapp.WebAppContext", new WebAppContextCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.jetty.plus.annotation.ContainerInitializer", new ContainerInitializerCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.jetty.annotations.AnnotationConfiguration", new AnnotationConfigurationCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.jetty.annotations.AbstractDiscoverableAnnotationHandler", new AbstractDiscoverableAnnotationHandlerCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.jetty.annotations.ContainerInitializerConfiguration", new ContainerInitializerConfigurationCBP());
    // Names with a dollar sign are binary names of nested classes: AnnotationParser$2 is an
    // anonymous class inside AnnotationParser, and ParserTask is a nested class of
    // AnnotationConfiguration.
    integration.addIntegrationProcessor(cl, "org.eclipse.jetty.annotations.AnnotationParser$2", new AnnotationParser2CBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.jetty.annotations.AnnotationConfiguration$ParserTask", new AnnotationConfiguration_ParserTaskCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.jetty.annotations.AnnotationParser", new AnnotationParserCBP());
    // The array form attaches one processor instance to all three handler classes, so each of them
    // is patched the same way.
    integration.addIntegrationProcessor(cl, new String[] {
        "org.eclipse.jetty.annotations.WebFilterAnnotationHandler",
        "org.eclipse.jetty.annotations.WebServletAnnotationHandler",
        "org.eclipse.jetty.annotations.WebListenerAnnotationHandler"}, new DiscoverableAnnotationHandlerImplCBP());
  }

  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource crs) {
    // A null resource means the class is absent and the plugin does not apply; any non-null lookup
    // counts as present.
    return crs.getClassResource("org.eclipse.jetty.annotations.ContainerInitializerAnnotationHandler") != null;
  }

  public String getId() {
    return "jetty_plugin";
  }

  public String getName() {
    return "Jetty Servlet Context Plugin";
  }

  public String getDescription() {
    return "Jetty Servler Integration.";
  }

  public String getAuthor() {
    // No author or website is given, so both getters return null.
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public String getSupportedVersions() {
    return "Jetty 8.x, 9.x";
  }

  public String getTestedVersions() {
    return "Jetty 8.0.1, 8.1.15, 9.0.7, 9.2.9";
  }
}
