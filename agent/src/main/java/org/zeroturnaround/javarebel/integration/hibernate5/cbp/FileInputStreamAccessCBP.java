/*
 * Adds a byte cache to the file-backed stream access. jrGetBytes reads the whole file once and
 * keeps it, and jrClear drops it. accessInputStream serves a stream over the cached bytes when
 * they are present and otherwise falls through to its original body.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.hibernate.boot.archive.internal.JrCachingStreamAccess;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FileInputStreamAccessCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    ctClass.addInterface(cp.get(JrCachingStreamAccess.class.getName()));
    ctClass.addField(CtField.make("private byte[] jrByteCache = null;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrClear() {" +
                                               "   jrByteCache = null; }", ctClass));
    // Only this method fills the cache. accessInputStream never fills it, so the file is opened
    // from disk until jrGetBytes has been called.
    ctClass.addMethod(CtNewMethod.make(
        "public byte[] jrGetBytes() {" +
        "  if (jrByteCache == null) {" +
        "    jrByteCache = FileUtil.getBytes(file);" +
        "  }" +
        "  return jrByteCache; }", ctClass));

    // Each call returns a new stream over the same array, so callers do not share a read position.
    ctClass.getDeclaredMethod("accessInputStream").insertBefore(
        "if (jrByteCache != null) {" +
        "  return new ByteArrayInputStream(jrByteCache);" +
        "}");
  }

}
