package com.talnolio.javarebel;

/**
 * State kept per thread by PerThreadHolder.
 */
class ThreadContext {
}
