package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The generic class loader patch: each constructed loader is registered with the integration
 * (its resources read through its own findResource), findClass asks the integration for a
 * reloadable class before its own lookup, and replaced resources are served before the loader's.
 */
public class FindClassClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));");
    }

    CtMethod findClass;
    try {
      findClass = ctClass.getDeclaredMethod("findClass", cp.get(new String[] { String.class.getName() }));
    }
    catch (NotFoundException e) {
      // the loader inherits findClass: override it so the check below runs first
      findClass = CtNewMethod.make("protected Class findClass(String name) throws ClassNotFoundException { return super.findClass(name); }", ctClass);
      ctClass.addMethod(findClass);
    }
    findClass.insertBefore(
        "{" +
        "  synchronized ($0) {" +
        "    Class result = findLoadedClass($1);" +
        "    if (result != null)" +
        "      return result;" +
        "    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "    if (result != null)" +
        "      return result;" +
        "  }" +
        "}");

    String[] finders = { "findResource", "findResources" };
    for (int i = 0; i < finders.length; i++) {
      try {
        CtMethod m = ctClass.getDeclaredMethod(finders[i], cp.get(new String[] { String.class.getName() }));
        m.insertBefore(
            "{" +
            "  Integration integration = IntegrationFactory.getInstance();" +
            "  if (integration.isResourceReplaced($0, $1))" +
            "    return integration." + finders[i] + "($0, $1);" +
            "}");
      }
      catch (NotFoundException e) {
        // the loader keeps the inherited lookup
      }
    }
  }
}
