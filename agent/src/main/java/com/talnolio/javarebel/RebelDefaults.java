/*
 * Subclass of BaseException that adds no members of its own.
 */
package com.talnolio.javarebel;

public class RebelDefaults extends BaseException {
}
