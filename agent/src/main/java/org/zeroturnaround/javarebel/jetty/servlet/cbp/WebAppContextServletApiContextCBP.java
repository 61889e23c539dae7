package org.zeroturnaround.javarebel.jetty.servlet.cbp;

import org.zeroturnaround.javarebel.integration.generic.BaseServletContextImplClassBytecodeProcessor;

/**
 * WebAppContext$ServletApiContext overrides the resource lookups of the servlet context API it
 * extends; the generic processor patches only methods a class declares itself, so the override
 * gets the same rebel.xml web root lookups here.
 */
public class WebAppContextServletApiContextCBP extends BaseServletContextImplClassBytecodeProcessor {
}
