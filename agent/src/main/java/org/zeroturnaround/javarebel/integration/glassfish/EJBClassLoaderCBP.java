package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * GlassFish EJBClassLoader and ASURLClassLoader: the generic loader patch (registered with the integration, reloadable classes and replaced
 * resources served before the loader's own lookup).
 */
public class EJBClassLoaderCBP extends FindClassClassBytecodeProcessor {
}
