package com.talnolio.javarebel;

/**
 * Unchecked exception used by the runtime internals.
 */
public class RebelException extends RuntimeException {

}
