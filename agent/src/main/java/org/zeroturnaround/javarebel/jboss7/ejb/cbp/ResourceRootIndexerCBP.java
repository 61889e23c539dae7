/*
 * Hands the declared indexResourceRoot method to ClassPathPatcherUtil.patch, which does the actual
 * rewriting; the false flag is passed through unchanged.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.util.ClassPathPatcherUtil;

/**
 * Patches the class path handling of indexResourceRoot.
 */
public class ResourceRootIndexerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // If the class has no method of this name, NotFoundException is thrown and escapes process.
    CtMethod m = ctClass.getDeclaredMethod("indexResourceRoot");
    ClassPathPatcherUtil.patch(cp, m, false);
  }
}
