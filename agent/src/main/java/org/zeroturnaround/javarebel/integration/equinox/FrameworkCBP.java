package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Equinox Framework: before the framework reads its properties, the agent's packages are added to
 * org.osgi.framework.bootdelegation, so every bundle sees the classes that patched code calls.
 */
public class FrameworkCBP extends JavassistClassBytecodeProcessor {

  public static void addBootDelegation() {
    String key = "org.osgi.framework.bootdelegation";
    String value = System.getProperty(key);
    if (value == null || value.trim().length() == 0)
      System.setProperty(key, "org.zeroturnaround.*");
    else if (value.indexOf("org.zeroturnaround.*") == -1 && !"*".equals(value.trim()))
      System.setProperty(key, value + ",org.zeroturnaround.*");
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      cs[i].insertBeforeBody(FrameworkCBP.class.getName() + ".addBootDelegation();");
    }
  }
}
