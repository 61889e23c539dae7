package com.talnolio.javarebel;

/**
 * Marker interface extending KeyBase.
 */
public interface RebelKey extends KeyBase {
}
