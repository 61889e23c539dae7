package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Resin reports configuration errors (with file and line) as LineConfigException; each one is also
 * written to the agent log, so a failure caused by a reloaded class can be told from the rest.
 */
public class LineConfigExceptionCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      cs[i].insertAfter("org.zeroturnaround.javarebel.LoggerFactory.getInstance().log(\"Resin configuration error: \" + getMessage());");
    }
  }
}
