package com.talnolio.javarebel;

/**
 * Encodable vector extension.
 */
public class ElementVector extends EncodableSet {

    /**
     * Empty constructor; all behaviour comes from EncodableSet.
     */
    public ElementVector() {

    }
}
