package org.zeroturnaround.common.util;

/**
 * Source of the current time, replaceable where time-dependent behaviour is checked.
 */
public interface Clock {

  long currentTimeMillis();
}
