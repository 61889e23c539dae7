package org.zeroturnaround.javarebel.integration.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * A map that keeps nothing: put in place of a loader's resource cache, so each lookup sees the
 * current files.
 */
public class NopMap extends AbstractMap {

  public Object put(Object key, Object value) {
    return null;
  }

  public Set entrySet() {
    return Collections.EMPTY_SET;
  }
}
