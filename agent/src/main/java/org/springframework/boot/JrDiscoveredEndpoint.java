/*
 * Contract for exposing a discovered endpoint's info, read for its id.
 */
package org.springframework.boot;

public abstract interface JrDiscoveredEndpoint {
    public abstract JrEndpointInfo jrGetInfo();
}
