/*
 * Registers one bytecode processor for each of three Struts 1 classes, keyed by full class name,
 * with the shared integration instance. checkDependencies makes the plugin depend on whether the
 * ActionServlet class resource can be found.
 */
package org.zeroturnaround.javarebel.integration.struts;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.struts.CBP.ActionServletCBP;
import org.zeroturnaround.javarebel.integration.struts.CBP.MessageResourcesCBP;
import org.zeroturnaround.javarebel.integration.struts.CBP.PropertyMessageResourcesCBP;

public class StrutsPlugin implements Plugin {

  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor("org.apache.struts.action.ActionServlet", new ActionServletCBP());
    integration.addIntegrationProcessor("org.apache.struts.util.MessageResources", new MessageResourcesCBP());
    // Each processor is keyed by a single class name, so PropertyMessageResources gets its own
    // entry beside MessageResources.
    integration.addIntegrationProcessor("org.apache.struts.util.PropertyMessageResources", new PropertyMessageResourcesCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Looks up the class resource instead of loading the class; a null result means Struts 1 is
    // absent and the dependency check fails.
    return crs.getClassResource("org.apache.struts.action.ActionServlet") != null;
  }

  public String getId() {
    return "struts_plugin";
  }

  public String getName() {
    return "Struts 1 plugin";
  }

  public String getDescription() {
    return "Reloads Struts configuration files and message resources when they change.";
  }

  public String getAuthor() {
    // No author or website is declared, so both getters return null.
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
