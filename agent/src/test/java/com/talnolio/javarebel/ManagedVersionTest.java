package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;

import javax.tools.ToolProvider;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;

/**
 * A class instrumented by the runtime, its accessor type (WrappedExpression) and a managed version
 * made from a changed class file (ManagedClassSink) are defined in one loader: the version
 * implements the accessor with the members the instrumented class calls, and runs the new code on
 * the instrumented object; a method the new file adds is declared by the version, and its code
 * reaches another added method and added fields; a constructor's code after its this or super
 * call runs on the instance.
 */
public class ManagedVersionTest {

  static class Loader extends ClassLoader {
    Loader() {
      super(ManagedVersionTest.class.getClassLoader());
    }

    Class define(byte[] b) {
      return defineClass(null, b, 0, b.length);
    }
  }

  private static byte[] compile(String source) throws Exception {
    File dir = Files.createTempDirectory("managed").toFile();
    File src = new File(dir, "Greeter.java");
    Files.write(src.toPath(), ("package t; public class Greeter { int count = 1; private String prefix() { return \"p\"; } public Greeter() { this(new StringBuilder()); } " + source + " }").getBytes("UTF-8"));
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", dir.getPath(), src.getPath()));
    return Files.readAllBytes(new File(dir, "t/Greeter.class").toPath());
  }

  @Test
  public void versionRunsChangedCodeThroughAccessor() throws Exception {
    byte[] v1 = compile("public String greet() { return \"a\" + prefix() + count; } static int twice(int x) { return 2 * x; } void gone() { } Greeter(StringBuilder b) { }");
    byte[] v2 = compile("public String greet() { return \"b\" + prefix() + count; } static int twice(int x) { return 3 * x; } String added() { return greet() + more(\"!\"); } private String more(String s) { return count + s + (++hits) + (total += 2); } int hits; static long total; Greeter(StringBuilder b) { count += b.length(); }");
    if (ReloaderFactory.getInstance() == null) ReloaderFactory.setInstance(new SDKReloaderImpl());
    Loader loader = new Loader();
    RebelRuntime runtime = new RebelRuntime(loader, new ClassResourceSource() {
      public Resource getClassResource(String className) {
        return null;
      }

      public Resource getLocalResource(String name) {
        return null;
      }

      public Resource[] getLocalResources(String name) {
        return new Resource[0];
      }
    });
    ClassRegistry2.register(loader, runtime);

    byte[] instrumented = AccessFlags.transformClass(v1, new InstrumentingClassSink(runtime, "t.Greeter", new HashMap(), new HashMap()), "t.Greeter", loader);
    Class klass = loader.define(instrumented);
    Class accessor = loader.define(AccessFlags.transform(v1, new WrappingDecorator(runtime, "t/Greeter")));
    Class version = loader.define(AccessFlags.transform(v2, new ManagedClassSink(runtime, new HashMap(), new HashMap(), "t/Greeter")));
    assertTrue(accessor.isInterface() && accessor.isAssignableFrom(version));

    Object greeter = klass.newInstance();
    Object v = version.newInstance();
    String greetHas = MethodNameUtil.availabilityName("greet", ProxyNames.withReceiver("t/Greeter", "()Ljava/lang/String;"));
    assertEquals(Boolean.TRUE, accessor.getMethod(greetHas).invoke(v));
    assertEquals(Boolean.FALSE, accessor.getMethod(MethodNameUtil.availabilityName("gone", "(Lt/Greeter;)V")).invoke(v));
    assertEquals("bp1", accessor.getMethod("greet", klass).invoke(v, greeter));
    assertEquals(Integer.valueOf(12), accessor.getMethod(MethodNameUtil.staticName("twice"), int.class).invoke(v, Integer.valueOf(4)));
    Method added = version.getDeclaredMethod("added", klass);
    assertEquals("ap11!12", added.invoke(v, greeter));
    assertEquals("ap11!24", added.invoke(v, greeter));
    // a constructor runs its code after the this or super call (a NEW before it) on the instance
    accessor.getMethod("__jr_init__", klass).invoke(v, greeter);
    accessor.getMethod("__jr_init__", klass, StringBuilder.class).invoke(v, greeter, new StringBuilder("xy"));
    assertEquals("bp3", accessor.getMethod("greet", klass).invoke(v, greeter));
  }
}
