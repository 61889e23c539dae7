package com.talnolio.javarebel;

/**
 * A field or method referred to from code, with the internal name of its owner.
 */
public interface ReferenceInfo extends Identifier {

  String getOwner();
}
