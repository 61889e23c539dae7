package com.talnolio.javarebel;

/**
 * Links a label copied into inlined subroutine code to the original label.
 */
class ParentLink {

  final BytecodeLabel label;

  ParentLink(BytecodeLabel label) {
    this.label = label;
  }
}
