package com.talnolio.javarebel;

/**
 * The buckets of a chained hash table.
 */
public class MapTable {

  final MapEntry[] buckets;

  public MapTable(int capacity) {
    buckets = new MapEntry[capacity];
  }
}
