/*
 * Registers bytecode processors for three WebSphere classes, each keyed by its fully qualified
 * name, through the shared Integration instance. The plugin's dependency check passes only when
 * the class resource source can resolve the WSPreLauncher bootstrap class.
 */
package org.zeroturnaround.jrebel.websphere;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.websphere.ejb.EJBContainerImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJSWrapperCommonCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EjbCompoundClassLoaderCBP;

public class WebspherePlugin implements Plugin {

  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    // Each processor applies to one exact class name; the EJB container processor also checks for
    // the orchestrator class before it changes anything.
    integration.addIntegrationProcessor("com.ibm.ws.classloader.CompoundClassLoader", new EjbCompoundClassLoaderCBP());
    integration.addIntegrationProcessor("com.ibm.ejs.container.EJSWrapperCommon", new EJSWrapperCommonCBP());
    integration.addIntegrationProcessor("com.ibm.ws.runtime.component.EJBContainerImpl", new EJBContainerImplCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Only the presence of the resource is tested; the class loader argument is not consulted.
    return crs.getClassResource("com.ibm.wsspi.bootstrap.WSPreLauncher") != null;
  }

  public String getDescription() {
    return "Supports adding new methods to EJB interfaces.";
  }

  public String getId() {
    return "websphere_plugin";
  }

  public String getName() {
    return "Websphere Plugin";
  }

  public String getAuthor() {
    // Author and website are reported as null rather than as text.
    return null;
  }

  public String getWebsite() {
    return null;
  }

}
