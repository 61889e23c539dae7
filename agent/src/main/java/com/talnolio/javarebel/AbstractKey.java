package com.talnolio.javarebel;

/**
 * Base of the structures (keys, signatures, curve parameters) that are built from and written as
 * ASN.1 values.
 */
public abstract class AbstractKey {
}
