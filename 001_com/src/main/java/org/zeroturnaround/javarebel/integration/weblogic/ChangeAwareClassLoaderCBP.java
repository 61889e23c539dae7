/*
 * Rewrites the processed class's upToDate method so that an object whose runtime class is exactly
 * this class returns true before the original check runs, while subclasses keep the original
 * behaviour.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ChangeAwareClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The NotFoundException is not caught here, so a class without its own upToDate makes the
    // whole process call fail.
    CtMethod m = ctClass.getDeclaredMethod("upToDate");
    
    // Instances of exactly this class always report themselves as up to date
    
    m.insertBefore(
        "{" +
        "  if (\"" + ctClass.getName() + "\"" +
        ".equals(getClass().getName()))" +
        "    return true;" +
        "}"
    );
  }

}
