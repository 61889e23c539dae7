package org.zeroturnaround.javarebel.integration.google;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The App Engine dev server's security manager refuses file access outside the application; the
 * agent's own work (reading rebel.xml directories, writing its log) is let through.
 */
public class GaeCustomSecurityManagerCBP extends JavassistClassBytecodeProcessor {

  /**
   * True when the agent core is on the calling stack.
   */
  public static boolean isAgentCall() {
    StackTraceElement[] stack = new Throwable().getStackTrace();
    for (int i = 0; i < stack.length; i++) {
      if (stack[i].getClassName().startsWith("com.talnolio.javarebel."))
        return true;
    }
    return false;
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("checkPermission", cp.get(new String[] { "java.security.Permission" }));
    m.insertBefore("if (" + GaeCustomSecurityManagerCBP.class.getName() + ".isAgentCall()) return;");
  }
}
