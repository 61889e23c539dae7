/*
 * Registers bytecode processors that rewrite Jasper's JSP engine classes as they load, each keyed
 * by a fully qualified class name and resolved through this plugin's class loader. preinit does
 * all the registration. The scriptlet-related processors are added only when the license reports
 * enterprise; otherwise the JSP class loader is excluded by a configuration filter. The processors
 * for resource lookup, compilation, servlet options, tag libraries, tag files and error handling
 * are registered in every case. checkDependencies enables the plugin only when Jasper's servlet
 * class is visible, and the remaining methods return fixed identification strings.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.jasper.resource.CompilerCBP;
import org.zeroturnaround.javarebel.integration.jasper.resource.JspCompilationContextCBP;
import org.zeroturnaround.javarebel.integration.jasper.resource.JspServletCBP;
import org.zeroturnaround.javarebel.integration.jasper.resource.JspServletOptionsCBP;
import org.zeroturnaround.javarebel.integration.jasper.scriptlet.GeneratorCBP;
import org.zeroturnaround.javarebel.integration.jasper.scriptlet.JasperLoaderCBP;
import org.zeroturnaround.javarebel.integration.jasper.scriptlet.JspRuntimeContextCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.JBossTagLibCacheCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.JspUtilCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TagFileLoaderVisitorCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TagLibraryInfoImplCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TldLocationsCacheCBP;

public class JasperPlugin implements Plugin {

  public void preinit() {
    ClassLoader cl = getClass().getClassLoader();
    Integration instance = IntegrationFactory.getInstance();
    // Only under an enterprise license are the loader, runtime-context and generator classes
    // instrumented. Otherwise the loader's class name is added as an exclude filter, so exactly
    // one of the two branches applies.
    if (LicensingFactory.getInstance().isEnterprise()) {
      instance.addIntegrationProcessor(cl, "org.apache.jasper.servlet.JasperLoader", new JasperLoaderCBP());
      instance.addIntegrationProcessor(cl, "org.apache.jasper.compiler.JspRuntimeContext", new JspRuntimeContextCBP());
      instance.addIntegrationProcessor(cl, "org.apache.jasper.compiler.Generator", new GeneratorCBP());
    } else {
      ConfigurationFactory.getInstance().addExcludeFilter("org.apache.jasper.servlet.JasperLoader");
    }

    instance.addIntegrationProcessor(cl, "org.apache.jasper.servlet.JspServlet", new JspServletCBP());
    instance.addIntegrationProcessor(cl, "org.apache.jasper.JspCompilationContext", new JspCompilationContextCBP());
    instance.addIntegrationProcessor(cl, "org.apache.jasper.compiler.Compiler", new CompilerCBP());

    // One processor instance serves three alternative option class names, so whichever of them the
    // container loads is patched the same way.
    instance.addIntegrationProcessor(cl, new String[] {
      "org.apache.jasper.EmbeddedServletOptions",
      "org.jboss.web.tomcat.service.jasper.JspServletOptions",
      "org.jboss.web.tomcat.tc5.jasper.JspServletOptions"
    }, new JspServletOptionsCBP());

    instance.addIntegrationProcessor(cl, "org.apache.jasper.compiler.TldLocationsCache", new TldLocationsCacheCBP());
    instance.addIntegrationProcessor(cl, "org.jboss.web.tomcat.service.jasper.TagLibCache", new JBossTagLibCacheCBP());

    instance.addIntegrationProcessor(cl, "org.apache.jasper.compiler.TagLibraryInfoImpl", new TagLibraryInfoImplCBP());
    instance.addIntegrationProcessor(cl, "org.apache.jasper.compiler.JspUtil", new JspUtilCBP());
    instance.addIntegrationProcessor(cl, "org.apache.jasper.compiler.TagFileProcessor$TagFileLoaderVisitor", new TagFileLoaderVisitorCBP());

    instance.addIntegrationProcessor(cl, "org.apache.jasper.compiler.DefaultErrorHandler", new DefaultErrorHandlerCBP());
  }

  /**
   * Reports the plugin usable only when the class resource for Jasper's JspServlet is found
   * through the given source; the class loader argument is not consulted.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.apache.jasper.servlet.JspServlet") != null;
  }

  public String getId() {
    return "jasper_plugin";
  }

  public String getName() {
    return "Jasper Plugin";
  }

  public String getDescription() {
    return "Allows JSP scriptlets to invoke Java methods added or changed. Also handles removing JSP pages properly.";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
