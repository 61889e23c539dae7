package com.talnolio.javarebel;

import java.util.Arrays;

/**
 * Cache key made of a configuration file's bytes: equal contents give equal keys.
 */
public class ConfigKey {

  private final byte[] bytes;
  private final int hash;

  public ConfigKey(byte[] bytes) {
    this.bytes = (byte[]) bytes.clone();
    this.hash = Arrays.hashCode(bytes);
  }

  public boolean equals(Object o) {
    return o instanceof ConfigKey && Arrays.equals(bytes, ((ConfigKey) o).bytes);
  }

  public int hashCode() {
    return hash;
  }
}
