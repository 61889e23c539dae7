package com.talnolio.javarebel;

/**
 * The owner of the method entries a PriorityComparator orders: a class entry.
 */
interface SortKey {
}
