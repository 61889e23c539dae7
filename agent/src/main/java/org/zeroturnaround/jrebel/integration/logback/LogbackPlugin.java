/*
 * Registers a JRebel plugin that, during preinit, attaches bytecode processors to Logback's
 * classic Logger and ContextInitializer classes. checkDependencies reports the plugin as usable
 * only when the class resource for Logback's Logger can be found.
 */
package org.zeroturnaround.jrebel.integration.logback;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.integration.logback.cbp.ContextInitializerCBP;
import org.zeroturnaround.jrebel.integration.logback.cbp.LoggerCBP;

public class LogbackPlugin implements Plugin {

  @Override
  public void preinit() {
    // The processors are registered against the loader that loaded this plugin class, not an
    // application loader.
    ClassLoader cl = LogbackPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(cl, "ch.qos.logback.classic.Logger", new LoggerCBP());
    integration.addIntegrationProcessor(cl, "ch.qos.logback.classic.util.ContextInitializer", new ContextInitializerCBP());
  }

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // A null resource lookup means Logback classic is absent, so the result is false.
    return crs.getClassResource("ch.qos.logback.classic.Logger") != null;
  }

  @Override
  public String getId() {
    return "logback_plugin";
  }

  @Override
  public String getName() {
    return "Logback plugin";
  }

  @Override
  public String getDescription() {
    return "Reloads Logback configuration if the file that originally contained it has been changed.";
  }

  @Override
  public String getAuthor() {
    return "";
  }

  @Override
  public String getWebsite() {
    return null;
  }
}
