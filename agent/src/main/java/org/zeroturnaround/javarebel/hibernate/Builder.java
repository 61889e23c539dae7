package org.zeroturnaround.javarebel.hibernate;

import org.zeroturnaround.javarebel.integration.util.ReloadingProxyFactory;

/**
 * Builds the framework object (a session factory) again from its recorded configuration.
 */
public interface Builder extends ReloadingProxyFactory.Builder {
}
