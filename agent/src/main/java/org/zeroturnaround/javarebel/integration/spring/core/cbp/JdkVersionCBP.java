package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Class bytecode processor that overrides JdkVersion's majorJavaVersion after
 * static initialization: 5 when running on Java 8, 6 when running on Java 9.
 */
public class JdkVersionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source name EnvironmentUtil without a package prefix.
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // insertAfter places this at the end of the static initializer, so it overwrites the computed
    // value; other Java versions keep the original value.
    ctClass.getClassInitializer().insertAfter("if (EnvironmentUtil.getJavaVersion() == 8) {  majorJavaVersion = 5;} else if (EnvironmentUtil.getJavaVersion() == 9) {  majorJavaVersion = 6;}");
  }
}
