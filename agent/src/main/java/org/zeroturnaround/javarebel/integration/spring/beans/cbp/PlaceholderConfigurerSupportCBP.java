package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Logs each time a placeholder configurer resolves the placeholders of a bean factory, so the log
 * shows when changed properties reach the bean definitions.
 */
public class PlaceholderConfigurerSupportCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "doProcessProperties");
    if (m == null) {
      return;
    }
    m.insertBefore(LoggerFactory.class.getName() + ".getLogger(\"Spring\").info(\"Resolving placeholders with \" + "
        + MiscUtil.class.getName() + ".identityToString(this) + \" in \" + "
        + MiscUtil.class.getName() + ".identityToString($1));");
  }
}
