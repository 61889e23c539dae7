/*
 * Entry point that hooks Spring web classes. preinit registers one bytecode processor per Spring
 * class, each keyed by the fully qualified name of the class it rewrites. checkDependencies
 * decides from which classes are visible whether the plugin is active at all. All registrations
 * use the class loader that loaded this plugin.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.cbp.AbstractNamedValueMethodArgumentResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.AbstractRequestAttributesCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.AbstractRequestAttributesScopeCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ContextLoaderListenerCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.DelegatingFilterProxyCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.FacesRequestAttributesCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.FrameworkServletCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ServletRequestAttributesCBP;

public class SpringWebPlugin implements Plugin {

  public void preinit() {
    ClassLoader cl = SpringWebPlugin.class.getClassLoader();
    Integration ji = IntegrationFactory.getInstance();
    ji.addIntegrationProcessor(cl, "org.springframework.web.context.support.WebApplicationObjectSupport", new WebApplicationObjectSupportCBP());
    ji.addIntegrationProcessor(cl, "org.springframework.web.method.annotation.AbstractNamedValueMethodArgumentResolver", new AbstractNamedValueMethodArgumentResolverCBP());
    ji.addIntegrationProcessor(cl, "org.springframework.web.filter.DelegatingFilterProxy", new DelegatingFilterProxyCBP());
    ji.addIntegrationProcessor(cl, "org.springframework.web.context.request.AbstractRequestAttributes",
        new AbstractRequestAttributesCBP());
    ji.addIntegrationProcessor(cl, "org.springframework.web.context.request.ServletRequestAttributes",
        new ServletRequestAttributesCBP());
    ji.addIntegrationProcessor(cl, "org.springframework.web.context.request.AbstractRequestAttributesScope",
        new AbstractRequestAttributesScopeCBP());
    ji.addIntegrationProcessor(cl, "org.springframework.web.context.ContextLoaderListener",
        new ContextLoaderListenerCBP());
    ji.addIntegrationProcessor(cl, "org.springframework.web.servlet.FrameworkServlet",
        new FrameworkServletCBP());
    ji.addIntegrationProcessor(cl, "org.springframework.web.context.request.FacesRequestAttributes",
        new FacesRequestAttributesCBP());
  }
  
  /**
   * Detects versions by probing for class resources rather than loading classes.
   * DelegatingFilterProxy marks Spring web in general, and RequestContextFilter marks 2.0 or
   * later. For example, with DelegatingFilterProxy present and RequestContextFilter absent, the
   * 1.x notice is echoed and false is returned. With both present, the result is true unless
   * either Grails class is also found.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    boolean springWebPresent = crs.getClassResource("org.springframework.web.filter.DelegatingFilterProxy") != null;
    boolean springWeb20Present = crs.getClassResource("org.springframework.web.filter.RequestContextFilter") != null;
    // The notice is only printed. The return value below already rejects this case because
    // springWeb20Present is false.
    if (springWebPresent && !springWeb20Present) {
      Logger log = LoggerFactory.getInstance();
      log.echo();
      log.echoPrefix("Spring 1.x is not supported by Spring web plugin.");
      log.echoPrefix("Please use 2.x or later.");
      log.echo();
    }
    // Spring web 2.0 alone is not enough: the plugin also stays off whenever either of these
    // Grails classes is visible.
    return springWeb20Present
        && crs.getClassResource("org.codehaus.groovy.grails.cli.fork.ForkedGrailsProcess") == null
        && crs.getClassResource("org.codehaus.groovy.grails.core.io.SpringResource") == null;
  }

  public String getId() {
    return "spring_plugin";
  }

  public String getName() {
    return "Spring web plugin";
  }

  /**
   * No description, author or website is given, so these return null.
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
   * The version lists are plain display text. Nothing here checks them against the detected Spring
   * version.
   */
  public String getSupportedVersions() {
    return "2.0, 2.5.x, 3.0.x, 3.1.x, 3.2.x, 4.0.x, 4.1.x";
  }

  public String getTestedVersions() {
    return "2.0, 2.5.6, 3.0.7, 3.1.4, 3.2.11, 4.0.7, 4.1.1";
  }

}
