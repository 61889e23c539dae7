package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.bundled.org.objectweb.asm.Type;
import org.zeroturnaround.bundled.org.objectweb.asm.Opcodes;

/**
 * Puts a managed version of a class through the recording of its members before it is defined.
 * The version ("a/B$$M$2") implements the accessor type of the class: each method of the new
 * class file becomes a public instance method of the version under its accessor name and
 * descriptor (see WrappedExpression), its code unchanged but for the locals, shifted by one behind
 * the version object itself, and its super and private calls, which go through the instrumented
 * class. A method the new file adds is reached from the version's code through a static bridge of
 * the version, a field it adds through the AddedFieldBucket of the class or instance. Fields stay with the
 * instrumented class. A constructor becomes __jr_init__ with the receiver first, its code after the
 * super or this constructor call (field initializers and body), which the instrumented constructor
 * runs once it made that call; the static initializer becomes the static __rebel_clinit.
 */
class ManagedClassSink implements Decorator {

  private final RebelRuntime runtime;
  private final Map methods;
  private final Map fields;
  private final String className;

  ManagedClassSink(RebelRuntime runtime, Map methods, Map fields, String className) {
    this.runtime = runtime;
    this.methods = methods;
    this.fields = fields;
    this.className = className;
  }

  public ClassSink wrap(ClassSink sink) {
    return new RecordingClassAdapter(methods, fields, new VersionWriter(sink));
  }

  /**
   * The static bridge in a version that runs a method the version adds (the instrumented class
   * lacks it): the version's own code calls it there.
   */
  static String addedName(int access, String name) {
    return ((access & Constants.ACC_STATIC) != 0 ? "__jr_added_static__" : "__jr_added__") + name;
  }

  private static final String[] BOXES = { "java/lang/Boolean", "java/lang/Byte", "java/lang/Character",
      "java/lang/Short", "java/lang/Integer", "java/lang/Long", "java/lang/Float", "java/lang/Double" };

  class VersionWriter extends MemberDroppingAdapter {

    private final Set declared = new HashSet();
    private final Set added = new HashSet();
    private String versionName;
    private Class loaded;

    VersionWriter(ClassSink cv) {
      super(cv);
    }

    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      versionName = runtime.getEntry(className).getReloaderClassName().replace('.', '/');
      try {
        loaded = Class.forName(className.replace('/', '.'), false, runtime.getClassLoader());
      } catch (ClassNotFoundException e) {
        loaded = null;
      }
      super.visit(version, Constants.ACC_PUBLIC | 0x20 | 0x1000, versionName, null,
          "java/lang/Object", new String[] { MethodNameUtil.accessorName(className) });
      VisitorDelegate mv = cv.visitMethod(Constants.ACC_PUBLIC, "<init>", "()V", null, null);
      mv.visitCode();
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V");
      mv.visitInsn(Opcodes.RETURN);
      mv.visitMaxs(0, 0);
      mv.visitEnd();
    }

