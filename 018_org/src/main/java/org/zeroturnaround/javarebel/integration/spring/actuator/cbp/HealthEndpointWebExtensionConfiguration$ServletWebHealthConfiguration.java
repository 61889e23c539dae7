/*
 * Applies HealthEndpointCBP's processing to the method named healthEndpointWebExtension in this
 * configuration class.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

public class HealthEndpointWebExtensionConfiguration$ServletWebHealthConfiguration extends HealthEndpointCBP {

  public HealthEndpointWebExtensionConfiguration$ServletWebHealthConfiguration() {
    super("healthEndpointWebExtension");
  }

}
