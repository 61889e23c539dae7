package org.zeroturnaround.javarebel.integration.spring.reactive;

import java.util.Map;

/**
 * The mapping registry of a WebFlux handler mapping, with its mappings readable.
 */
public interface JrMappingRegistry {

  Map jrGetHandlerMappings();
}
