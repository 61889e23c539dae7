/*
 * Rewrites the processed class's suspend() so it returns null while the ORB manager is not
 * initialised, and leaves the class unchanged when that manager class cannot be found.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ArjunaTransactionManagerImpleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Without ORBManager on the class pool, the inserted check could not compile.
    if (classPool.getOrNull("com.arjuna.ats.internal.jts.ORBManager") == null) {
      return;
    }

    try {
      //Skip suspend() while the ORBManager is not initialised
      ctClass
         .getDeclaredMethod("suspend")
         .insertBefore("if (!com.arjuna.ats.internal.jts.ORBManager.isInitialised()) {  return null;}");
    } catch (CannotCompileException ex) {
      // A compile failure only logs a warning and leaves suspend() unpatched, while a missing
      // suspend() method still propagates out of process.
      LoggerFactory.getLogger("Hibernate")
                   .warn("Error occurred while fixing suspend() in TransactionManagerImple. " + ex.getMessage());
    }


  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    // The cached result is tied to ORBManager, whose presence decides whether the patch is
    // applied.
    return CachingPolicy.keyOnClasses(cp, new String[]{"com.arjuna.ats.internal.jts.ORBManager"});
  }
}
