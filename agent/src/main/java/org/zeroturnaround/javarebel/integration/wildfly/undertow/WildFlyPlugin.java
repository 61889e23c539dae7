package org.zeroturnaround.javarebel.integration.wildfly.undertow;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.wildfly.undertow.cbp.UndertowDeploymentInfoServiceCBP;
import org.zeroturnaround.javarebel.integration.wildfly.undertow.cbp.WarStructureDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.integration.wildfly.undertow.cbp.WebParsingDeploymentProcessorCBP;

public class WildFlyPlugin implements Plugin {

  public void preinit() {
    // Processors are registered against the plugin's own class loader.
    ClassLoader cl = WildFlyPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(cl, "org.wildfly.extension.undertow.deployment.UndertowDeploymentInfoService", new UndertowDeploymentInfoServiceCBP());
    integration.addIntegrationProcessor(cl, "org.wildfly.extension.undertow.deployment.WarStructureDeploymentProcessor", new WarStructureDeploymentProcessorCBP());
    // web.xml substitution applies only when rebel.webxml_mapping is true, which is the default
    // when unset.
    if (ConfigurationFactory.getInstance().getBoolean("rebel.webxml_mapping", true)) {
      integration.addIntegrationProcessor(cl, "org.wildfly.extension.undertow.deployment.WebParsingDeploymentProcessor", new WebParsingDeploymentProcessorCBP());
    }
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The plugin is active only when ServletResourceManager is visible, so servers without this
    // Undertow extension are skipped.
    return crs.getClassResource("org.wildfly.extension.undertow.deployment.ServletResourceManager") != null;
  }

  public String getAuthor() {
    return null;
  }

  public String getDescription() {
    return "<li>Wildfly undertow extension integration</li>";
  }

  public String getId() {
    return "wildfly_plugin";
  }

  public String getName() {
    return "WildFly plugin";
  }

  public String getWebsite() {
    return null;
  }
}
