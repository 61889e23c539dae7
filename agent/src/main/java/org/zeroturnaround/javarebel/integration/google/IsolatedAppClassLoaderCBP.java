package org.zeroturnaround.javarebel.integration.google;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * App Engine dev server IsolatedAppClassLoader: the generic loader patch (registered with the integration, reloadable classes and replaced
 * resources served before the loader's own lookup).
 */
public class IsolatedAppClassLoaderCBP extends FindClassClassBytecodeProcessor {
}
