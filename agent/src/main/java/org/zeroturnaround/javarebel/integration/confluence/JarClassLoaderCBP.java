package org.zeroturnaround.javarebel.integration.confluence;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Atlassian plug-in JarClassLoader: the generic loader patch (registered with the integration, reloadable classes and replaced
 * resources served before the loader's own lookup).
 */
public class JarClassLoaderCBP extends FindClassClassBytecodeProcessor {
}
