package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * A stub regenerated for a reloaded interface (StubFactoryCodegenImplCBP, inside the "corba"
 * monitor) has the name of a class its loader already defined; makeClass then redefines that class
 * with the new bytes instead of defining it again.
 */
public class CodeGeneratorUtilCBP extends JavassistClassBytecodeProcessor {

  /**
   * The class already defined under this name, now holding the new bytes, or null.
   */
  public static Class redefine(String className, byte[] bytes, ClassLoader loader) {
    if (!MonitorUtil.isActive("corba"))
      return null;
    Class existing;
    try {
      existing = Class.forName(className, false, loader);
    }
    catch (Throwable t) {
      return null;
    }
    if (existing.getClassLoader() != loader || !IntegrationFactory.getInstance().redefineReloadableClass(existing, bytes))
      return null;
    return existing;
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("makeClass");
    CtClass[] params = m.getParameterTypes();
    int name = -1, bytes = -1, loader = -1;
    for (int i = 0; i < params.length; i++) {
      String type = params[i].getName();
      if (name == -1 && "java.lang.String".equals(type)) name = i + 1;
      else if ("byte[]".equals(type)) bytes = i + 1;
      else if ("java.lang.ClassLoader".equals(type)) loader = i + 1;
    }
    if (name == -1 || bytes == -1 || loader == -1)
      throw new IllegalStateException("Unexpected makeClass" + m.getSignature());
    m.insertBefore("{ Class c = " + CodeGeneratorUtilCBP.class.getName() + ".redefine($" + name + ", $" + bytes + ", $" + loader + ");" +
        " if (c != null) return c; }");
  }
}
