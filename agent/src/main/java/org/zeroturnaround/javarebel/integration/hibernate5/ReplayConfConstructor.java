/*
 * Holds a Configuration constructor and its captured arguments; create() makes the constructor
 * accessible and invokes it on every call, so each call yields a new instance.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import java.lang.reflect.Constructor;

import org.hibernate.cfg.Configuration;

/**
 * A recorded Configuration constructor call.
 */
class ReplayConfConstructor {
  final Constructor<?> constructor;
  private final Object[] args;

  ReplayConfConstructor(Constructor<?> constructor, Object[] args) {
    this.constructor = constructor;
    this.args = args;
  }

  Configuration create() throws Exception {
    constructor.setAccessible(true);
    return (Configuration) constructor.newInstance(args);
  }
}
