package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Runs a TransparentAdapter over the class it is registered for.
 */
class TransparentProcessor implements ClassBytecodeProcessor {

  private final TransparentAdapter adapter;

  TransparentProcessor(TransparentAdapter adapter) {
    this.adapter = adapter;
  }

  public byte[] process(ClassLoader loader, String className, byte[] bytes) {
    return AccessFlags.transformClass(bytes, adapter, className, loader);
  }
}
