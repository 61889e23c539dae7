package org.springframework.beans;

import java.util.Collection;

/**
 * Injection metadata that exposes its injected elements.
 */
public interface JrInjectionMetadata {

  Collection getInjectedElements();
}
