package org.zeroturnaround.javarebel.jetty.servlet.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Closes the InputStream opened in processEntry once the method returns.
 */
public class AnnotationParser2CBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod processMethod = ctClass.getDeclaredMethod("processEntry");
    ctClass.addField(CtField.make("java.io.InputStream jr_is;", ctClass));
    // Every getInputStream result in processEntry is stored in jr_is. If there are several calls,
    // only the latest one is kept.
    processMethod.instrument(new JavassistUtil.MethodCallReplaceEditor("getInputStream", "{ $_ = $proceed($$); this.jr_is = $_; }"));
    // With the finally flag this also runs when the method throws. Close errors are ignored and the
    // field is always reset to null.
    processMethod.insertAfter("if (this.jr_is != null) {" +
    		                      "  try { this.jr_is.close(); } catch (Exception e) {} finally { this.jr_is = null; }" +
    		                      "}", true);
  }
}
