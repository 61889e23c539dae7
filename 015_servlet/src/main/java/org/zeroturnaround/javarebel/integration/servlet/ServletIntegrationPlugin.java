/*
 * Registers bytecode processors that patch servlet-container classes by name, so container
 * contexts, JSP handling and resource lookup can work with the servlet integration. preinit does
 * all registration in one pass and keeps no state between calls. checkDependencies reports whether
 * the servlet API can be found, and the remaining methods return fixed identity strings or null.
 */
package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.generic.BaseServletContextImplClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.servlet.gae.StaticFileFilterCBP;
import org.zeroturnaround.javarebel.integration.servlet.jetty.JettyContextHandlerCBP;
import org.zeroturnaround.javarebel.integration.servlet.jetty.JettyServletHandlerCBP;
import org.zeroturnaround.javarebel.integration.servlet.oc4j.HttpApplicationCBP;
import org.zeroturnaround.javarebel.integration.servlet.oc4j.OC4JJspClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.servlet.oc4j.OC4JJspJavacCompilerCBP;
import org.zeroturnaround.javarebel.integration.servlet.oc4j.ServletDescriptorCBP;
import org.zeroturnaround.javarebel.integration.servlet.oc4j.ServletMappingCBP;
import org.zeroturnaround.javarebel.integration.servlet.resin.JspPropertyGroupCBP;
import org.zeroturnaround.javarebel.integration.servlet.resin.ResinApplicationCBP;
import org.zeroturnaround.javarebel.integration.servlet.resin.ResinJavaCompilerCBP;
import org.zeroturnaround.javarebel.integration.servlet.sap.SapApplicationContext;
import org.zeroturnaround.javarebel.integration.servlet.sap.SapServletContextImplCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.JSPServletCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.JspConfigCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.ServletInvocationActionCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.ServletStubImplCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.TagFileHelperCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.WebAppConfigManagerCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.WebAppServletContextCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.WeblogicJspClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.WeblogicTagFileClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.AbstractJSPExtensionServletWrapperCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.JSPExtensionClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.JSPExtensionServletWrapperCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.JspOptionsCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.TagLibraryCacheCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.WebappCBP;

public class ServletIntegrationPlugin implements Plugin {
  
