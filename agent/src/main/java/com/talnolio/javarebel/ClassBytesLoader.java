/*
 * Builds class bytes for a requested name. It reads a template class file from the agent's
 * resources, renames the class with Javassist, and serializes the result.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.zeroturnaround.bundled.javassist.bytecode.ClassFile;

/**
 * The bytes of a runtime's locator class: the agent's locator template renamed to the given
 * internal name.
 */
class ClassBytesLoader {

  private static final String TEMPLATE = "com/talnolio/javarebel/al.class";

  static byte[] readBytes(String internalName) throws ClassNotFoundException {
    // A class loaded by the bootstrap loader reports a null loader, so the system resources are
    // searched instead.
    InputStream in = ClassBytesLoader.class.getClassLoader() == null ? ClassLoader.getSystemResourceAsStream(TEMPLATE)
        : ClassBytesLoader.class.getClassLoader().getResourceAsStream(TEMPLATE);
    if (in == null) throw new ClassNotFoundException(internalName.replace('/', '.'));
    try {
      ClassFile cf = new ClassFile(new DataInputStream(in));
      // The internal name uses slashes, so it is turned into the dotted form before the rename.
      cf.renameClass(cf.getName(), internalName.replace('/', '.'));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      cf.write(new DataOutputStream(out));
      return out.toByteArray();
    } catch (java.io.IOException e) {
      throw new ClassNotFoundException(internalName.replace('/', '.'), e);
    } finally {
      // A failure while closing is ignored, so it cannot replace the returned bytes or the
      // ClassNotFoundException.
      try { in.close(); } catch (java.io.IOException e) {}
    }
  }
}
