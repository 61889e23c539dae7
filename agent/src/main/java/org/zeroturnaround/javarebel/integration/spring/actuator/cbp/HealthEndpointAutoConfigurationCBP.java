/*
 * Applies the shared HealthEndpointCBP processing, configured with the name healthEndpoint.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

public class HealthEndpointAutoConfigurationCBP extends HealthEndpointCBP {

    public HealthEndpointAutoConfigurationCBP() {
        super("healthEndpoint");
    }

}
