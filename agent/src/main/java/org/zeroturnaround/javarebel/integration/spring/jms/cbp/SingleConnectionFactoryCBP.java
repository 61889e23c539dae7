/*
 * Rewrites the target class so that each instance reports the spring-jms manifest version, and in
 * test mode removes warn calls from closeConnection. It does nothing when javax.jms.Connection is
 * missing from the pool. The caching policy is keyed on that same class, so a cached result stays
 * tied to whether it was present.
 */
package org.zeroturnaround.javarebel.integration.spring.jms.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.VersionStats;

public class SingleConnectionFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Read once, when the class is loaded, so a later change to this setting is not seen.
   */
  private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (cp.getOrNull("javax.jms.Connection") == null) {
      return; // can't instrument -> bail out
    }

    // Imported so that the inserted source can name VersionStats without its package.
    cp.importPackage(VersionStats.class.getName());

    // The class name is spliced in as a literal, e.g.
    // org.springframework.jms.connection.SingleConnectionFactory gives
    // SingleConnectionFactory.class as the argument.
    CBPs.process(cp, ctClass)
      .insertAfterLeafCtors("{ VersionStats.reportAnyManifestVersion(\"spring-jms\", " + ctClass.getName() + ".class); }");

    if (TEST_MODE) {
      CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "closeConnection");
      // A null result means this class does not declare closeConnection itself, so nothing is
      // edited.
      if (m != null) {
        m.instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            // Only the method name is matched, so every call named warn is dropped, whatever its
            // receiver or arguments.
            if ("warn".equals(m.getMethodName())) {
              m.replace("");
            }
          }
        });
      }
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[]{"javax.jms.Connection"});
  }
}
