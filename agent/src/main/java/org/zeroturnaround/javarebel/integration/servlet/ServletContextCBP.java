/*
 * Adds the RebelServletContext interface to the bytecode of whichever class it processes; the
 * plugin applies it to javax.servlet.ServletContext.
 */
package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the processed servlet context implement RebelServletContext.
 */
public class ServletContextCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(RebelServletContext.class.getName()));
  }
  
}
