package com.talnolio.javarebel;

/**
 * A field of an instrumented class as it was declared.
 */
public interface FieldInfo extends MemberInfo {
}
