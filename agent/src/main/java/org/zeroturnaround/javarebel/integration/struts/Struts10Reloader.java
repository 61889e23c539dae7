/*
 * Reloads a Struts 1.0 ActionServlet by reaching into its private state through reflection. It
 * empties the collection inside the servlet's ActionMappings and then invokes the servlet's own
 * reload method. Any failure is logged, and the servlet is left as it was.
 */
package org.zeroturnaround.javarebel.integration.struts;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.struts.action.ActionMappings;
import org.apache.struts.action.ActionServlet;

public class Struts10Reloader extends AbstractStrutsReloader {

  public Struts10Reloader(ActionServlet actionServlet) {
    super(actionServlet);
  }
  static Class actionServletClassRef;
  static Class actionMappingsClassRef;
  protected void reloadConfig() {
    log.echo("Reloading struts configuration.");
    try {
      log("clearing old mappings");
      final Class actionServletClass = actionServletClassRef == null ? (actionServletClassRef = loadClass("org.apache.struts.action.ActionServlet")) : actionServletClassRef;
      final Class actionMappingsClass = actionMappingsClassRef == null ? (actionMappingsClassRef = loadClass("org.apache.struts.action.ActionMappings")) : actionMappingsClassRef;
      // Both classes declare a field named mappings. The servlet's field holds the ActionMappings
      // object, and that object's field holds the collection that is emptied.
      final Field actionMappingsField = actionServletClass.getDeclaredField("mappings");
      final Field mappingsMapField = actionMappingsClass.getDeclaredField("mappings");
      actionMappingsField.setAccessible(true);
      mappingsMapField.setAccessible(true);
      ActionMappings actionMappings = (ActionMappings)  actionMappingsField.get(actionServlet);
      Object mappingsMap = mappingsMapField.get(actionMappings);
      // clear is looked up on the runtime class of the collection, so that class must declare it
      // itself; an inherited clear is not found.
      Method clearMethod = mappingsMap.getClass().getDeclaredMethod("clear");
      clearMethod.invoke(mappingsMap);
      log("reloading Struts config");
      Method initMappingMethod = actionServletClass.getDeclaredMethod("reload");
      initMappingMethod.setAccessible(true);
      initMappingMethod.invoke(actionServlet);
    } catch (Exception e) {
      log.error(e);
    }
  }
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
