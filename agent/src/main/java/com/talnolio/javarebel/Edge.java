package com.talnolio.javarebel;

/**
 * A control flow edge from one basic block to another; edges of a block form a linked list.
 */
class Edge {

  /**
   * The frame value carried to the target.
   */
  int frame;

  BytecodeLabel target;

  Edge next;
}
