/*
 * Stores the last non-null session returned by getSession in an added field. While a Spring reload
 * is in progress, getSession returns that stored session instead of running the original body.
 * Classes with no declared getSession are left unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.web.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.SpringReloadInfo;

public class ServletRequestAttributesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod getSessionMethod = JavassistUtil.getDeclaredMethod(ctClass, "getSession");
    if (getSessionMethod != null) {
      ctClass.addField(CtField.make("Object jrSession = null;", ctClass));
      // This code runs only on a normal return, and a null result leaves the stored session
      // unchanged.
      getSessionMethod.insertAfter("if ($_ != null) { " +
          " jrSession = $_;" +
          "}");
      // This is inserted at the start, so an early return skips the original body; $r casts to
      // getSession's declared return type.
      getSessionMethod.insertBefore("if (" + SpringReloadInfo.class.getName() + ".isReloading() && jrSession != null) { " +
          " return ($r) jrSession;" +
          "}");
    }
  }
}
