/*
 * Uses Javassist to add RebelServletContext as an interface of a servlet context class, so its
 * instances can be cast to that type. The interface is looked up in the class pool by its name.
 */
package org.zeroturnaround.javarebel.integration.servlet.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ServletContextClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Cached after the first lookup; only its name is used, to fetch the matching CtClass from cp.
   */
  static Class rebelServletContextClass;

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Make the servlet context implement RebelServletContext
    ctClass.addInterface(cp.get(((rebelServletContextClass == null) ? (rebelServletContextClass = classForName("org.zeroturnaround.javarebel.RebelServletContext")) : rebelServletContextClass).getName()));
  }

  /**
   * Wraps a ClassNotFoundException in an unchecked NoClassDefFoundError that keeps the message.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
