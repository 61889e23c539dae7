package com.talnolio.javarebel;

/**
 * A piece of work run later by its holder.
 */
interface Callback {
  void execute();
}
