/*
 * Rewrites Spring's VFS pattern-resolving helper so each directory passed to getVFSResources
 * inside locateResources is reported to JrScannerManager. process first registers package imports
 * on the pool, then an expression editor visits each method call in locateResources and wraps the
 * matching ones.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.springframework.core.annotation.JrScannerManager;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class VFSResourcePatternResolvingHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Pool imports let injected source use short type names from these packages.
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    // After each getVFSResources call in locateResources, its first argument is reported as a
    // scanned directory URL. The call's result is returned unchanged.
    ctClass.getDeclaredMethod("locateResources").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Matching is by method name only, so every overload named getVFSResources is wrapped, and
        // other calls are left untouched.
        if ("getVFSResources".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);" +
                    JrScannerManager.class.getName() + ".scannedDirUrl($1);"
          );
        }
      }
    });
  }
}
