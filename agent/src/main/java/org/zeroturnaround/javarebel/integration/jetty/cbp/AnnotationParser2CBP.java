/*
 * Rewrites a class's processEntry method so the InputStream returned by its getInputStream call is
 * kept in an added field and closed once the method ends. The call replacement records the stream
 * while processEntry runs, and the appended code closes it and resets the field to null.
 */
package org.zeroturnaround.javarebel.integration.jetty.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AnnotationParser2CBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod processMethod = ctClass.getDeclaredMethod("processEntry");
    ctClass.addField(CtField.make("java.io.InputStream jr_is;", ctClass));
    processMethod.instrument(new JavassistUtil.MethodCallReplaceEditor("getInputStream", "{ $_ = $proceed($$); this.jr_is = $_; }"));
    // The true flag inserts this code as a finally block, so the stream is also closed when
    // processEntry throws. Close errors are swallowed.
    processMethod.insertAfter("if (this.jr_is != null) {" + 
    		"  try { this.jr_is.close(); } catch (Exception e) {} finally { this.jr_is = null; }" + 
    		"}", true);
  }

}
