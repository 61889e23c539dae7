/*
 * Iterates a MapTable's keys. nextValue() returns the value of the entry that next() last
 * returned, without advancing, and throws IllegalStateException when there is none.
 */
package com.talnolio.javarebel;

public class KeyIterator extends HashIteratorBase implements CustomIterator {
        
    protected KeyIterator(MapTable table) {
        super(table);
    }

    public Object next() {
        return super.nextEntry().getKey();
    }
    
    public Object nextValue() {
        MapEntry entry = currentEntry();
        if (entry == null) {
            throw new IllegalStateException("getValue() can only be called after next() and before remove()");
        }
        return entry.getValue();
    }
}
