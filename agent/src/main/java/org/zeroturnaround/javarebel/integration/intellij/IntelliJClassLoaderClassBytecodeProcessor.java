package org.zeroturnaround.javarebel.integration.intellij;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * IntelliJ UrlClassLoader: the generic loader patch (registered with the integration, reloadable classes and replaced
 * resources served before the loader's own lookup).
 */
public class IntelliJClassLoaderClassBytecodeProcessor extends FindClassClassBytecodeProcessor {
}
