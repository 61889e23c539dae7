package org.zeroturnaround.jrebel.ide.common.support;

/**
 * Tells a running pack and send whether the user has cancelled it.
 */
public interface CancelFlagProvider {
  boolean isCancelled();
}
