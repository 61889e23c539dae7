/*
 * Contract exposing an endpoint bean's class and id for conflict filtering.
 */
package org.springframework.boot;

public abstract interface JrEndPointBean
{
	public abstract Class<?> jrGetClass();

	public abstract String jrGetId();
}
