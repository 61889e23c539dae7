package org.wildfly.extension.undertow.deployment;

/**
 * Declares one method that hands a context name to the implementing object.
 */
public interface JRContextHolder {
    void _jrBindContext(String contextName);
}
