package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.zeroturnaround.bundled.javassist.ClassClassPath;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Base class for bytecode processors that patch a class through javassist. The bytes are parsed
 * into a {@link CtClass} from a pool that sees the defining class loader, the subclass hook
 * modifies it, and the result is written back. When processing fails the error is logged and the
 * original bytes are returned.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
    try {
      return processClass(createClassPool(cl), cl, bytecode);
    }
    catch (Throwable t) {
      return failed(classname, bytecode, t);
    }
  }

  /**
   * Patches the given class. The pool resolves classes of the loader <code>cl</code> as well as the
   * agent classes; <code>ctClass</code> is already registered in it.
   */
  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  /**
   * Creates the pool used to process a class of the given loader: classes of the loader come first,
   * then the agent's own classes, then the system path.
   */
  protected ClassPool createClassPool(ClassLoader cl) {
    ClassPool cp = new ClassPool();
    cp.appendSystemPath();
    cp.insertClassPath(new ClassClassPath(JavassistClassBytecodeProcessor.class));
    if (getClass().getClassLoader() != JavassistClassBytecodeProcessor.class.getClassLoader()) {
      cp.insertClassPath(new ClassClassPath(getClass()));
    }
    if (cl != null) {
      cp.insertClassPath(new LoaderClassPath(cl));
    }
    return cp;
  }

  /**
   * Parses <code>bytecode</code> in the pool, runs the hook and returns the new bytes. The original
   * array is returned when the written bytes equal the input.
   */
  protected byte[] processClass(ClassPool cp, ClassLoader cl, byte[] bytecode) throws Exception {
    CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
    try {
      process(cp, cl, ctClass);
      byte[] result = ctClass.toBytecode();
      return Arrays.equals(result, bytecode) ? bytecode : result;
    }
    finally {
      ctClass.detach();
    }
  }

  /**
   * Logs a processing failure and returns the original bytes. JVM errors are rethrown.
   */
  protected byte[] failed(String classname, byte[] bytecode, Throwable t) {
    if (t instanceof VirtualMachineError) {
      throw (VirtualMachineError) t;
    }
    LoggerFactory.getInstance().log("Processing class '" + classname + "' with '" + getClass().getName() + "' failed, leaving it unchanged.");
    LoggerFactory.getInstance().error(t);
    return bytecode;
  }
}
