/*
 * Prepends a call to context.getRealPath for the input source's relative URL to WebSphere's JSP
 * wrapper checkForTranslation, and discards the result. Classes without that method are left
 * unchanged.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JSPExtensionServletWrapperCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod m = ctClass.getDeclaredMethod("checkForTranslation");
      m.insertBefore(
        "context.getRealPath(inputSource.getRelativeURL());");
    } catch (NotFoundException e) {
      // No checkForTranslation method, nothing to patch
    }
  }

}
