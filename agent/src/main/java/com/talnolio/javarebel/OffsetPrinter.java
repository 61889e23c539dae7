package com.talnolio.javarebel;

/**
 * Marks a part of a date pattern that prints into a buffer.
 */
interface OffsetPrinter {
}
