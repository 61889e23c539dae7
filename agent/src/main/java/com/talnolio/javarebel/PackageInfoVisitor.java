package com.talnolio.javarebel;

/**
 * A package-info class passes unchanged: it has no code to instrument.
 */
class PackageInfoVisitor extends ClassAdapter {

  PackageInfoVisitor(RebelRuntime runtime, ClassSink forward) {
    super(forward);
  }
}
