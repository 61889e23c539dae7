/*
 * Patches a Resin class as it loads: if the class itself declares
 * com.caucho.loader.EnvironmentBean, its initMain method is changed to call
 * ResinPatchHelper.checkEnabled() before its own body runs. The package import lets the inserted
 * source name ResinPatchHelper without qualifying it.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ResinCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.resin");

    if (isResin31AtLeast(ctClass)) {
      // Resin 3.1+
      CtMethod method = ctClass.getDeclaredMethod("initMain");
      // getDeclaredMethod looks only at methods this class declares, so a matching class without
      // its own initMain makes NotFoundException propagate out of process.
      method.insertBefore("ResinPatchHelper.checkEnabled();");
    }
  }

  /**
   * Only the interfaces returned by getInterfaces are compared by name, so the interface must be
   * declared by this class itself, not just inherited.
   */
  private static boolean isResin31AtLeast(CtClass klass) throws NotFoundException {
    CtClass[] interfaces = klass.getInterfaces();
    
    for (int i = 0; i < interfaces.length; i++) {
      if ("com.caucho.loader.EnvironmentBean".equals(interfaces[i].getName())) {
        return true;
      }
    }
    return false;
  }

}
