/*
 * Contract for handing an actuator Endpoint to an object as its delegate.
 */
package org.springframework.boot;

import org.springframework.boot.actuate.endpoint.Endpoint;

public abstract interface JrDelegateSetter
{
    public abstract void setDelegate(Endpoint<?> delegate);
}
