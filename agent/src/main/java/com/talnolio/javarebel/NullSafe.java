package com.talnolio.javarebel;

/**
 * Null-safe hash and equality of object fields.
 */
final class NullSafe {

  /**
   * Folds the hash of o into seed; null hashes as 0.
   */
  static int hash(int seed, Object o) {
    return 37 * seed + (o == null ? 0 : o.hashCode());
  }

  static boolean equal(Object o1, Object o2) {
    return o1 == null ? o2 == null : o1.equals(o2);
  }
}
