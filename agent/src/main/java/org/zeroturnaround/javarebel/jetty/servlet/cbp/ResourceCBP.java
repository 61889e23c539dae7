/*
 * Adds the JettyResource interface to the processed Resource class, along with a watcher field and
 * its getter and setter. It also adds a getURL method built on getURI when the class does not
 * declare its own, so callers can read a resource's URL through the interface.
 */
package org.zeroturnaround.javarebel.jetty.servlet.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jetty.JettyResource;

/**
 * Makes Jetty's Resource a JettyResource: the annotation scanning processors cast resources to it
 * to read their URL and to keep the watcher of a scanned directory.
 */
public class ResourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JettyResource.class.getName()));
    // Volatile makes a watcher set on one thread visible to readers on others; it is null until
    // setWatcher is called.
    ctClass.addField(CtField.make("private volatile org.zeroturnaround.javarebel.watcher.Watcher jrWatcher;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public org.zeroturnaround.javarebel.watcher.Watcher getWatcher() { return jrWatcher; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setWatcher(org.zeroturnaround.javarebel.watcher.Watcher w) { jrWatcher = w; }", ctClass));
    // Only a getURL declared in this class counts. An existing one is kept; otherwise the added
    // one converts getURI, and toURL throws if that URI is not absolute.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getURL")) {
      ctClass.addMethod(CtNewMethod.make("public java.net.URL getURL() { return getURI().toURL(); }", ctClass));
    }
  }
}
