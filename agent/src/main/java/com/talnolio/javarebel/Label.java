package com.talnolio.javarebel;

/**
 * A jump target or block boundary in code that an emitter generates.
 */
public class Label extends BytecodeLabel {
}
