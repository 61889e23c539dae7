package org.zeroturnaround.javarebel.integration.jbossel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * JBoss EL ReflectionUtil: its static methodCache is opened up (public, not final) so that the
 * MethodCache listener (ReflectionUtilMethodCacheCBP) can evict a reloaded type from it.
 */
public class ReflectionUtilCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.setModifiers((ctClass.getModifiers() & ~(Modifier.PROTECTED | Modifier.PRIVATE)) | Modifier.PUBLIC);
    CtField f = ctClass.getDeclaredField("methodCache");
    f.setModifiers((f.getModifiers() & ~(Modifier.PROTECTED | Modifier.PRIVATE | Modifier.FINAL)) | Modifier.PUBLIC);
  }
}
