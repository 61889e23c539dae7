/*
 * A class without visitArchive is left unchanged. Otherwise a static logger field and a copy of
 * the method are added, and the original method becomes a timing wrapper around the copy.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/*
 * Wraps visitArchive() in a stop watch by moving the original body to __visitArchive().
 */
public class ExplodedArchiveDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    if (JavassistUtil.hasDeclaredMethod(ctClass, "visitArchive")) {
      // The field is added only together with the wrapper, because only the new body uses it.
      ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Hibernate5\");", ctClass));
      CtMethod visitArchive = ctClass.getDeclaredMethod("visitArchive");
      // The copy is made before setBody replaces the original, so __visitArchive keeps the old
      // bytecode. A null ClassMap keeps type references as they are.
      ctClass.addMethod(CtNewMethod.copy(visitArchive, "__visitArchive", ctClass, null));
      // The finally block stops the watch whether the copy returns or throws, and $$ forwards all
      // arguments unchanged.
      visitArchive.setBody("{"
                               + "  StopWatch sw = jrLogger.createStopWatch(\"Hibernate5#visitArchive\");"
                               + "  try {"
                               + "    return __visitArchive($$);"
                               + "  }"
                               + "  finally {"
                               + "    sw.stop();"
                               + "  }"
                               + "}");
    }
  }

}
