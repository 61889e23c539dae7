/*
 * Rewrites Spring's XStreamMarshaller so that each call to getXStream first clears the held
 * XStream, unless a throttler says the last clear was within the configured check interval.
 * process adds a throttler field, a jrClearXStream method matched to the field's type, and a copy
 * of the original getXStream under a prefixed name. It then replaces the original body so that it
 * calls that copy. Cached results are keyed on whether the XStream class is present.
 */
package org.zeroturnaround.javarebel.integration.spring.oxm.cbp;

import org.springframework.core.JrSingletonSupplier;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class XStreamMarshallerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Without the XStream class in the pool, the marshaller is left unchanged.
    if (!hasXStreamClass(cp)) {
      return;
    }

    // Javassist throws NotFoundException here if the class has no field named xstream.
    CtField xstream = ctClass.getField("xstream");

    // A final field holding the XStream instance directly cannot be reset, so the class is left as is.
    if (Modifier.isFinal(xstream.getModifiers())
          && "Lcom/thoughtworks/xstream/XStream;".equals(xstream.getFieldInfo().getDescriptor())) {
      return;
    }

    // These imports let the source strings below use short names such as ReRunThrottler, StopWatch
    // and JrSingletonSupplier.
    cp.importPackage(JrSingletonSupplier.class.getName());
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addField(CtField.make("private final ReRunThrottler throttler = new ReRunThrottler(ConfigurationFactory.getInstance().getCheckInterval());", ctClass));

    CtMethod getXStreamMethod = ctClass.getDeclaredMethod("getXStream");

    addJrClearXStream(ctClass, xstream.getFieldInfo().getDescriptor());
    // The copy must be made before setBody, so that the prefixed method keeps the original logic.
    ctClass.addMethod(CtNewMethod.copy(getXStreamMethod, "__" + getXStreamMethod.getName(), ctClass, null));

    // $$ forwards all arguments. When throttled, the original runs untouched; otherwise the held
    // instance is cleared first and the call is timed.
    getXStreamMethod.setBody("{"
      + "  if (throttler.shouldThrottle()) return __" + getXStreamMethod.getName() + "($$);"
      + "  jrClearXStream();"
      + "  StopWatch sw = LoggerFactory.getLogger(\"Spring\").createStopWatch(\"XStreamMarshaller#" + getXStreamMethod.getName() + "\");"
      + "  try {"
      + "    return __" + getXStreamMethod.getName() + "($$);"
      + "  } finally {"
      + "    sw.stop();"
      + "  }"
      + "}");
  }

  private void addJrClearXStream(CtClass ctClass, String xStreamFieldDescriptor) throws CannotCompileException {
    // A SingletonSupplier field is cleared through a cast; any other field type is set to null.
    if ("Lorg/springframework/util/function/SingletonSupplier;".equals(xStreamFieldDescriptor)) {
      ctClass.addMethod(CtNewMethod.make("private void jrClearXStream() {"
          + "  ((JrSingletonSupplier) xstream).clear();"
          + "}", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make("private void jrClearXStream() {"
          + "  xstream = null;"
          + "}", ctClass));
    }
  }

  private boolean hasXStreamClass(ClassPool cp) {
    return cp.getOrNull("com.thoughtworks.xstream.XStream") != null;
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache key reflects only whether XStream is available, matching the early return in
    // process.
    return CachingPolicy.keyOnFlags(hasXStreamClass(cp));
  }
}
