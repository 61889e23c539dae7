package com.talnolio.javarebel;

/**
 * A field or method a filter is asked about.
 */
public interface MemberInfo extends Identifier {

  int getAccess();
}
