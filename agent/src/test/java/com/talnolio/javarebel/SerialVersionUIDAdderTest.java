/*
 * Sample is read from its own class file, passed through AccessFlags.transformClass with a
 * Decorator that wraps the sink in SerialVersionUIDAdder, and defined again under the same name in
 * a separate loader. The added field is compared with ObjectStreamClass.lookup on the untouched
 * Sample, which computes the default UID because Sample declares none.
 */
package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

/**
 * A class read from its class file, passed through SerialVersionUIDAdder and written back, gets
 * the serialVersionUID field that serialization would have computed for it.
 */
public class SerialVersionUIDAdderTest {

  /**
   * Sample mixes what the default UID hash covers: interfaces, a static initializer, fields with
   * differing modifiers (the private transient one is left out of the hash), and constructors and
   * methods of differing access.
   */
  public static class Sample implements Serializable, Runnable {
    static int created;
    protected String name = "a";
    private transient int hits;

    static {
      created = 1;
    }

    public Sample() {
    }

    Sample(String name) {
      this.name = name;
    }

    public void run() {
      hits++;
    }

    protected String greet(String who) {
      return name + who;
    }
  }

  static class Loader extends ClassLoader {
    Loader() {
      super(SerialVersionUIDAdderTest.class.getClassLoader());
    }

    /**
     * defineClass is called directly, so the class is defined in this loader even though the
     * parent can also load Sample; the two Class objects differ.
     */
    Class define(String name, byte[] b) {
      return defineClass(name, b, 0, b.length);
    }
  }

  @Test
  public void addsTheComputedSerialVersionUID() throws Exception {
    String name = Sample.class.getName();
    InputStream in = Sample.class.getResourceAsStream("/" + name.replace('.', '/') + ".class");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    // Copies the whole resource stream into memory before transforming it.
    for (int n; (n = in.read(buf)) > 0;) {
      out.write(buf, 0, n);
    }
    in.close();

    byte[] b = AccessFlags.transformClass(out.toByteArray(), new Decorator() {
      public ClassSink wrap(ClassSink sink) {
        return new SerialVersionUIDAdder(sink);
      }
    }, name, getClass().getClassLoader());

    Class c = new Loader().define(name, b);
    Field f = c.getDeclaredField("serialVersionUID");
    assertTrue(Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers()));
    f.setAccessible(true);
    // The expected value comes from the original Sample, so a match means the adder computed the
    // same hash serialization would.
    assertEquals(ObjectStreamClass.lookup(Sample.class).getSerialVersionUID(), f.getLong(null));
    // the code passed through the chain still runs
    Object s = c.newInstance();
    ((Runnable) s).run();
  }
}
