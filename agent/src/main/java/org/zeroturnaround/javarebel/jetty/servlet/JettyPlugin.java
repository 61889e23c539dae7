/*
 * Registers bytecode processors with the JRebel integration for Jetty classes, so that those
 * classes can be changed as they load. Many registrations cover the same Jetty class under several
 * package layouts: the plain org.eclipse.jetty packages and the ee8, ee9, ee10 and ee11 variants.
 * preinit does all registration in one pass. checkDependencies decides whether the plugin applies
 * at all, by looking for a ServletContextHandler class in any of those layouts. The logger prefix
 * declared here is shared with JettyReloader, which names its logger and reload stopwatch with it.
 */
package org.zeroturnaround.javarebel.jetty.servlet;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.generic.BaseServletContextImplClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jetty.servlet.cbp.AbstractDiscoverableAnnotationHandlerCBP;
import org.zeroturnaround.javarebel.jetty.servlet.cbp.AnnotationConfigurationCBP;
import org.zeroturnaround.javarebel.jetty.servlet.cbp.AnnotationConfiguration_ParserTaskCBP;
import org.zeroturnaround.javarebel.jetty.servlet.cbp.AnnotationParser2CBP;
import org.zeroturnaround.javarebel.jetty.servlet.cbp.AnnotationParserCBP;
import org.zeroturnaround.javarebel.jetty.servlet.cbp.BaseHolderCBP;
import org.zeroturnaround.javarebel.jetty.servlet.cbp.ContainerInitializerCBP;
import org.zeroturnaround.javarebel.jetty.servlet.cbp.ContainerInitializerConfigurationCBP;
import org.zeroturnaround.javarebel.jetty.servlet.cbp.ContextHandlerCBP;
import org.zeroturnaround.javarebel.jetty.servlet.cbp.DiscoverableAnnotationHandlerImplCBP;
import org.zeroturnaround.javarebel.jetty.servlet.cbp.MetaDataCBP;
import org.zeroturnaround.javarebel.jetty.servlet.cbp.ResourceCBP;
import org.zeroturnaround.javarebel.jetty.servlet.cbp.ServletChannelRequestDispatchableCBP;
import org.zeroturnaround.javarebel.jetty.servlet.cbp.ServletContainerInitializerHolderCBP;
import org.zeroturnaround.javarebel.jetty.servlet.cbp.ServletContextHandlerCBP;
import org.zeroturnaround.javarebel.jetty.servlet.cbp.ServletHandlerCBP;
import org.zeroturnaround.javarebel.jetty.servlet.cbp.WebAppContextCBP;
import org.zeroturnaround.javarebel.jetty.servlet.cbp.WebAppContextServletApiContextCBP;

/**
 * Plugin entry point; it holds no state, and every method returns a fixed value or does fixed
 * registrations.
 */
public class JettyPlugin implements Plugin {

  /**
   * Shared logger name, also used as the prefix of the "Jetty#Reload" stopwatch in JettyReloader.
   */
  public static final String LOGGER_PRODUCT_PREFIX = "Jetty";

