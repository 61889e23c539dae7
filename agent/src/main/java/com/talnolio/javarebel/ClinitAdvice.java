package com.talnolio.javarebel;

/**
 * Starts the class's own static initializer with the setup of the bookkeeping fields, so that no
 * second initializer is generated.
 */
class ClinitAdvice extends EntryAdvice {

  ClinitAdvice(ProxyClassVisitor owner) {
    super(owner, Constants.ACC_STATIC, null);
  }

  void onEntry(VisitorDelegate mv) {
    owner.clinitEmitted = true;
    owner.emitStaticFieldInit(mv);
  }
}
