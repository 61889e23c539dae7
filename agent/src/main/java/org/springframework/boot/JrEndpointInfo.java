/*
 * Contract exposing an endpoint id, used to group conflicting classes.
 */
package org.springframework.boot;

public abstract interface JrEndpointInfo {
    public abstract String getId();
}
