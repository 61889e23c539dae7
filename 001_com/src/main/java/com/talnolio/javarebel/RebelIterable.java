package com.talnolio.javarebel;

import java.util.Iterator;

/**
 * An iterable that is also its own iterator.
 */
public interface RebelIterable extends Iterable, Iterator {
}
