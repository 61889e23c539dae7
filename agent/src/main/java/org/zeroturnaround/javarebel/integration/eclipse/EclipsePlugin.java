/*
 * Plugin descriptor that, during preinit, registers InternalPlatformCBP to patch
 * org.eclipse.core.internal.runtime.InternalPlatform, and reports its dependencies as met only
 * when a class resource for that name can be found.
 */
package org.zeroturnaround.javarebel.integration.eclipse;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;

public class EclipsePlugin implements Plugin {
  public void preinit() {
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    // The processor is registered against this plugin's own class loader and the class name, and
    // it starts the plugin.xml scanner from inside the patched class.
    integration.addIntegrationProcessor(cl, "org.eclipse.core.internal.runtime.InternalPlatform", 
                                        new InternalPlatformCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.eclipse.core.internal.runtime.InternalPlatform") != null;
  }

  public String getId() {
    return "eclipse_plugin";
  }
  
  public String getName() {
    return "Eclipse RCP Plugin";
  }
  
  public String getDescription() {
    return "<li>Refreshes plugins when plugin.xml changes.</li>";
  }
  
  public String getAuthor() {
    return null;
  }
  
  public String getWebsite() {
    return null;
  }

}
