/*
 * Registers the bytecode processors that make Spring WebFlux pick up changed beans, and describes
 * the plugin. preinit hands each processor to the integration under its target class name, and
 * checkDependencies decides from class resources alone whether the plugin activates. The remaining
 * getters only return fixed metadata.
 */
package org.zeroturnaround.javarebel.integration.spring.reactive;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.reactive.cbp.AbstractHandlerMethodMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.reactive.cbp.AbstractNamedValueArgumentResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.reactive.cbp.ControllerMethodResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.reactive.cbp.DefaultControllerSpecCBP;
import org.zeroturnaround.javarebel.integration.spring.reactive.cbp.DispatcherHandlerCBP;
import org.zeroturnaround.javarebel.integration.spring.reactive.cbp.MappingRegistryCBP;
import org.zeroturnaround.javarebel.integration.spring.reactive.cbp.RouterFunctionMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.reactive.cbp.RouterFunctionsCBP;

public class SpringWebFluxPlugin implements Plugin {

  /**
   * The same string is used as the logger name by the refresh code injected into the Spring
   * classes.
   */
  public static final String PRODUCT_PREFIX = "SpringWebFlux";

  public void preinit() {
    ClassLoader cl = SpringWebFluxPlugin.class.getClassLoader();

    // One integration instance receives all eight processors; each is tied to its target class
    // name and this plugin's class loader.
    Integration i = IntegrationFactory.getInstance();
    
    // Targets are given as binary class names, so the nested registry class is written with '$'
    // rather than '.'.
    i.addIntegrationProcessor(cl, "org.springframework.web.reactive.DispatcherHandler", new DispatcherHandlerCBP());
    i.addIntegrationProcessor(cl, "org.springframework.web.reactive.result.method.AbstractHandlerMethodMapping$MappingRegistry", new MappingRegistryCBP());
    // The processor for the outer mapping adds jrGetHandlerMappings, which casts mappingRegistry
    // to JrMappingRegistry, so it relies on the nested registry class implementing that interface.
    i.addIntegrationProcessor(cl, "org.springframework.web.reactive.result.method.AbstractHandlerMethodMapping", new AbstractHandlerMethodMappingCBP());
    i.addIntegrationProcessor(cl, "org.springframework.web.reactive.result.method.annotation.AbstractNamedValueArgumentResolver", new AbstractNamedValueArgumentResolverCBP());
    i.addIntegrationProcessor(cl, "org.springframework.web.reactive.result.method.annotation.ControllerMethodResolver", new ControllerMethodResolverCBP());
    
    // Router-function mappings are refreshed on any bean change, but only when they were
    // autoconfigured without a preset router function.
    i.addIntegrationProcessor(cl, "org.springframework.web.reactive.function.server.support.RouterFunctionMapping", new RouterFunctionMappingCBP());
    i.addIntegrationProcessor(cl, "org.springframework.web.reactive.function.server.RouterFunctions", new RouterFunctionsCBP());
    // Matches the second condition in checkDependencies, so setups that only contain the WebFlux
    // test client are still rewritten.
    i.addIntegrationProcessor(cl, "org.springframework.test.web.reactive.server.DefaultControllerSpec", new DefaultControllerSpecCBP());
    
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The plugin also activates when only the WebFlux test client's controller spec is present, so
    // test-only setups still get the processors.
    return crs.getClassResource("org.springframework.web.reactive.DispatcherHandler") != null
        || crs.getClassResource("org.springframework.test.web.reactive.server.DefaultControllerSpec") != null;

  }

  public String getId() {
    return "spring_plugin";
  }

  public String getName() {
    return "Spring WebFlux plugin";
  }

  /**
   * Description, author and website are left null; only the id, name and version strings carry
   * values.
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

  /**
   * The supported and tested versions are the same single string.
   */
  public String getSupportedVersions() {
    return "5.0";
  }

  public String getTestedVersions() {
    return "5.0";
  }
}
