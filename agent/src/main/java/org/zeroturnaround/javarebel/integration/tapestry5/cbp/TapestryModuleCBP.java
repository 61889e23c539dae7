/*
 * Rewrites a Tapestry module class as it loads: leaf constructors gain a call handing the runtime
 * class to the version detector, and add calls inside contributeFactoryDefaults are wrapped so a
 * production mode entry's value becomes false before the real add runs.
 */
package org.zeroturnaround.javarebel.integration.tapestry5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.tapestry5.VersionDetector;

public class TapestryModuleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * $1 and $2 are add's key and value; a String value becomes "false", anything else becomes
   * Boolean.FALSE.
   */
  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    // Detects the Tapestry version and forces the production mode factory default to false
    CBPs.process(pool, ctClass)
        .importPackage("org.apache.tapestry5.SymbolConstants")
        .insertAfterLeafCtors(VersionDetector.class.getName() + "#detect(getClass());")
        .instrument("contributeFactoryDefaults", CBPs.replaceMethodCall("add",
        "{" +
        "  if(SymbolConstants.PRODUCTION_MODE.equals($1)) {" +
        "    if ($2 instanceof java.lang.String) {" +
        "      $2 = \"false\";" +
        "    } else {" +
        "      $2 = Boolean.FALSE;" +
        "    }" +
        "  }" +
        "  $_ = $proceed($$);" +
        "}"
    ));
  }

}
