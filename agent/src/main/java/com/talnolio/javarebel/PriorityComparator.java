package com.talnolio.javarebel;

import java.util.Comparator;

/**
 * Orders MethodEntry objects by ascending priority, returning -1, 0 or 1 by comparison rather than
 * subtraction, so large values cannot overflow.
 */
class PriorityComparator implements Comparator {

    PriorityComparator(SortKey key) {
        source = key;
    }

    public int compare(Object o1, Object o2) {
        int i = ((MethodEntry) o1).getPriority();
        int j = ((MethodEntry) o2).getPriority();
        return i >= j ? i != j ? 1 : 0 : -1;
    }

    private final SortKey source;
}
