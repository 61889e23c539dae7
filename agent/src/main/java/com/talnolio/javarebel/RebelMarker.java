package com.talnolio.javarebel;

/**
 * Marker interface.
 */
public interface RebelMarker {
}
