package com.talnolio.javarebel;

/**
 * The bucket that an instrumented class keeps in __JR_STATIC_FIELDS__ (and its instances in
 * __JR_FIELDS__) for the values of fields that a later version adds.
 */
public class J {
}
