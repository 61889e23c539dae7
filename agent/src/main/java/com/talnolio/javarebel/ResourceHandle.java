package com.talnolio.javarebel;

/**
 * A held resource that is given back by {@link #release()}.
 */
interface ResourceHandle {
  void release();
}
