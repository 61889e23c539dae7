package org.springframework.beans;

/**
 * A component scan that can be run again to find new and changed classes.
 */
public interface JrComponentScanner {

  void scan();
}
