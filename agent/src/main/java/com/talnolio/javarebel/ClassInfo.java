package com.talnolio.javarebel;

/**
 * The class a filter is asked about, by internal name.
 */
public interface ClassInfo {

  String getName();
}
