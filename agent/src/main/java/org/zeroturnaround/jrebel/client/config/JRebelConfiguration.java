package org.zeroturnaround.jrebel.client.config;

/**
 * The client configuration that an IDE adapter saves (see JRebelClientAdapter.asyncSaveConfiguration).
 */
public class JRebelConfiguration {
}
