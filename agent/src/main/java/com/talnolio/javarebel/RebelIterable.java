package com.talnolio.javarebel;

import java.util.Iterator;

/**
 * An iteration that is both the iterable and its iterator.
 */
public interface RebelIterable extends Iterator, Iterable {
}
