package org.zeroturnaround.jrebel.glassfish.ejb.ws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The web service tester page is built by reflection on the endpoint interface: changed classes are
 * checked (and reloaded) before each request, so the page shows the current methods.
 */
public class WebServiceTesterServletCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String[] names = { "doGet", "doPost" };
    int hooked = 0;
    for (int i = 0; i < names.length; i++) {
      try {
        CtMethod m = ctClass.getDeclaredMethod(names[i]);
        m.insertBefore("org.zeroturnaround.javarebel.ReloaderFactory.getInstance().forceCheck();");
        hooked++;
      }
      catch (NotFoundException e) {
        // the servlet answers only the other method
      }
    }
    if (hooked == 0)
      throw new NotFoundException("doGet/doPost in " + ctClass.getName());
  }
}
