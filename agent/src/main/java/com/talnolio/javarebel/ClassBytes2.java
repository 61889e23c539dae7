/*
 * In-memory class bytes exposed as a resource. getBytes hands back the array, lastModified is
 * fixed when the object is made, and toURL builds a bytes: URL whose handler opens a connection
 * over this object.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.zeroturnaround.javarebel.Resource;

/**
 * Class bytes handed to the runtime in memory (a class defined from bytes): a resource whose URL
 * reads the same bytes.
 */
class ClassBytes2 implements Resource {

  final byte[] bytes;
  private final String name;
  /**
   * Set once at construction, so the resource never looks modified afterwards.
   */
  private final long lastModified = System.currentTimeMillis();

  ClassBytes2(String name, byte[] bytes) {
    this.name = name;
    this.bytes = bytes;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public long lastModified() {
    return lastModified;
  }

  public URL toURL() {
    try {
      // Giving the handler directly lets the URL accept the bytes: scheme. For example, name a.b.C
      // yields bytes:a/b/C.class.
      return new URL(null, "bytes:" + name.replace('.', '/') + ".class", new URLStreamHandler() {
        protected URLConnection openConnection(URL u) throws IOException {
          return new ByteArrayURLConnection(ClassBytes2.this, u);
        }
      });
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  public String toString() {
    return "bytes of '" + name + "'";
  }
}
