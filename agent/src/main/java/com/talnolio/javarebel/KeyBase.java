package com.talnolio.javarebel;

/**
 * Key material handed to a cipher or verifier at init.
 */
public interface KeyBase {
}