  /**
   * Each processor is tied to one or more fully qualified class names and registered before any
   * patching, so it can act on those classes when they are processed.
   */
  public void preinit() {

    // The plugin's own class loader goes to the overloads that take one; the other registrations
    // in this method use the overloads without a loader argument.
    ClassLoader cl = this.getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    // Read once per call; when it is false, none of the processors inside the if blocks below is
    // registered, while the other processors for the same containers still are.
    boolean enableScriptlets = LicensingFactory.getInstance().isEnterprise();
    
    // Integration for servlet context
    
    integration.addIntegrationProcessor(cl, "javax.servlet.ServletContext", new ServletContextCBP());
    
    // Jetty
    integration.addIntegrationProcessor(cl, "org.mortbay.jetty.servlet.ServletHandler", new JettyServletHandlerCBP());
    // The array form lets one processor instance cover a class name that exists under two package
    // spellings; each listed name maps to the same JettyContextHandlerCBP object.
    integration.addIntegrationProcessor(cl, new String [] { "org.mortbay.jetty.handler.ContextHandler",
                                                            "org.eclipse.jetty.server.handler.ContextHandler" },
                                            new JettyContextHandlerCBP());
    // These inner context classes get the generic servlet-context processor, which is also used
    // for the ServletContextImpl class registered further down.
    integration.addIntegrationProcessor(cl, new String [] { "org.mortbay.jetty.servlet.ServletHandler$Context",
                                                            "org.mortbay.jetty.handler.ContextHandler$Context",
                                                            "org.mortbay.jetty.handler.ContextHandler$SContext",
                                                            "org.eclipse.jetty.server.handler.ContextHandler$Context",
                                                            "org.eclipse.jetty.webapp.WebAppContext$Context" },
                                            new BaseServletContextImplClassBytecodeProcessor());

    // Weblogic
    integration.addIntegrationProcessor(cl, "weblogic.servlet.internal.WebAppServletContext", new WebAppServletContextCBP());
    integration.addIntegrationProcessor(cl, "weblogic.servlet.internal.ServletStubImpl", new ServletStubImplCBP());
    integration.addIntegrationProcessor(cl, "weblogic.servlet.JSPServlet", new JSPServletCBP());
    // Only the JSP class loader, tag-file class loader and tag-file helper processors depend on
    // the licence check; the servlet, config and invocation processors around them are always
    // registered.
    if (enableScriptlets) {
      integration.addIntegrationProcessor(cl, "weblogic.servlet.jsp.JspClassLoader", new WeblogicJspClassLoaderCBP());
      integration.addIntegrationProcessor(cl, "weblogic.servlet.jsp.TagFileClassLoader", new WeblogicTagFileClassLoaderCBP());
      integration.addIntegrationProcessor(cl, "weblogic.servlet.jsp.TagFileHelper", new TagFileHelperCBP());
    }
    integration.addIntegrationProcessor(cl, "weblogic.servlet.internal.WebAppConfigManager", new WebAppConfigManagerCBP());
    integration.addIntegrationProcessor(cl, "weblogic.servlet.jsp.JspConfig", new JspConfigCBP());
    integration.addIntegrationProcessor(cl, "weblogic.servlet.internal.WebAppServletContext$ServletInvocationAction", new ServletInvocationActionCBP());

    // OC4J
    if (enableScriptlets) {
      // From here on, except for the last registration in the method, every call uses the overload
      // without a class loader.
      integration.addIntegrationProcessor("oracle.jsp.runtimev2.JspClassLoader", new OC4JJspClassLoaderCBP());
      integration.addIntegrationProcessor("oracle.jsp.app.JspJavacCompiler", new OC4JJspJavacCompilerCBP());
    }
    integration.addIntegrationProcessor("com.evermind.server.http.HttpApplication", new HttpApplicationCBP());
    integration.addIntegrationProcessor("com.evermind.server.http.deployment.ServletMapping", new ServletMappingCBP());
    integration.addIntegrationProcessor("com.evermind.server.http.deployment.ServletDescriptor", new ServletDescriptorCBP());

    // Websphere

    integration.addIntegrationProcessor("com.ibm.ws.webcontainer.webapp.WebApp", new WebappCBP());
    integration.addIntegrationProcessor(
        "com.ibm.ws.jsp.webcontainerext.AbstractJSPExtensionServletWrapper",
        new AbstractJSPExtensionServletWrapperCBP());
    integration.addIntegrationProcessor("com.ibm.ws.jsp.JspOptions", new JspOptionsCBP());
    integration.addIntegrationProcessor("com.ibm.ws.jsp.taglib.TagLibraryCache", new TagLibraryCacheCBP());
    integration.addIntegrationProcessor("com.ibm.ws.jsp.webcontainerext.JSPExtensionServletWrapper",
        new JSPExtensionServletWrapperCBP());
    
    if (enableScriptlets) {
      integration.addIntegrationProcessor("com.ibm.ws.jsp.webcontainerext.JSPExtensionClassLoader",
          new JSPExtensionClassLoaderCBP());
    }
    
    // Resin
    
    integration.addIntegrationProcessor(new String[] {
      "com.caucho.server.webapp.Application",
      "com.caucho.server.webapp.WebApp" }, new ResinApplicationCBP());
    // A second, separate instance of the generic processor serves this class, independent of the
    // one shared by the inner context classes above.
    integration.addIntegrationProcessor("com.caucho.server.webapp.ServletContextImpl", new BaseServletContextImplClassBytecodeProcessor());
    integration.addIntegrationProcessor("com.caucho.jsp.cfg.JspPropertyGroup", new JspPropertyGroupCBP());
    if (enableScriptlets) {
      integration.addIntegrationProcessor("com.caucho.java.JavaCompiler", new ResinJavaCompilerCBP());
    }

    // SAP
    
    integration.addIntegrationProcessor("com.sap.engine.services.servlets_jsp.server.runtime.context.ServletContextImpl", new SapServletContextImplCBP());
    integration.addIntegrationProcessor("com.sap.engine.services.servlets_jsp.server.runtime.context.ApplicationContext", new SapApplicationContext());
    
    // GAE

    integration.addIntegrationProcessor(cl, "com.google.appengine.tools.development.StaticFileFilter", new StaticFileFilterCBP());
  }

  /**
   * True only when crs returns a non-null resource for javax.servlet.ServletContext; where no
   * servlet API is present the lookup gives null and the result is false. The cl argument is not
   * consulted.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Find out if the servlet API is available
    return (crs.getClassResource("javax.servlet.ServletContext") != null);
  }

  /**
   * Fixed identifier string, the same on every call.
   */
  public String getId() {
    return "servlet_integration_plugin";
  }

  public String getName() {
    return "Servlet Context Plugin";
  }
  
  

  /**
   * Description, author and website all return null, so callers must handle a null for each.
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
