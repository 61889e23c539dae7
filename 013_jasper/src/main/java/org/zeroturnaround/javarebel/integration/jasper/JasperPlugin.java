/*
 * Registers Javassist class bytecode processors with the JRebel integration so that Apache Jasper,
 * and the JBoss, WebSphere, Equinox and TomEE classes around it, are patched as they load. The
 * runtime first calls checkDependencies to decide whether the plugin applies, then calls preinit,
 * which hands the plugin's own class loader to register. Each processor is keyed by one or more
 * fully qualified class names, and it is applied only when a class with that name is loaded. The
 * "rebel.scriplets" setting decides whether the scriptlet-related loader classes are patched or
 * excluded.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.jasper.resource.AntCompilerCBP;
import org.zeroturnaround.javarebel.integration.jasper.resource.CompilerCBP;
import org.zeroturnaround.javarebel.integration.jasper.resource.JspCompilationContextCBP;
import org.zeroturnaround.javarebel.integration.jasper.resource.JspServletCBP;
import org.zeroturnaround.javarebel.integration.jasper.resource.JspServletOptionsCBP;
import org.zeroturnaround.javarebel.integration.jasper.resource.JspServletServletContextAdaptorCBP;
import org.zeroturnaround.javarebel.integration.jasper.resource.JspServletWrapperCBP;
import org.zeroturnaround.javarebel.integration.jasper.scriptlet.JasperLoaderCBP;
import org.zeroturnaround.javarebel.integration.jasper.scriptlet.JspRuntimeContextCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.JBossTagLibCacheCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.JarFileUrlJarCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.JspUtilCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TagFileLoaderVisitorCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TagFileProcessorCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TagLibraryInfoImplCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TldCacheCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TldLocationsCacheCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TldParserCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TomEEJarScannerCBP;

public class JasperPlugin implements Plugin {

  /**
   * Name shared by every logger in this integration, so its log output can be grouped under one
   * identifier.
   */
  public static final String LOGGER_ID = "Jasper";
  /**
   * Java source text for an expression that fetches the logger named by LOGGER_ID, meant to be
   * placed inside source strings that Javassist compiles.
   */
  public static final String LOG = "LoggerFactory.getLogger(\"" + LOGGER_ID + "\")";

  /**
   * Reads the "rebel.scriplets" option; when the option is not set, the result is true and
   * scriptlet support stays on.
   */
  private boolean isScripletsSupportEnabled() {
    return ConfigurationFactory.getInstance().getBoolean("rebel.scriplets", true);
  }

  @Override
  public void preinit() {
    // Registers against the loader that loaded this plugin, which is the one the class-name
    // lookups below are tied to.
    register(getClass().getClassLoader());
  }

  protected void register(final ClassLoader cl) {
    Integration ii = IntegrationFactory.getInstance();

    // With scriptlet support on, both Jasper loader variants and JspRuntimeContext are patched.
    // With it off, only the org.apache Jasper loader is placed on the exclude filter, and neither
    // loader nor JspRuntimeContext gets a processor.
    if (isScripletsSupportEnabled()) {
      ii.addIntegrationProcessor(cl, new String[]{"org.apache.jasper.servlet.JasperLoader", "com.ibm.ws.webcontainer.jsp.servlet.JasperLoader"}, new JasperLoaderCBP());
      ii.addIntegrationProcessor(cl, "org.apache.jasper.compiler.JspRuntimeContext", new JspRuntimeContextCBP());
    } else {
      ConfigurationFactory.getInstance().addExcludeFilter("org.apache.jasper.servlet.JasperLoader");
    }

    ii.addIntegrationProcessor(cl, "org.apache.jasper.compiler.TldCache", new TldCacheCBP());
    ii.addIntegrationProcessor(cl, "org.apache.tomcat.util.descriptor.tld.TldParser", new TldParserCBP());

    ii.addIntegrationProcessor(cl, "org.apache.jasper.servlet.JspServlet", new JspServletCBP());
    ii.addIntegrationProcessor(cl, "org.apache.jasper.servlet.JspServletWrapper", new JspServletWrapperCBP());
    ii.addIntegrationProcessor(cl, "org.apache.jasper.JspCompilationContext", new JspCompilationContextCBP());
    ii.addIntegrationProcessor(cl, "org.apache.jasper.compiler.Compiler", new CompilerCBP());
    ii.addIntegrationProcessor(cl, "org.apache.jasper.compiler.AntCompiler", new AntCompilerCBP());

    // One processor serves several class names, so the same patch reaches the plain Jasper options
    // class and both JBoss variants, whichever one is present.
    ii.addIntegrationProcessor(cl, new String[] {
      "org.apache.jasper.EmbeddedServletOptions",
      "org.jboss.web.tomcat.service.jasper.JspServletOptions",
      "org.jboss.web.tomcat.tc5.jasper.JspServletOptions"
    }, new JspServletOptionsCBP());

    ii.addIntegrationProcessor(cl, new String[] {
      "org.apache.jasper.compiler.TldLocationsCache",
      "org.apache.jasper.runtime.TldScanner",
      "org.apache.jasper.servlet.TldScanner"
    }, new TldLocationsCacheCBP());

    ii.addIntegrationProcessor(cl, new String[] {
      "org.jboss.web.tomcat.service.jasper.TagLibCache",
      "org.jboss.web.tomcat.tc5.jasper.TagLibCache"
    }, new JBossTagLibCacheCBP());

    ii.addIntegrationProcessor(cl, "org.apache.jasper.compiler.TagLibraryInfoImpl", new TagLibraryInfoImplCBP());
    ii.addIntegrationProcessor(cl, "org.apache.jasper.compiler.JspUtil", new JspUtilCBP());
    ii.addIntegrationProcessor(cl, "org.apache.jasper.compiler.TagFileProcessor$TagFileLoaderVisitor", new TagFileLoaderVisitorCBP());
    ii.addIntegrationProcessor(cl, "org.apache.jasper.compiler.TagFileProcessor", new TagFileProcessorCBP());
    ii.addIntegrationProcessor(cl, "org.apache.tomee.loader.TomEEJarScanner", new TomEEJarScannerCBP());
    ii.addIntegrationProcessor(cl, "org.apache.tomcat.util.scan.JarFileUrlJar", new JarFileUrlJarCBP());
    ii.addIntegrationProcessor(cl, "org.apache.jasper.compiler.DefaultErrorHandler", new DefaultErrorHandlerCBP());

    // Unlike every other registration here, this one passes no class loader.
    ii.addIntegrationProcessor("org.eclipse.equinox.jsp.jasper.JspServlet$ServletContextAdaptor", new JspServletServletContextAdaptorCBP());
  }

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.apache.jasper.servlet.JspServlet") != null
        && !isLiferayOSGIBundle(crs);
  }

  /**
   * True if either of the two Liferay JspServlet class names resolves through the given resource
   * source.
   */
  protected boolean isLiferayOSGIBundle(ClassResourceSource crs) {
    return crs.getClassResource("com.liferay.portal.osgi.web.servlet.jsp.compiler.JspServlet") != null
        || crs.getClassResource("com.liferay.portal.osgi.web.servlet.jsp.compiler.internal.JspServlet") != null;
  }

  @Override
  public String getId() {
    return "jasper_plugin";
  }

  @Override
  public String getName() {
    return "Jasper Plugin";
  }

  @Override
  public String getDescription() {
    return "Allows JSP scriptlets to invoke Java methods added or changed. " +
      "Also handles removing JSP pages properly.";
  }

  @Override
  public String getAuthor() {
    // No author or website is supplied, so both getters return null.
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }
}
