package com.talnolio.jrebel.ide.common;

/**
 * The agent core that the IDE starts applications with.
 */
public enum CoreType {
  LEGACY,
  JREBEL6
}
