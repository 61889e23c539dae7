package org.zeroturnaround.javarebel.spring;

import org.springframework.core.io.Resource;

/**
 * A Spring resource that the plug-ins wrapped, so the classes it was found in can be told apart.
 */
public interface JrResource extends Resource {
}
