package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Resin base bytecode processor.
 * <p>
 * Checks at startup that the patched Resin integration has been enabled.
 */
public class ResinCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.resin");
    // Older Resin versions are left unpatched, so they get no startup check.
    if (isResin31AtLeast(ctClass)) {
      // Runs before initMain so a missing patch is reported at startup. The check only prints a
      // warning and does not stop Resin.
      ctClass.getDeclaredMethod("initMain").insertBefore("ResinPatchHelper.checkEnabled();");
    }
  }
  
  /**
   * Looks only at directly declared interfaces; an EnvironmentBean inherited through a superclass
   * is not seen.
   */
  private static boolean isResin31AtLeast(CtClass ctClass) throws NotFoundException {
    //this is only available in Resin versions >= 3.1.0 
    CtClass[] interfaces = ctClass.getInterfaces();
    for (int i = 0; i < interfaces.length; i++) {
      if ("com.caucho.loader.EnvironmentBean".equals(interfaces[i].getName())) {
        return true;
      }
    }
    return false;
  }
}
