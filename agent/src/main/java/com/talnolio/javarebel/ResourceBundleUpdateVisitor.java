/*
 * Emits code at the start of the method body. The code passes this to needsUpdate and skips to the
 * end label on false; otherwise it calls a loader and stores the result into a field of the
 * bundle. Which loader and field are used is fixed at emit time from resourceKeys.
 */
package com.talnolio.javarebel;

import java.util.Map;
import org.zeroturnaround.bundled.org.objectweb.asm.Opcodes;

/**
 * Emits code that, when needsUpdate reports a change, reloads the contents of a
 * PropertyResourceBundle into its "resources" or "lookup" field.
 */
class ResourceBundleUpdateVisitor extends MethodVisitorBase implements MethodVisitorHook {
  private Map resourceKeys;

  public ResourceBundleUpdateVisitor(CodeEmitter main, Map resourceKeys) {
    super(main);
    this.resourceKeys = resourceKeys;
  }
  
  public void visitCode() {
    super.visitCode();
    // 25 = ALOAD, 184 = INVOKESTATIC, 153 = IFEQ, 181 = PUTFIELD
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, JavaType.getInternalName(ResourceBundleReloader.class), "needsUpdate", "(Ljava/util/PropertyResourceBundle;)Z");
    BytecodeLabel endLabel = new BytecodeLabel();
    // IFEQ jumps when needsUpdate returned false (0), so the original body then runs unchanged.
    mv.visitJumpInsn(Opcodes.IFEQ, endLabel);
    BytecodeLabel tryLabel = new BytecodeLabel();
    mv.visitLabel(tryLabel);
    // Two references are pushed: the loader consumes one as its argument, and the other stays as
    // the target object for PUTFIELD.
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    // The key is the field name followed by its descriptor. When it is present, a Properties value
    // goes into "resources"; when it is absent, a Map value goes into "lookup".
    if (resourceKeys.containsKey("resourcesLjava/util/Properties;")) {
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, JavaType.getInternalName(ResourceBundleReloader.class), "loadProperties", "(Ljava/util/PropertyResourceBundle;)Ljava/util/Properties;");
      mv.visitFieldInsn(Opcodes.PUTFIELD, "java/util/PropertyResourceBundle", "resources", "Ljava/util/Properties;");
      // The end label sits after the store, so a false result skips the whole reload in either
      // branch.
      mv.visitLabel(endLabel);
    } else {
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, JavaType.getInternalName(ResourceBundleReloader.class), "loadMap", "(Ljava/util/PropertyResourceBundle;)Ljava/util/Map;");
      mv.visitFieldInsn(Opcodes.PUTFIELD, "java/util/PropertyResourceBundle", "lookup", "Ljava/util/Map;");
      mv.visitLabel(endLabel);
    }
  }
  
}