  @Override
  public void preinit() {
    // The plugin's own class loader is passed with every registration below, and the integration
    // is fetched once and reused for all of them.
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    // These four processors each get a single class name, because only one package name is listed
    // for ContainerInitializer, ContainerInitializerConfiguration, AnnotationParser and Resource.
    integration.addIntegrationProcessor(cl, "org.eclipse.jetty.plus.annotation.ContainerInitializer", new ContainerInitializerCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.jetty.annotations.ContainerInitializerConfiguration", new ContainerInitializerConfigurationCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.jetty.annotations.AnnotationParser", new AnnotationParserCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.jetty.util.resource.Resource", new ResourceCBP());
    // The array form attaches one processor instance to every listed name, so one
    // AnnotationConfigurationCBP serves the plain package and all four ee variants.
    integration.addIntegrationProcessor(cl, new String[] {
      "org.eclipse.jetty.annotations.AnnotationConfiguration",
      "org.eclipse.jetty.ee8.annotations.AnnotationConfiguration",
      "org.eclipse.jetty.ee9.annotations.AnnotationConfiguration",
      "org.eclipse.jetty.ee10.annotations.AnnotationConfiguration",
      "org.eclipse.jetty.ee11.annotations.AnnotationConfiguration"
    }, new AnnotationConfigurationCBP());
    // ParserTask is a nested class, so each name uses the binary "$" form rather than a dot.
    integration.addIntegrationProcessor(cl, new String[] {
      "org.eclipse.jetty.annotations.AnnotationConfiguration$ParserTask",
      "org.eclipse.jetty.ee8.annotations.AnnotationConfiguration$ParserTask",
      "org.eclipse.jetty.ee9.annotations.AnnotationConfiguration$ParserTask",
      "org.eclipse.jetty.ee10.annotations.AnnotationConfiguration$ParserTask",
      "org.eclipse.jetty.ee11.annotations.AnnotationConfiguration$ParserTask"
    }, new AnnotationConfiguration_ParserTaskCBP());
    integration.addIntegrationProcessor(cl, new String[] {
      "org.eclipse.jetty.annotations.AbstractDiscoverableAnnotationHandler",
      "org.eclipse.jetty.ee8.annotations.AbstractDiscoverableAnnotationHandler",
      "org.eclipse.jetty.ee9.annotations.AbstractDiscoverableAnnotationHandler",
      "org.eclipse.jetty.ee10.annotations.AbstractDiscoverableAnnotationHandler",
      "org.eclipse.jetty.ee11.annotations.AbstractDiscoverableAnnotationHandler",
    }, new AbstractDiscoverableAnnotationHandlerCBP());
    // AnnotationParser$2 is an anonymous inner class name, registered here for the plain, ee8, ee9
    // and ee10 packages only.
    integration.addIntegrationProcessor(cl, new String[] {
      "org.eclipse.jetty.annotations.AnnotationParser$2",
      "org.eclipse.jetty.ee8.annotations.AnnotationParser$2",
      "org.eclipse.jetty.ee9.annotations.AnnotationParser$2",
      "org.eclipse.jetty.ee10.annotations.AnnotationParser$2"
    }, new AnnotationParser2CBP());
    // One DiscoverableAnnotationHandlerImplCBP instance is shared by the filter, servlet and
    // listener annotation handlers: fifteen names, five layouts for each of the three handlers.
    integration.addIntegrationProcessor(cl, new String[] {
      "org.eclipse.jetty.annotations.WebFilterAnnotationHandler",
      "org.eclipse.jetty.ee8.annotations.WebFilterAnnotationHandler",
      "org.eclipse.jetty.ee9.annotations.WebFilterAnnotationHandler",
      "org.eclipse.jetty.ee10.annotations.WebFilterAnnotationHandler",
      "org.eclipse.jetty.ee11.annotations.WebFilterAnnotationHandler",
      "org.eclipse.jetty.annotations.WebServletAnnotationHandler",
      "org.eclipse.jetty.ee8.annotations.WebServletAnnotationHandler",
      "org.eclipse.jetty.ee9.annotations.WebServletAnnotationHandler",
      "org.eclipse.jetty.ee10.annotations.WebServletAnnotationHandler",
      "org.eclipse.jetty.ee11.annotations.WebServletAnnotationHandler",
      "org.eclipse.jetty.annotations.WebListenerAnnotationHandler",
      "org.eclipse.jetty.ee8.annotations.WebListenerAnnotationHandler",
      "org.eclipse.jetty.ee9.annotations.WebListenerAnnotationHandler",
      "org.eclipse.jetty.ee10.annotations.WebListenerAnnotationHandler",
      "org.eclipse.jetty.ee11.annotations.WebListenerAnnotationHandler"
    }, new DiscoverableAnnotationHandlerImplCBP());

    // ContextHandler lives in server.handler for the plain layout but in the nested packages for
    // ee8 and ee9, so these three names differ in more than the ee segment.
    integration.addIntegrationProcessor(cl, new String[] {
      "org.eclipse.jetty.server.handler.ContextHandler",
      "org.eclipse.jetty.ee8.nested.ContextHandler",
      "org.eclipse.jetty.ee9.nested.ContextHandler"
    }, new ContextHandlerCBP());
    // ServletHandler is registered for the plain org.eclipse.jetty.servlet package only.
    integration.addIntegrationProcessor(cl, "org.eclipse.jetty.servlet.ServletHandler", new ServletHandlerCBP());
    integration.addIntegrationProcessor(cl, new String[] {
      "org.eclipse.jetty.servlet.BaseHolder",
      "org.eclipse.jetty.ee8.servlet.BaseHolder",
      "org.eclipse.jetty.ee9.servlet.BaseHolder",
      "org.eclipse.jetty.ee10.servlet.BaseHolder",
      "org.eclipse.jetty.ee11.servlet.BaseHolder"
    }, new BaseHolderCBP());
    integration.addIntegrationProcessor(cl, new String[] {
      "org.eclipse.jetty.servlet.ServletContainerInitializerHolder",
      "org.eclipse.jetty.ee8.servlet.ServletContainerInitializerHolder",
      "org.eclipse.jetty.ee9.servlet.ServletContainerInitializerHolder",
      "org.eclipse.jetty.ee10.servlet.ServletContainerInitializerHolder",
      "org.eclipse.jetty.ee11.servlet.ServletContainerInitializerHolder"
    }, new ServletContainerInitializerHolderCBP());
    integration.addIntegrationProcessor(cl, new String[] {
      "org.eclipse.jetty.servlet.ServletContextHandler",
      "org.eclipse.jetty.ee8.servlet.ServletContextHandler",
      "org.eclipse.jetty.ee9.servlet.ServletContextHandler",
      "org.eclipse.jetty.ee10.servlet.ServletContextHandler",
      "org.eclipse.jetty.ee11.servlet.ServletContextHandler"
    }, new ServletContextHandlerCBP());

    // A generic servlet-context processor from the shared integration package is applied here. The
    // servlet context implementation is an inner class whose name changes between layouts:
    // Context, APIContext or ServletContextApi. So all eight spellings are listed against one
    // instance.
    integration.addIntegrationProcessor(cl, new String[] {
      "org.eclipse.jetty.server.handler.ContextHandler$Context",
      "org.eclipse.jetty.webapp.WebAppContext$Context",
      "org.eclipse.jetty.ee8.webapp.WebAppContext$Context",
      "org.eclipse.jetty.ee9.webapp.WebAppContext$Context",
      "org.eclipse.jetty.ee8.nested.ContextHandler$APIContext",
      "org.eclipse.jetty.ee9.nested.ContextHandler$APIContext",
      "org.eclipse.jetty.ee10.servlet.ServletContextHandler$ServletContextApi",
      "org.eclipse.jetty.ee11.servlet.ServletContextHandler$ServletContextApi"
    }, new BaseServletContextImplClassBytecodeProcessor());

    // ServletChannel is covered for ee10 and ee11, while its RequestDispatchable inner class is
    // listed for ee10 alone.
    integration.addIntegrationProcessor(cl, new String[] {
      "org.eclipse.jetty.ee10.servlet.ServletChannel",
      "org.eclipse.jetty.ee11.servlet.ServletChannel",
      "org.eclipse.jetty.ee10.servlet.ServletChannel$RequestDispatchable"
    }, new ServletChannelRequestDispatchableCBP());

    // MetaData, WebAppContext and the ServletApiContext inner class each get one shared processor
    // across the layouts listed.
    integration.addIntegrationProcessor(cl, new String[] {
      "org.eclipse.jetty.webapp.MetaData",
      "org.eclipse.jetty.ee8.webapp.MetaData",
      "org.eclipse.jetty.ee9.webapp.MetaData",
      "org.eclipse.jetty.ee10.webapp.MetaData",
      "org.eclipse.jetty.ee11.webapp.MetaData"
    }, new MetaDataCBP());
    integration.addIntegrationProcessor(cl, new String[] {
      "org.eclipse.jetty.webapp.WebAppContext",
      "org.eclipse.jetty.ee8.webapp.WebAppContext",
      "org.eclipse.jetty.ee9.webapp.WebAppContext",
      "org.eclipse.jetty.ee10.webapp.WebAppContext",
      "org.eclipse.jetty.ee11.webapp.WebAppContext"
    }, new WebAppContextCBP());
    integration.addIntegrationProcessor(cl, new String[] {
      "org.eclipse.jetty.ee10.webapp.WebAppContext$ServletApiContext",
      "org.eclipse.jetty.ee11.webapp.WebAppContext$ServletApiContext"
    }, new WebAppContextServletApiContextCBP());
  }

  /**
   * Returns true as soon as any of the five ServletContextHandler class resources is found; the ||
   * chain stops at the first hit. The class loader argument is not consulted, only the resource
   * source.
   */
  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.eclipse.jetty.servlet.ServletContextHandler") != null
      || crs.getClassResource("org.eclipse.jetty.ee8.servlet.ServletContextHandler") != null
      || crs.getClassResource("org.eclipse.jetty.ee9.servlet.ServletContextHandler") != null
      || crs.getClassResource("org.eclipse.jetty.ee10.servlet.ServletContextHandler") != null
      || crs.getClassResource("org.eclipse.jetty.ee11.servlet.ServletContextHandler") != null;
  }

  /**
   * Fixed identifier of this plugin.
   */
  @Override
  public String getId() {
    return "jetty_plugin";
  }

  @Override
  public String getName() {
    return "Jetty Servlet Context Plugin";
  }

  @Override
  public String getDescription() {
    return "Jetty Servler Integration.";
  }

  /**
   * No author or website is reported; both methods return null.
   */
  @Override
  public String getAuthor() {
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }

}