    public VisitorDelegate visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      if ((access & (Constants.ACC_ABSTRACT | Constants.ACC_NATIVE)) != 0) {
        return null;
      }
      MethodDescriptor m = new MethodDescriptor(access, name, desc, exceptions);
      String protoName = WrappedExpression.accessorMethodName(m);
      String protoDesc = WrappedExpression.accessorMethodDesc(className, m);
      int protoAccess = Constants.ACC_PUBLIC | (access & 0x80);
      if (name.equals("<clinit>")) {
        // the new static initializer: SDKReloaderImpl.reinitClass runs it once the version is defined
        protoName = "__rebel_clinit";
        protoAccess |= Constants.ACC_STATIC;
      } else {
        declared.add(protoName + protoDesc);
        if (!name.equals("<init>") && !hasMethod(name, desc)) added.add(m);
      }
      final int paramShift = (access & Constants.ACC_STATIC) != 0 ? 0 : 1;
      final int constructor = name.equals("<init>") ? 0 : -1;
      return new MethodVisitorBase(cv.visitMethod(protoAccess, protoName, protoDesc, null, exceptions)) {
        // the NEWs of a constructor whose <init> call is still to come; -1 once its own super or
        // this constructor call has passed (and in a method)
        private int news = constructor;

        public AnnotationSink visitParameterAnnotation(int parameter, String desc, boolean visible) {
          return super.visitParameterAnnotation(parameter + paramShift, desc, visible);
        }

        public void visitVarInsn(int opcode, int var) {
          super.visitVarInsn(opcode, var + 1);
        }

        public void visitIincInsn(int var, int increment) {
          super.visitIincInsn(var + 1, increment);
        }

        public void visitLocalVariable(String name, String desc, String signature, BytecodeLabel start, BytecodeLabel end, int index) {
          super.visitLocalVariable(name, desc, signature, start, end, index + 1);
        }

        public void visitFieldInsn(int opcode, String owner, String name, String desc) {
          if (!owner.equals(className) || hasField(name, desc)) {
            super.visitFieldInsn(opcode, owner, name, desc);
            return;
          }
          // a field this version adds: its value lives in the class's or the instance's AddedFieldBucket
          boolean isStatic = opcode == 178 || opcode == 179; // GETSTATIC, PUTSTATIC
          if (opcode == 181 || opcode == 179) { // PUTFIELD, PUTSTATIC
            int i = "ZBCSIJFD".indexOf(desc.charAt(0));
            if (i >= 0) {
              String box = BOXES[i];
              super.visitMethodInsn(Opcodes.INVOKESTATIC, box, "valueOf", "(" + desc + ")L" + box + ";");
            }
            if (isStatic) {
              super.visitLdcInsn(Type.getObjectType(className));
              super.visitInsn(Opcodes.SWAP);
            }
            super.visitLdcInsn(name);
            super.visitLdcInsn(desc);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/talnolio/javarebel/AddedFieldBucket", "put", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V");
          } else {
            if (isStatic) {
              super.visitLdcInsn(Type.getObjectType(className));
            }
            super.visitLdcInsn(name);
            super.visitLdcInsn(desc);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/talnolio/javarebel/AddedFieldBucket", "get", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;");
            GateEmitter.emitCastReturn(this, runtime, "()" + desc);
          }
        }

        public void visitTypeInsn(int opcode, String type) {
          if (opcode == 187 && news >= 0) news++; // NEW
          super.visitTypeInsn(opcode, type);
        }

        public void visitMethodInsn(int opcode, String owner, String name, String desc) {
          if (opcode == 183 && name.equals("<init>") && news >= 0 && news-- == 0) {
            // the super or this constructor call: the instrumented constructor made it before it
            // runs this code on the instance, so its arguments and receiver are dropped
            JavaType[] args = JavaType.argumentTypes(desc);
            for (int i = args.length - 1; i >= 0; i--) super.visitInsn(args[i].getSize() == 2 ? 88 : 87); // POP2, POP
            super.visitInsn(Opcodes.POP);
            return;
          }
          if (owner.equals(className) && !name.equals("<init>") && !hasMethod(name, desc)) {
            // a method this version adds
            boolean isStatic = opcode == 184;
            super.visitMethodInsn(Opcodes.INVOKESTATIC, versionName, addedName(isStatic ? Constants.ACC_STATIC : 0, name), isStatic ? desc : ProxyNames.withReceiver(className, desc));
            return;
          }
          if (opcode == 183 && !name.equals("<init>")) { // INVOKESPECIAL
            // private methods are public in the instrumented class, super methods have a delegate
            if (!owner.equals(className)) name = MethodNameUtil.superDelegateName(name, desc, className);
            opcode = 182; // INVOKEVIRTUAL
            owner = className;
          }
          super.visitMethodInsn(opcode, owner, name, desc);
        }
      };
    }

    /**
     * Answers the availability of each method the accessor type names, and refuses the selectors,
     * so that the instrumented class falls back to its superclass.
     */
    public void visitEnd() {
      MethodDescriptor[] ms = WrappedExpression.dispatched(runtime.getEntry(className));
      for (int i = 0; i < ms.length; i++) {
        String protoName = WrappedExpression.accessorMethodName(ms[i]);
        String protoDesc = WrappedExpression.accessorMethodDesc(className, ms[i]);
        VisitorDelegate mv = cv.visitMethod(Constants.ACC_PUBLIC | 0x1000, MethodNameUtil.availabilityName(protoName, protoDesc), "()Z", null, null);
        mv.visitCode();
        mv.visitInsn(declared.contains(protoName + protoDesc) ? 4 : 3); // ICONST_1, ICONST_0
        mv.visitInsn(Opcodes.IRETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
      }
      for (Iterator it = added.iterator(); it.hasNext();) {
        MethodDescriptor m = (MethodDescriptor) it.next();
        String protoName = WrappedExpression.accessorMethodName(m);
        String protoDesc = WrappedExpression.accessorMethodDesc(className, m);
        MethodBuilder mw = new MethodBuilder(Constants.ACC_PUBLIC | Constants.ACC_STATIC | 0x1000, new MethodDescriptor2(addedName(m.getAccess(), m.getName()), protoDesc), null, null, cv);
        mw.visitCode();
        mw.visitTypeInsn(Opcodes.NEW, versionName);
        mw.dup();
        mw.visitMethodInsn(Opcodes.INVOKESPECIAL, versionName, "<init>", "()V");
        mw.loadArgs();
        mw.visitMethodInsn(Opcodes.INVOKEVIRTUAL, versionName, protoName, protoDesc);
        mw.returnValue();
        mw.visitMaxs(0, 0);
        mw.visitEnd();
      }
      emitRefusal("__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
      emitRefusal("__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
      super.visitEnd();
    }

    /**
     * Whether the loaded class has the method, declared or inherited.
     */
    private boolean hasMethod(String name, String desc) {
      if (runtime.getEntry(className).findMethod(name, desc) != null) return true;
      for (Class c = loaded; c != null; c = c.getSuperclass()) {
        if (declares(c, name, desc)) return true;
        Class[] is = c.getInterfaces();
        for (int i = 0; i < is.length; i++) {
          if (declares(is[i], name, desc)) return true;
        }
      }
      return loaded == null;
    }

    /**
     * Whether the loaded class has the field, declared or inherited.
     */
    private boolean hasField(String name, String desc) {
      for (Class c = loaded; c != null; c = c.getSuperclass()) {
        java.lang.reflect.Field[] fs = c.getDeclaredFields();
        for (int i = 0; i < fs.length; i++) {
          if (fs[i].getName().equals(name) && JavaType.descriptor(fs[i].getType()).equals(desc)) return true;
        }
        Class[] is = c.getInterfaces();
        for (int i = 0; i < is.length; i++) {
          if (hasField2(is[i], name)) return true;
        }
      }
      return loaded == null;
    }

    private boolean hasField2(Class c, String name) {
      try {
        c.getField(name);
        return true;
      } catch (NoSuchFieldException e) {
        return false;
      }
    }

    private boolean declares(Class c, String name, String desc) {
      Method[] ms = c.getDeclaredMethods();
      for (int i = 0; i < ms.length; i++) {
        if (ms[i].getName().equals(name) && JavaType.describe(ms[i]).equals(desc)) return true;
      }
      return false;
    }

    private void emitRefusal(String name, String desc) {
      VisitorDelegate mv = cv.visitMethod(Constants.ACC_PUBLIC | 0x1000, name, desc, null, null);
      mv.visitCode();
      mv.visitFieldInsn(Opcodes.GETSTATIC, "com/talnolio/javarebel/RebelRuntime", "NO_SUCH_METHOD", "Lcom/talnolio/javarebel/RebelException;");
      mv.visitInsn(Opcodes.ATHROW);
      mv.visitMaxs(0, 0);
      mv.visitEnd();
    }
  }
}
