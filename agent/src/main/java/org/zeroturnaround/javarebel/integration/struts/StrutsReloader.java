/*
 * Reloads an ActionServlet by tearing down its modules and running init again. It first forgets
 * all watched files, because re-parsing through the patched parseModuleConfigFile methods
 * registers them again. It then collects request-processor attribute keys from the ModuleConfig
 * objects in the servlet context and calls the non-public destroyModules. Next it removes those
 * keys and the Tiles definitions factory, and finally calls init. Errors are logged, not thrown.
 */
package org.zeroturnaround.javarebel.integration.struts;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.ServletContext;

import org.apache.struts.action.ActionServlet;
import org.apache.struts.config.ModuleConfig;

/**
 * Struts configuration reloading class that monitors your struts
 * configuration files and hot reloads it, when a change happens.
 */
public class StrutsReloader extends AbstractStrutsReloader {
  public StrutsReloader(ActionServlet actionServlet) {
    super(actionServlet);
  }
  protected void reloadConfig() {
    log.echo("Reloading struts configuration.");
    try {
      clearMonitoredFiles();
      log("Re-initializing Struts ActionServlet .. ");
      long start = System.currentTimeMillis();
      ServletContext context = actionServlet.getServletContext();

      ArrayList requestProcessorKeys = new ArrayList();

      Enumeration names = context.getAttributeNames();
      while (names.hasMoreElements()) {
        String name = (String) names.nextElement();
        Object value = context.getAttribute(name);
        if (value instanceof ModuleConfig) {
          ModuleConfig config = (ModuleConfig) value;

          // One key per module. An empty prefix gives org.apache.struts.action.REQUEST_PROCESSOR,
          // and the prefix /admin gives that name followed by /admin.
          String key = "org.apache.struts.action.REQUEST_PROCESSOR" + config.getPrefix();
          log("Added a RequestProcessor servletContext key : " + key);
          requestProcessorKeys.add(key);
        }
      }
      final Class actionServletClass = actionServletClassRef == null ? (actionServletClassRef = loadClass("org.apache.struts.action.ActionServlet")) : actionServletClassRef;

      // getDeclaredMethod with setAccessible reaches destroyModules whatever its access level. The
      // keys were read from the ModuleConfig objects before this call.
      final Method destroyModulesMethod = actionServletClass.getDeclaredMethod("destroyModules");
      destroyModulesMethod.setAccessible(true);
      destroyModulesMethod.invoke(actionServlet);

      for (Iterator it = requestProcessorKeys.iterator(); it.hasNext();) {
        String key = (String) it.next();
        log("Removing from servletContext requestProcessor with key: " + key);
        context.removeAttribute(key);
      }
      context.removeAttribute("org.apache.struts.tiles.DEFINITIONS_FACTORY");

      // The old request-processor attributes and the Tiles factory attribute have been removed, so
      // init runs without them in the context.
      actionServlet.init();
      log("COMPLETE! It took " + (System.currentTimeMillis() - start) + " ms to re-initialize Struts ActionServlet.");
    } catch (Exception e) {
      log.error(e);
    }
  }
  static Class actionServletClassRef;
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
