/*
 * Contract for injecting a HealthIndicator into a health endpoint object.
 */
package org.springframework.boot;

import org.springframework.boot.actuate.health.HealthIndicator;

public abstract interface JrHealthEndpoint
{
	public abstract void jrSetHealthIndicator(HealthIndicator healthIndicator);
}
