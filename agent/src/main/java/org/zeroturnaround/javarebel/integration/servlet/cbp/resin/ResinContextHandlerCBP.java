/*
 * Makes Resin's init() register the object being initialized, cast to RebelServletContext, with
 * the ServletIntegrationFactory instance. It then hands the class to the base servlet-context
 * processor. The interface class is cached statically after the first lookup.
 */
package org.zeroturnaround.javarebel.integration.servlet.cbp.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.generic.BaseServletContextImplClassBytecodeProcessor;

public class ResinContextHandlerCBP extends BaseServletContextImplClassBytecodeProcessor {

  static Class rebelServletContextClass;

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // If init() is missing, the NotFoundException propagates and super.process never runs.
    CtMethod m = ctClass.getMethod("init", "()V");
    StringBuffer sb = new StringBuffer();
    sb.append("org.zeroturnaround.javarebel.ServletIntegrationFactory.getInstance()");
    sb.append("    .registerServletContext((");
    sb.append(((rebelServletContextClass != null) ? rebelServletContextClass : (rebelServletContextClass = classForName("org.zeroturnaround.javarebel.RebelServletContext"))).getName());
    // Unlike the Jetty processors, this registers $0 itself rather than a context it returns.
    sb.append(") $0);");
    m.insertAfter(sb.toString());
    // Runs only after the injection has compiled, so the base processing sees a class whose init
    // already carries the registration call.
    super.process(cp, cl, ctClass);
  }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
}
