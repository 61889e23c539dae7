/*
 * Health endpoint processor that reuses HealthEndpointCBP unchanged, passing only the name
 * healthEndpointWebExtension to its constructor.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

public class HealthWebEndpointManagementContextConfigurationServletWebHealthConfigurationCBP extends HealthEndpointCBP {
	public HealthWebEndpointManagementContextConfigurationServletWebHealthConfigurationCBP() {
		super("healthEndpointWebExtension");
	}
}
