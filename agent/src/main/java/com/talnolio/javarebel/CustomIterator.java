package com.talnolio.javarebel;

import java.util.Iterator;

/**
 * Iterates map keys and also gives the value of the key last returned.
 */
public interface CustomIterator extends Iterator {

  Object nextValue();
}
