package com.talnolio.javarebel;

/**
 * A key/value node of a MapTable bucket chain.
 */
public class MapEntry {

  final Object key;
  Object value;
  MapEntry next;

  public MapEntry(Object key, Object value, MapEntry next) {
    this.key = key;
    this.value = value;
    this.next = next;
  }

  public Object getKey() {
    return key;
  }

  public Object getValue() {
    return value;
  }
}
