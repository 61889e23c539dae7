/*
 * Defines Tomcat's loader package in a private loader, with the find-class processor run on
 * StandardClassLoader alone. A dynamic proxy is installed as the global Integration: it records
 * each registerClassLoader call in a map and returns a fixed JDK class from findReloadableClass
 * for one name. The test then builds a patched loader over a temp dir and checks three things
 * through the map: the loader registered once, its resource source reads the dir, and loadClass
 * returns the integration's class. The global integration is cleared after each test.
 */
package org.zeroturnaround.javarebel.integration.generic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;

/**
 * Tomcat 6's StandardClassLoader (it inherits findClass) patched by the generic loader CBP, as
 * IntegrationPlugin registers it: each new loader registers with the integration, with a resource
 * source that reads the loader's own resources, and a class the integration serves as reloadable is
 * taken before the loader's own lookup.
 */
public class FindClassClassBytecodeProcessorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Filled by the proxy's registerClassLoader branch and keyed by loader, so the test can fetch
   * the source of the loader it built.
   */
  private final Map<ClassLoader, ClassResourceSource> registered = new HashMap<ClassLoader, ClassResourceSource>();

  @After
  public void resetIntegration() {
    // The instance is process-wide, so clearing it keeps the proxy from answering in later tests.
    IntegrationFactory.setInstance(null);
  }

  static byte[] read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    // Copies until read returns -1 (or 0), then closes the stream. A null stream throws
    // NullPointerException, which HostLoader turns into ClassNotFoundException.
    for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
    in.close();
    return out.toByteArray();
  }

  /** Defines Tomcat's loader classes itself, the loader class patched by the CBP. */
  class HostLoader extends ClassLoader {
    HostLoader() {
      super(FindClassClassBytecodeProcessorTest.class.getClassLoader());
    }

    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      // Only classes of Tomcat's loader package are defined here. The integration API and the rest
      // come from the parent, so the proxy's argument casts match.
      if (!name.startsWith("org.apache.catalina.loader."))
        return super.loadClass(name, resolve);
      Class<?> c = findLoadedClass(name);
      if (c != null)
        return c;
      try {
        byte[] bytes = read(getParent().getResourceAsStream(name.replace('.', '/') + ".class"));
        // Only this class is patched; the rest of the package is defined unchanged.
        if (name.equals("org.apache.catalina.loader.StandardClassLoader"))
          bytes = new FindClassClassBytecodeProcessor().process(this, name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
      }
      catch (Exception e) {
        throw new ClassNotFoundException(name, e);
      }
    }
  }

  @Test
  public void loaderRegistersAndTakesReloadableClassesFirst() throws Exception {
    IntegrationFactory.setInstance((Integration) Proxy.newProxyInstance(Integration.class.getClassLoader(), new Class[] { Integration.class },
        new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) {
            // Each call stores the loader with its source. A repeated registration of one loader
            // replaces its entry, so the size check below counts distinct loaders.
            if (m.getName().equals("registerClassLoader"))
              registered.put((ClassLoader) args[0], (ClassResourceSource) args[1]);
            // args[1] is the class name. Only "app.Reloaded" gets a class back, UUID here, so
            // assertSame can tell it came from the integration.
            if (m.getName().equals("findReloadableClass") && "app.Reloaded".equals(args[1]))
              return java.util.UUID.class;
            // Methods returning boolean get false, because a null could not be unboxed; all others
            // get null.
            return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
          }
        }));

    File dir = tmp.newFolder("classes");
    FileOutputStream out = new FileOutputStream(new File(dir, "app.properties"));
    out.write("a=1".getBytes("UTF-8"));
    out.close();

    Class<?> loaderClass = new HostLoader().loadClass("org.apache.catalina.loader.StandardClassLoader");
    Constructor<?> c = loaderClass.getConstructor(URL[].class, ClassLoader.class);
    // The parent is null, and the dir holds no app.Reloaded class, so that class can only come
    // from the integration's answer.
    ClassLoader loader = (ClassLoader) c.newInstance(new URL[] { dir.toURI().toURL() }, null);

    ClassResourceSource source = registered.get(loader);
    assertNotNull("loader not registered", source);
    // The source must read app.properties from the loader's own URL, byte for byte.
    assertArrayEquals("a=1".getBytes("UTF-8"), source.getLocalResource("app.properties").getBytes());
    // Only the constructed loader registers, and only once.
    assertEquals(1, registered.size());

    assertSame(java.util.UUID.class, loader.loadClass("app.Reloaded"));
  }
}
