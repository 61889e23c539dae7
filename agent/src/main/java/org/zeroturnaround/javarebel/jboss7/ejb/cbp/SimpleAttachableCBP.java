/*
 * Adds a public removeAttachment(Object) method that removes the given key from the class's
 * existing attachments field.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SimpleAttachableCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws Exception
  {
    // This compiles only if the class declares a field named attachments whose type has
    // remove(Object).
    ctClass.addMethod(CtMethod.make("public void removeAttachment(Object key){  attachments.remove(key);}", ctClass));
  }
}
