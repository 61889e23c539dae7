/*
 * Patches the cache's get(Object) so that an expired JrCacheEntry is evicted and reported as a
 * miss.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.hibernate5.JrCacheEntry;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CacheImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(JrCacheEntry.class.getName());
    // Selects the overload with exactly one Object parameter. getDeclaredMethod throws
    // NotFoundException if it is absent, which aborts processing.
    CtMethod method = ctClass.getDeclaredMethod("get", cp.get(new String[]{Object.class.getName()}));
    // $_ is the returned value and $1 the key. On expiry the entry is removed by key, and the
    // caller sees null, just as for an absent entry.
    method.insertAfter("if ($_ instanceof " + JrCacheEntry.class.getName() + ") {" +
                               "  JrCacheEntry entry = (JrCacheEntry) $_;" +
                               "  if (entry.isExpired()) {" +
                               "    remove($1);" +
                               "    $_ = null;" +
                               "  }" +
                               "}");
  }

}
