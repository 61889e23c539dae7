/*
 * Applies HealthEndpointCBP's processing to the healthEndpointWebExtension method of this
 * management context configuration class.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

public class HealthWebEndpointManagementContextConfiguration$ServletWebHealthConfigurationCBP extends HealthEndpointCBP {

  public HealthWebEndpointManagementContextConfiguration$ServletWebHealthConfigurationCBP() {
    super("healthEndpointWebExtension");
  }
}
