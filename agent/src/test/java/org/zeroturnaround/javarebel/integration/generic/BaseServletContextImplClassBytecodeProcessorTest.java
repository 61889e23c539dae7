/*
 * Loads Jetty's ContextHandler through a private loader that runs the context bytecode processor
 * on the inner Context class only, then builds a handler over a temporary webapp dir and takes its
 * servlet context. A second temporary dir is registered as an extra web root through the servlet
 * integration factory. For a file present in both dirs, stream, URL and real path must all come
 * from the registered dir. For a file only in the webapp, the stream must still come from the
 * webapp.
 */
package org.zeroturnaround.javarebel.integration.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;

/**
 * Jetty's servlet context, patched as the Jetty plug-ins register it, serves a file from a
 * rebel.xml web root ahead of the web app's own copy.
 */
public class BaseServletContextImplClassBytecodeProcessorTest {

  /**
   * Binary name with '$', the form loadClass receives for the inner class, so the equality check
   * in JettyLoader matches it and no other Jetty class.
   */
  private static final String TARGET = "org.eclipse.jetty.server.handler.ContextHandler$Context";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Defines Jetty's classes itself, so the patched context class sits beside its outer class. */
  static class JettyLoader extends ClassLoader {
    JettyLoader() {
      super(BaseServletContextImplClassBytecodeProcessorTest.class.getClassLoader());
    }

    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      synchronized (getClassLoadingLock(name)) {
        Class<?> c = findLoadedClass(name);
        // Only Jetty classes are defined here. The servlet API and the agent's interfaces come
        // from the parent, so the casts to ServletContext and RebelServletContext in the test see
        // the same types.
        if (c == null && name.startsWith("org.eclipse.jetty.")) {
          byte[] b = read(name);
          if (TARGET.equals(name))
            b = new BaseServletContextImplClassBytecodeProcessor().process(this, name, b);
          c = defineClass(name, b, 0, b.length);
        }
        // A class found already defined, or defined just now, is returned as is; any other name
        // goes to the parent.
        return c != null ? c : super.loadClass(name, resolve);
      }
    }

    private byte[] read(String name) throws ClassNotFoundException {
      // The bytes come from the parent's resources, so the class file the parent would load is
      // defined again in this loader.
      InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class");
      if (in == null)
        throw new ClassNotFoundException(name);
      try {
        return readAll(in);
      } catch (Exception e) {
        throw new ClassNotFoundException(name, e);
      }
    }
  }

  static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
    in.close();
    return out.toByteArray();
  }

  private File write(File dir, String name, String text) throws Exception {
    File f = new File(dir, name);
    OutputStream out = new FileOutputStream(f);
    out.write(text.getBytes("UTF-8"));
    out.close();
    return f;
  }

  @Test
  public void rebelWebRootAnswersBeforeTheWebApp() throws Exception {
    File webapp = tmp.newFolder("webapp");
    File rebel = tmp.newFolder("rebel");
    write(webapp, "page.html", "old");
    write(webapp, "other.html", "other");
    File changed = write(rebel, "page.html", "new");

    // Loading the outer class here makes the Context class it refers to resolve through this
    // loader too, and so come out patched.
    Class<?> handlerClass = new JettyLoader().loadClass("org.eclipse.jetty.server.handler.ContextHandler");
    Object handler = handlerClass.newInstance();
    handlerClass.getMethod("setResourceBase", String.class).invoke(handler, webapp.getPath());
    ServletContext ctx = (ServletContext) handlerClass.getMethod("getServletContext").invoke(handler);

    // The patched class must implement RebelServletContext; only then can the rebel dir be
    // registered as an additional web root for it.
    assertTrue(ctx instanceof RebelServletContext);
    ServletIntegrationFactory.getInstance().registerAdditionalWebResources((RebelServletContext) ctx, rebel.toURI().toURL());

    // page.html exists in both dirs, so "new" shows the registered dir is asked before the
    // resource base.
    assertEquals("new", new String(readAll(ctx.getResourceAsStream("/page.html")), "UTF-8"));
    assertEquals(changed.toURI().toURL(), ctx.getResource("/page.html"));
    assertEquals(changed.getPath(), ctx.getRealPath("/page.html"));
    // other.html exists only in the webapp, so lookup falls through to the resource base.
    assertEquals("other", new String(readAll(ctx.getResourceAsStream("/other.html")), "UTF-8"));
  }
}
