package com.talnolio.javarebel;

import java.util.Arrays;

/**
 * Cache key comparing a settings file's bytes by content.
 */
class ConfigKey {

  private final byte[] bytes;

  private final int hash;

  ConfigKey(byte[] bytes) {
    this.bytes = (byte[]) bytes.clone();
    this.hash = Arrays.hashCode(this.bytes);
  }

  public int hashCode() {
    return hash;
  }

  public boolean equals(Object obj) {
    return obj instanceof ConfigKey && Arrays.equals(bytes, ((ConfigKey) obj).bytes);
  }
}
