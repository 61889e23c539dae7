/*
 * Instruments a module class loader so each new instance registers with the integration and
 * findClass serves already loaded or reloadable classes before its own lookup. The resource source
 * is the object in its this$0 field, not the loader.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FelixModuleClassLoaderCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    CtConstructor[] ccs = ctClass.getConstructors();
    for (int i = 0; i < ccs.length; i++) {
      // Casting this$0 requires that object to implement ClassResourceSource, or construction
      // fails with ClassCastException.
      ccs[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) this$0);");
    }
    CtMethod method = ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    // Holds the loader's monitor across both lookups. A null from both falls through to the
    // original body.
    method.insertBefore(
      "{ " +
      "synchronized ($0) { " +
      "  Class result = " +
      "    findLoadedClass($1);" +
      "  if (result != null) " +
      "    return result; " +
      "  result = " +
      "     IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
      "  if (result != null) " +
      "    return result;" +
      "}" +
      "}"
    );
  }
}
