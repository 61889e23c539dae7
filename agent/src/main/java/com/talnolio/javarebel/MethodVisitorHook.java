package com.talnolio.javarebel;

/**
 * Marks a visitor that rewrites bytecode; such visitors write JVM opcodes as their numeric values.
 */
public interface MethodVisitorHook {
}
