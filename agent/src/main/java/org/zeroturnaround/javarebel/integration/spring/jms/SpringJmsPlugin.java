/*
 * Registers bytecode processors for four Spring JMS classes and reports plugin metadata. preinit
 * gets the integration singleton and binds each processor to the fully qualified name of the
 * Spring class it rewrites. checkDependencies enables the plugin only when the class resource for
 * one of the two connection factory classes can be found. Description, author and website are all
 * left null.
 */
package org.zeroturnaround.javarebel.integration.spring.jms;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.jms.cbp.AnnotationDrivenJmsBeanDefinitionParserCBP;
import org.zeroturnaround.javarebel.integration.spring.jms.cbp.DelegatingConnectionFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.jms.cbp.JmsListenerAnnotationBeanPostProcessorCBP;
import org.zeroturnaround.javarebel.integration.spring.jms.cbp.SingleConnectionFactoryCBP;

/**
 * Class to hold plugin metadata.
 */
public class SpringJmsPlugin implements Plugin {

  @Override
  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    // Every processor is registered with this plugin's own class loader rather than an application
    // loader.
    ClassLoader cl = SpringJmsPlugin.class.getClassLoader();

    integration.addIntegrationProcessor(cl, "org.springframework.jms.config.AnnotationDrivenJmsBeanDefinitionParser", new AnnotationDrivenJmsBeanDefinitionParserCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.jms.connection.SingleConnectionFactory", new SingleConnectionFactoryCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.jms.connection.DelegatingConnectionFactory", new DelegatingConnectionFactoryCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.jms.annotation.JmsListenerAnnotationBeanPostProcessor", new JmsListenerAnnotationBeanPostProcessorCBP());
  }

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Finding either factory class is enough to return true; it is false only when both lookups
    // return null.
    return crs.getClassResource("org.springframework.jms.connection.SingleConnectionFactory") != null
             || crs.getClassResource("org.springframework.jms.connection.DelegatingConnectionFactory") != null;
  }

  @Override
  public String getId() {
    return "spring_plugin";
  }

  @Override
  public String getName() {
    return "Spring JMS Plugin";
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public String getAuthor() {
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }

  @Override
  public String getSupportedVersions() {
    // These version strings are returned as plain text and are not parsed or checked here.
    return "4.1.x, 4.2.x, 4.3.x";
  }

  @Override
  public String getTestedVersions() {
    return "4.3.4";
  }

}
