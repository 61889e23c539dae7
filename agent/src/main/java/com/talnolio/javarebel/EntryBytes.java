/*
 * Builds the class file bytes of a class entry's companion class with javassist. The class is
 * named by MethodNameUtil.toRuntimeName and holds one public static final String field CLASS whose
 * constant value is the entry's class name. The result is the serialized class file as a byte
 * array.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.zeroturnaround.bundled.javassist.bytecode.AccessFlag;
import org.zeroturnaround.bundled.javassist.bytecode.ClassFile;
import org.zeroturnaround.bundled.javassist.bytecode.FieldInfo;

/**
 * The companion class of a class entry (see MethodNameUtil.toRuntimeName): a public final class
 * whose constant CLASS names the class it stands for.
 */
class EntryBytes {

  static byte[] toBytes(ClassEntry entry) {
    String name = MethodNameUtil.toRuntimeName(entry.getClassName());
    ClassFile cf = new ClassFile(false, name, null);
    cf.setAccessFlags(AccessFlag.PUBLIC | AccessFlag.FINAL | AccessFlag.SYNTHETIC);
    cf.setMajorVersion(ClassFile.JAVA_5);
    FieldInfo f = new FieldInfo(cf.getConstPool(), "CLASS", "Ljava/lang/String;");
    f.setAccessFlags(AccessFlag.PUBLIC | AccessFlag.STATIC | AccessFlag.FINAL);
    try {
      // The ConstantValue attribute lets the JVM set CLASS when the class is prepared, so no
      // static initializer is needed; the string goes into the same constant pool the field refers
      // to.
      f.addAttribute(new org.zeroturnaround.bundled.javassist.bytecode.ConstantAttribute(cf.getConstPool(),
          cf.getConstPool().addStringInfo(entry.getClassName())));
      cf.addField(f);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      cf.write(new DataOutputStream(out));
      return out.toByteArray();
    } catch (Exception e) {
      // Any failure in building or writing is rethrown unchecked through ErrorWrapper.wrap, so
      // callers need not handle IOException.
      throw ErrorWrapper.wrap(e);
    }
  }
}
