/*
 * Reuses the HealthEndpointCBP processing, configured with the name healthEndpointWebExtension
 * instead of healthEndpoint.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

public class HealthEndpointWebExtensionConfigurationServletWebHealthConfiguration extends HealthEndpointCBP {

    public HealthEndpointWebExtensionConfigurationServletWebHealthConfiguration() {
        super("healthEndpointWebExtension");
    }

}
