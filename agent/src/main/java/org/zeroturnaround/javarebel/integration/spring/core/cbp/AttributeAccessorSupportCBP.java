/*
 * Wraps every declared method whose name is on a fixed list, so that its original code runs while
 * holding the monitor of the instance's "attributes" field. Each match is copied into a new method
 * named with a "__" prefix. The original body is then replaced by a synchronized block that
 * delegates to that copy with the same arguments.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Synchronizes all AttributeAccessorSupport methods on "attributes" field.
 */
public class AttributeAccessorSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  private static Logger logger = LoggerFactory.getLogger("Spring");

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Matching is by name only, so every overload sharing a listed name is wrapped, and so are
    // equals and hashCode.
    String[] names = { "setAttribute", "getAttribute", "removeAttribute", "hasAttribute", "attributeNames", "copyAttributesFrom", "equals", "hashCode" };
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      for (int j = 0; j < names.length; j++) {
        if (names[j].equals(methods[i].getName())) {
          patch(methods[i], ctClass);
        }
      }
    }
  }

  private void patch(CtMethod method, CtClass ctClass) throws CannotCompileException {
    logger.trace("AttributeAccessorSupportCBP synchronizing: {}(..)", method.getName());
    // The copy has to be added to the class before setBody, because the new body calls it by name
    // and would not compile otherwise.
    CtMethod newMethod = CtNewMethod.copy(method, "__" + method.getName(), ctClass, null);
    ctClass.addMethod(newMethod);

    // The "return" keyword is dropped only when the return type cannot be resolved in the pool; if
    // it resolves, the delegation returns the copy's result.
    String returnStatement = "return";
    try {
      method.getReturnType();
    } catch (NotFoundException e) {
      returnStatement = "";
    }

    // $$ forwards all original arguments, and the lock is whatever object "attributes" holds on
    // entry, so it must be non-null when any wrapped method is called.
    method.setBody("{" +
                     "  synchronized (this.attributes) {" +
                     "  " + returnStatement + "  " + newMethod.getName() + "($$);" +
                     "  }" +
                     "}");
  }

}
