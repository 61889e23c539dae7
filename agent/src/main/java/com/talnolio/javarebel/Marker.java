package com.talnolio.javarebel;

/**
 * Marker interface.
 */
interface Marker {
}
