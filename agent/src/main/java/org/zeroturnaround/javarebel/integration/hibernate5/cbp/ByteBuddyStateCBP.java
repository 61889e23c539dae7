/*
 * Patches the method load(Class, String, BiFunction) so that an IllegalStateException thrown while
 * defining a generated class is caught and logged as a warning. The class is then loaded by name
 * through the class loader of the first argument, and the original exception is rethrown if that
 * lookup fails. Classes without this method are left unchanged.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ByteBuddyStateCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "load", new String[]{ "java.lang.Class", "java.lang.String", "java.util.function.BiFunction" });
    if (m == null) {
      return;
    }
    cp.importPackage("org.zeroturnaround.javarebel");
    // $1 is the Class argument, $2 the class name and $e the caught exception, so recovery depends
    // on that loader already seeing a class of the same name.
    m.addCatch(
      "{  LoggerFactory.getLogger(\"Hibernate5\")" +
      "      .warn(\"Caught {} defining generated class {}, retrying with the already loaded class\", $e, $2);" +
      "  try {" +
      "    return $1.getClassLoader().loadClass($2);" +
      "  }" +
      "  catch (ClassNotFoundException jrCnfe) {" +
      "    throw $e;" +
      "  }" +
      "}",
      cp.get("java.lang.IllegalStateException")
    );
  }

}
