package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds jrReinitialize() to the EJB descriptor (BaseContainer calls it for each EJB before the
 * bundle rereads its annotations): the descriptor's collections of method descriptors, which
 * were filled from the old bean class, are emptied so the reread fills them from the new one.
 */
public class EjbDescriptorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtClass collection = cp.get("java.util.Collection");
    CtClass map = cp.get("java.util.Map");
    StringBuffer body = new StringBuffer("public void jrReinitialize() {");
    CtField[] fs = ctClass.getDeclaredFields();
    for (int i = 0; i < fs.length; i++) {
      CtField f = fs[i];
      if (Modifier.isStatic(f.getModifiers()) || f.getName().toLowerCase().indexOf("method") == -1)
        continue;
      CtClass type = f.getType();
      if (type.subtypeOf(collection) || type.subtypeOf(map))
        body.append("if (").append(f.getName()).append(" != null) ").append(f.getName()).append(".clear();");
    }
    body.append("}");
    ctClass.addMethod(CtNewMethod.make(body.toString(), ctClass));
  }
}
