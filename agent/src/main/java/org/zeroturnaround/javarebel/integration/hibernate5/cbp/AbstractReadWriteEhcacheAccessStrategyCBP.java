/*
 * Patches putFromLoad of the Ehcache read-write access strategy so that a cached entry holding an
 * expired JrCacheEntry counts as absent, letting the load put a fresh value.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.hibernate5.JrCacheEntry;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractReadWriteEhcacheAccessStrategyCBP extends CacheAwareJavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
    throws Exception
  {
    cp.importPackage("org.zeroturnaround.javarebel");

    cp.importPackage("org.hibernate.cache.ehcache.internal.strategy");
    cp.importPackage(JrCacheEntry.class.getName());

    // Logger and LoggerFactory are resolved through the imported org.zeroturnaround.javarebel
    // package.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Hibernate5\");", ctClass));

    CtMethod putFromLoad = ctClass.getDeclaredMethod("putFromLoad");
    putFromLoad.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("get".equals(m.getMethodName())) {
          // Each get call inside putFromLoad still runs; a non-null result is cast to Lockable and
          // unwrapped, and if its value is an expired JrCacheEntry the key ($1) is logged and the
          // result becomes null, the same as a cache miss.
          String code = "$_ = $proceed($$);Object val = $_ != null ? ((AbstractReadWriteEhcacheAccessStrategy$Lockable)$_).getValue() : null;if (val instanceof JrCacheEntry) {  if (((JrCacheEntry)val).isExpired()) {    jrLogger.info(\"Refreshing ehcache entry for \" + $1);    $_ = null;  }}";

          m.replace(code);
        }
      }
    });
  }
}
