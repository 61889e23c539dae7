/*
 * Decides whether Spring Web support is switched on and, in preinit, attaches one bytecode
 * processor to each of twelve Spring Web class names. checkDependencies looks only at class
 * resources: it tells Spring 1.x apart from 2.x and later, and turns the plugin off under Grails.
 * The processors are independent of each other and share no state. The other getters return a
 * fixed id and name, and null for description, author and website.
 */
package org.zeroturnaround.javarebel.integration.spring.web;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.web.cbp.AbstractNamedValueMethodArgumentResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.web.cbp.AbstractRequestAttributesCBP;
import org.zeroturnaround.javarebel.integration.spring.web.cbp.AbstractRequestAttributesScopeCBP;
import org.zeroturnaround.javarebel.integration.spring.web.cbp.AnnotationConfigWebApplicationContextCBP;
import org.zeroturnaround.javarebel.integration.spring.web.cbp.ContextLoaderListenerCBP;
import org.zeroturnaround.javarebel.integration.spring.web.cbp.DelegatingFilterProxyCBP;
import org.zeroturnaround.javarebel.integration.spring.web.cbp.FacesRequestAttributesCBP;
import org.zeroturnaround.javarebel.integration.spring.web.cbp.FrameworkServletCBP;
import org.zeroturnaround.javarebel.integration.spring.web.cbp.HandlerMethodArgumentResolverCompositeCBP;
import org.zeroturnaround.javarebel.integration.spring.web.cbp.HandlerMethodCBP;
import org.zeroturnaround.javarebel.integration.spring.web.cbp.ServletRequestAttributesCBP;

/**
 * A plugin for Spring Web integration support.
 *
 */
public class SpringWebPlugin implements Plugin {
  /* (non-Javadoc)
   * @see org.zeroturnaround.javarebel.Plugin#preinit()
   */
  @Override
  public void preinit() {
    // Every registration below passes this plugin's own class loader as its first argument.
    final ClassLoader cl = SpringWebPlugin.class.getClassLoader();
    Integration i = IntegrationFactory.getInstance();
    
    // Each call pairs an exact binary class name with the processor for that class. Nothing here
    // checks that the named class exists, so a misspelled name goes unreported at this point.
    i.addIntegrationProcessor(cl, "org.springframework.web.context.support.WebApplicationObjectSupport", new WebApplicationObjectSupportCBP());
    i.addIntegrationProcessor(cl, "org.springframework.web.method.annotation.AbstractNamedValueMethodArgumentResolver", new AbstractNamedValueMethodArgumentResolverCBP());
    i.addIntegrationProcessor(cl, "org.springframework.web.filter.DelegatingFilterProxy", new DelegatingFilterProxyCBP());
    i.addIntegrationProcessor(cl, "org.springframework.web.context.request.AbstractRequestAttributes", new AbstractRequestAttributesCBP());
    i.addIntegrationProcessor(cl, "org.springframework.web.context.request.ServletRequestAttributes", new ServletRequestAttributesCBP());
    i.addIntegrationProcessor(cl, "org.springframework.web.context.request.AbstractRequestAttributesScope", new AbstractRequestAttributesScopeCBP());
    i.addIntegrationProcessor(cl, "org.springframework.web.context.ContextLoaderListener", new ContextLoaderListenerCBP());
    i.addIntegrationProcessor(cl, "org.springframework.web.servlet.FrameworkServlet", new FrameworkServletCBP());
    // This processor is registered whether or not a JSF API is present, because the processor
    // checks for JSF itself.
    i.addIntegrationProcessor(cl, "org.springframework.web.context.request.FacesRequestAttributes", new FacesRequestAttributesCBP());
    i.addIntegrationProcessor(cl, "org.springframework.web.method.HandlerMethod", new HandlerMethodCBP());
    i.addIntegrationProcessor(cl, "org.springframework.web.context.support.AnnotationConfigWebApplicationContext", new AnnotationConfigWebApplicationContextCBP());
    i.addIntegrationProcessor(cl, "org.springframework.web.method.support.HandlerMethodArgumentResolverComposite", new HandlerMethodArgumentResolverCompositeCBP());
  }

  /* (non-Javadoc)
   * @see org.zeroturnaround.javarebel.Plugin#checkDependencies(java.lang.ClassLoader, org.zeroturnaround.javarebel.ClassResourceSource)
   */
  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Check for Spring 1.x
    boolean springWebPresent = crs.getClassResource("org.springframework.web.filter.DelegatingFilterProxy") != null;
    // DelegatingFilterProxy is present in 1.x and in later versions, but RequestContextFilter is
    // only in 2.x and later. So the first class present with the second absent is read as 1.x.
    boolean springWeb20Present = crs.getClassResource("org.springframework.web.filter.RequestContextFilter") != null;
    
    // The 1.x case only prints a notice. The return value below is already false for it, because
    // springWeb20Present is false.
    if (springWebPresent && !springWeb20Present) {
      Logger log = LoggerFactory.getInstance();
      log.echo();
      log.echoPrefix("Spring 1.x is not supported by Spring web plugin.");
      log.echoPrefix("Please use 2.x or later.");
      log.echo();
    }
    
    // The result is true only when 2.x+ classes are found and neither Grails marker class is. For
    // example, 2.x together with ForkedGrailsProcess yields false.
    return springWeb20Present
        // Not enabled under Grails
        && crs.getClassResource("org.codehaus.groovy.grails.cli.fork.ForkedGrailsProcess") == null
        && crs.getClassResource("org.codehaus.groovy.grails.core.io.SpringResource") == null;
  }

  /* (non-Javadoc)
   * @see org.zeroturnaround.javarebel.Plugin#getId()
   */
  @Override
  public String getId() {
    return "spring_plugin";
  }

  /* (non-Javadoc)
   * @see org.zeroturnaround.javarebel.Plugin#getName()
   */
  @Override
  public String getName() {
    return "Spring web plugin";
  }

  /* (non-Javadoc)
   * @see org.zeroturnaround.javarebel.Plugin#getDescription()
   */
  @Override
  public String getDescription() {
    // Description, author and website are left null.
    return null;
  }

  /* (non-Javadoc)
   * @see org.zeroturnaround.javarebel.Plugin#getAuthor()
   */
  @Override
  public String getAuthor() {
    return null;
  }

  /* (non-Javadoc)
   * @see org.zeroturnaround.javarebel.Plugin#getWebsite()
   */
  @Override
  public String getWebsite() {
    return null;
  }
}
