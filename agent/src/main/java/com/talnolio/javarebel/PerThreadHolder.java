package com.talnolio.javarebel;

/**
 * Thread-local holder creating a thread context per thread.
 */
class PerThreadHolder extends ThreadLocal {
  /**
   * Called lazily, once per thread, on that thread's first get().
   */
  protected Object initialValue() {
    return new ThreadContext();
  }
}
