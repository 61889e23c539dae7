package org.zeroturnaround.javarebel.integration.hibernate5;

/**
 * Nesting depth of recorded configuration calls on one thread; see ReplayRecorder.
 */
class Counter {
  /**
   * True when no enclosing configuration was open as the outermost call began.
   */
  final boolean standalone;
  int depth;

  Counter(boolean standalone) {
    this.standalone = standalone;
  }
}
