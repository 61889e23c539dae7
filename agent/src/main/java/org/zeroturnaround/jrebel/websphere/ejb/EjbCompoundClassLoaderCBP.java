package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The container generates the wrapper classes of a bean anew once a business interface is reloaded
 * (EJSWrapperCommonCBP drops the old wrappers), under the names that the application's loader has
 * defined already: defineApplicationClass then redefines the loaded class with the new bytes instead
 * of failing on the duplicate name. A class that the agent cannot redefine is defined as before.
 */
public class EjbCompoundClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("defineApplicationClass",
        cp.get(new String[] { String.class.getName(), "byte[]" }));
    m.insertBefore("{" +
        "  Class c = findLoadedClass($1);" +
        "  if (c != null && org.zeroturnaround.javarebel.IntegrationFactory.getInstance().redefineReloadableClass(c, $2))" +
        "    return c;" +
        "}");
  }
}
