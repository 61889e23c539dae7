package com.talnolio.jrebel.ide.common;

/**
 * The IDE that the client runs in.
 */
public enum IDEType {
  ECLIPSE,
  INTELLIJ,
  NETBEANS
}
