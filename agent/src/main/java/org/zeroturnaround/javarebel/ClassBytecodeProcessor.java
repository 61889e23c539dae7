package org.zeroturnaround.javarebel;

/**
 * Transforms the bytecode of a class before it is defined.
 *
 * @see Integration#addIntegrationProcessor(String, ClassBytecodeProcessor)
 */
public interface ClassBytecodeProcessor {

  /**
   * @param loader the defining class loader
   * @param className name of the class
   * @param bytecode current class bytes
   * @return the processed bytes; null or the same array means unchanged
   */
  byte[] process(ClassLoader loader, String className, byte[] bytecode);

}
