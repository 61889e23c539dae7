/*
 * Checks the bytecode-processor base class from both ends: a subclass's process(ClassPool,
 * ClassLoader, CtClass) hook edits the class, the byte-level process(loader, name, bytes) call
 * returns the result, and a separate loader defines those bytes so the edited method can actually
 * be run.
 */
package org.zeroturnaround.javarebel.integration.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.InputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;

public class JavassistClassBytecodeProcessorTest {

  public static class Greeter {
    public String greet() {
      return "hello";
    }
  }

  /**
   * Reads the class's own .class file from the class path as the raw input a processor would get;
   * the loop ends when read reports end of stream with -1.
   */
  static byte[] bytesOf(Class c) throws Exception {
    InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
    return out.toByteArray();
  }

  /**
   * A fresh child loader, so the patched bytes can be defined under the same name Greeter already
   * has in the test's loader; defining it twice in one loader would fail.
   */
  static class DefiningLoader extends ClassLoader {
    DefiningLoader() {
      super(JavassistClassBytecodeProcessorTest.class.getClassLoader());
    }
    Class define(String name, byte[] b) {
      return defineClass(name, b, 0, b.length);
    }
  }

  @Test
  public void patchedClassRunsTheInsertedCode() throws Exception {
    JavassistClassBytecodeProcessor cbp = new JavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // The inserted guard runs before the original body and returns first, so greet answers
        // "patched" instead of "hello".
        ctClass.getDeclaredMethod("greet").insertBefore("if (true) return \"patched\";");
      }
    };
    String name = Greeter.class.getName();
    DefiningLoader loader = new DefiningLoader();
    byte[] patched = cbp.process(loader, name, bytesOf(Greeter.class));
    // Reflection is needed because the class defined here is a different type from the Greeter
    // compiled into this test.
    Object greeter = loader.define(name, patched).newInstance();
    assertEquals("patched", greeter.getClass().getMethod("greet").invoke(greeter));
  }

  @Test
  public void unchangedClassKeepsItsOriginalBytes() throws Exception {
    JavassistClassBytecodeProcessor cbp = new JavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) {
      }
    };
    byte[] original = bytesOf(Greeter.class);
    // assertSame, not assertEquals: a processor that leaves the class untouched must hand back the
    // very array it was given.
    assertSame(original, cbp.process(new DefiningLoader(), Greeter.class.getName(), original));
  }
}
