package com.talnolio.javarebel;

/**
 * A checked exception for more explicit exceptions
 *
 */
public class RebelException2 extends Exception {

}
