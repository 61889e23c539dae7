/*
 * Adds code to the end of a Jetty context handler's doStart() that registers the handler's servlet
 * context, cast to RebelServletContext, with the ServletIntegrationFactory instance. The interface
 * class is cached in a static field after the first lookup.
 */
package org.zeroturnaround.javarebel.integration.servlet.cbp.jetty6;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/*
 * Registers the context handler's servlet context once the handler has started.
 */
public class JettyContextHandlerCBP extends JavassistClassBytecodeProcessor {

  static Class rebelServletContextClass;

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Nothing catches a NotFoundException here, so a class without doStart() makes process throw
    // and the class is not rewritten.
    CtMethod m = ctClass.getMethod("doStart", "()V");
    StringBuffer sb = new StringBuffer();
    sb.append("org.zeroturnaround.javarebel.ServletIntegrationFactory.getInstance()");
    sb.append("    .registerServletContext((");
    sb.append(((rebelServletContextClass != null) ? rebelServletContextClass : (rebelServletContextClass = classForName("org.zeroturnaround.javarebel.RebelServletContext"))).getName());
    sb.append(") $0.getServletContext());");
    // Registration runs after doStart completes normally, so getServletContext is called once
    // startup has finished.
    m.insertAfter(sb.toString());

  }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
