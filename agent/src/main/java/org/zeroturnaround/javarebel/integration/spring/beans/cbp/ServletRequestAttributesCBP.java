/*
 * Copies the original getSession as _getSession and replaces its body. Each non-null session
 * returned is cached in a new _session field, and while bean definitions are reloading, that
 * cached session is returned without calling the original.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Freeze session to prevent situation when beanDefinition form reloading appear in other session.
 */
public class ServletRequestAttributesCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("javax.servlet.http");
    cp.importPackage("org.springframework.beans");
    try {
      CtMethod getSessionMethod = ctClass.getDeclaredMethod("getSession");

      // The copy must be taken before setBody below; a later copy would hold the new body, which
      // calls _getSession.
      ctClass.addMethod(CtNewMethod.copy(getSessionMethod, "_getSession", ctClass, null));
      ctClass.addField(CtField.make("HttpSession _session = null;", ctClass));

      // A null result never clears the cache. For example, if a session S was obtained earlier, a
      // reload returns S. If no session has been cached yet, the original is called even during a
      // reload.
      getSessionMethod.setBody(
          "{"+
          "  if (" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions()) {" +
          "    if (_session != null) {" +
          "      return _session;" +
          "    }" +
          "  }" +
          "  HttpSession newSession = _getSession($$);" +
          "  if (newSession != null) {" +
          "    this._session = newSession;" +
          "  }" +
          
          "  return newSession;" +
          "}"
      );
    }
    catch (NotFoundException e) {
      // No such method, do nothing...
    }
  }

}
