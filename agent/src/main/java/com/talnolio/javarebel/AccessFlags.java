package com.talnolio.javarebel;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.bundled.org.objectweb.asm.AnnotationVisitor;
import org.zeroturnaround.bundled.org.objectweb.asm.ClassReader;
import org.zeroturnaround.bundled.org.objectweb.asm.ClassVisitor;
import org.zeroturnaround.bundled.org.objectweb.asm.ClassWriter;
import org.zeroturnaround.bundled.org.objectweb.asm.FieldVisitor;
import org.zeroturnaround.bundled.org.objectweb.asm.Handle;
import org.zeroturnaround.bundled.org.objectweb.asm.MethodVisitor;
import org.zeroturnaround.bundled.org.objectweb.asm.Opcodes;
import org.zeroturnaround.bundled.org.objectweb.asm.RecordComponentVisitor;
import org.zeroturnaround.bundled.org.objectweb.asm.commons.ClassRemapper;
import org.zeroturnaround.bundled.org.objectweb.asm.commons.SimpleRemapper;

import com.talnolio.javarebel.java4.RuntimeInstall;

/**
 * Reads class bytes into a chain of class sinks, writes what comes out of the chain back into
 * class bytes, and defines classes in a class loader. Reading and writing hand on to the bundled
 * ASM reader and writer; the writer computes stack sizes and stack map frames anew, so the sinks
 * may insert code freely.
 */
public final class AccessFlags {

  private static final int API = Opcodes.ASM9;

  private AccessFlags() {
  }

  /**
   * Passes the class name, read by loader, through the sinks that the decorator puts in front of
   * the writer and returns the written class. The loader resolves common superclasses when frames
   * are computed.
   */
  public static byte[] transformClass(byte[] bytes, Decorator decorator, String name, ClassLoader loader) {
    return transform(bytes, decorator, loader, null);
  }

  /**
   * Like {@link #transformClass}, for a class not tied to a loader.
   */
  public static byte[] transform(byte[] bytes, Decorator decorator) {
    return transform(bytes, decorator, null, null);
  }

  /**
   * Like {@link #transformClass}, then defines the result as className (the class is renamed
   * from name where they differ) with no protection domain.
   */
  public static Class defineClass(ClassLoader loader, String name, String className, byte[] bytes, Decorator decorator) {
    String from = name.replace('.', '/');
    String to = className.replace('.', '/');
    byte[] b = transform(bytes, decorator, loader, from.equals(to) ? null : new SimpleRemapper(from, to));
    return defineClass(loader, className.replace('/', '.'), b, null);
  }

  /**
   * Defines the class in the given loader through its protected defineClass.
   */
  public static Class defineClass(ClassLoader loader, String name, byte[] b, ProtectionDomain protectionDomain) {
    try {
      Method m = ClassLoader.class.getDeclaredMethod("defineClass",
          new Class[] { String.class, byte[].class, Integer.TYPE, Integer.TYPE, ProtectionDomain.class });
      try {
        m.setAccessible(true);
      } catch (RuntimeException e) {
        // Java 9 and later: java.lang is opened to the agent first
        openJavaLang();
        m.setAccessible(true);
      }
      return (Class) m.invoke(loader, new Object[] { name, b, new Integer(0), new Integer(b.length), protectionDomain });
    } catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      if (t instanceof Error) {
        throw (Error) t;
      }
      throw new RuntimeException(t);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Opens java.base's java.lang to the agent's module through the agent's Instrumentation
   * (redefineModule, Java 9 and later, called reflectively for the Java 8 release).
   */
  private static void openJavaLang() {
    try {
      Method getModule = Class.class.getMethod("getModule", new Class[0]);
      Object agent = getModule.invoke(AccessFlags.class, new Object[0]);
      Instrumentation.class.getMethod("redefineModule", new Class[] { Class.forName("java.lang.Module"), Set.class, Map.class, Map.class, Set.class, Map.class })
          .invoke(RuntimeInstall.getInstrumentation(), new Object[] { getModule.invoke(ClassLoader.class, new Object[0]), Collections.EMPTY_SET,
              Collections.EMPTY_MAP, Collections.singletonMap("java.lang", Collections.singleton(agent)), Collections.EMPTY_SET, Collections.EMPTY_MAP });
    } catch (Exception e) {
      // not started as an agent: setAccessible fails as before
    }
  }

  /**
   * Opens a block of emitted code that ends where label is placed; the label must not be placed
   * yet.
   */
  public static void markStart(CodeEmitter emitter, BytecodeLabel label) {
    checkOpen(emitter, label);
  }

  /**
   * Names label as the end of the block that the following code emits; the label must not be
   * placed yet, the caller places it after the block.
   */
  public static void markEnd(CodeEmitter emitter, BytecodeLabel label) {
    checkOpen(emitter, label);
  }

  private static void checkOpen(CodeEmitter emitter, BytecodeLabel label) {
    if (emitter == null || label == null) {
      throw new IllegalArgumentException("emitter and label must not be null");
    }
    if ((label.flags & BytecodeLabel.RESOLVED) != 0) {
      throw new IllegalStateException("Label " + label + " is already placed");
    }
  }

  private static byte[] transform(byte[] bytes, Decorator decorator, final ClassLoader loader, SimpleRemapper remapper) {
    ClassReader cr = new ClassReader(bytes);
    ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
      protected ClassLoader getClassLoader() {
        return loader != null ? loader : super.getClassLoader();
      }

      protected String getCommonSuperClass(String type1, String type2) {
        try {
          return super.getCommonSuperClass(type1, type2);
        } catch (RuntimeException e) {
          // A type that cannot be loaded yet: Object is the safe common superclass.
          return "java/lang/Object";
        }
      }
    };
    Set interfaceOwners = new HashSet();
    ClassVisitor out = remapper == null ? (ClassVisitor) cw : new ClassRemapper(cw, remapper);
    ClassWriterSink writer = new ClassWriterSink(out, interfaceOwners);
    ClassSink chain = decorator.wrap(writer);
    cr.accept(new SinkReader(chain, interfaceOwners, remapper == null ? writer : null), ClassReader.SKIP_FRAMES);
    return cw.toByteArray();
  }

  static AnnotationSink annotationWriter(AnnotationVisitor av) {
    return av == null ? null : new AnnotationWriterSink(av);
  }

  static AnnotationVisitor annotationReader(AnnotationSink sink) {
    return sink == null ? null : new AnnotationReader(sink);
  }

  // ---------------------------------------------------------------------------------------------
  // Reading: ASM events into the sinks
  // ---------------------------------------------------------------------------------------------

  static class SinkReader extends ClassVisitor {
    private final ClassSink sink;
    private final Set interfaceOwners;
    private final ClassWriterSink writer;
    private String name;

    SinkReader(ClassSink sink, Set interfaceOwners) {
      this(sink, interfaceOwners, null);
    }

    SinkReader(ClassSink sink, Set interfaceOwners, ClassWriterSink writer) {
      super(API);
      this.sink = sink;
      this.interfaceOwners = interfaceOwners;
      this.writer = writer;
    }

    /**
     * The writer when the class reaches it under the name it was read with; a version or accessor
     * that the sinks write under another name (ManagedClassSink, WrappedExpression) must not take
     * over the class's nest, record and sealed attributes.
     */
    private ClassVisitor sameClassWriter() {
      return writer != null && name != null && name.equals(writer.name) ? writer.cv : null;
    }

    public void visitNestHost(String nestHost) {
      ClassVisitor cv = sameClassWriter();
      if (cv != null) {
        cv.visitNestHost(nestHost);
      }
    }

    public void visitNestMember(String nestMember) {
      ClassVisitor cv = sameClassWriter();
      if (cv != null) {
        cv.visitNestMember(nestMember);
      }
    }

    public void visitPermittedSubclass(String permittedSubclass) {
      ClassVisitor cv = sameClassWriter();
      if (cv != null) {
        cv.visitPermittedSubclass(permittedSubclass);
      }
    }

    public RecordComponentVisitor visitRecordComponent(String name, String descriptor, String signature) {
      ClassVisitor cv = sameClassWriter();
      return cv == null ? null : cv.visitRecordComponent(name, descriptor, signature);
    }

    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      this.name = name;
      if ((access & Opcodes.ACC_INTERFACE) != 0) {
        interfaceOwners.add(name);
      }
      sink.visit(version, access, name, signature, superName, interfaces);
    }

    public void visitSource(String source, String debug) {
      sink.visitSource(source, debug);
    }

    public void visitOuterClass(String owner, String name, String desc) {
      sink.visitOuterClass(owner, name, desc);
    }

    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
      return annotationReader(sink.visitAnnotation(desc, visible));
    }

    public void visitAttribute(org.zeroturnaround.bundled.org.objectweb.asm.Attribute attr) {
      sink.visitAttribute(new Attribute(attr.type, attr));
    }

    public void visitInnerClass(String name, String outerName, String innerName, int access) {
      sink.visitInnerClass(name, outerName, innerName, access);
    }

    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
      final FieldSink fs = sink.visitField(access, name, desc, signature, value);
      if (fs == null) {
        return null;
      }
      return new FieldVisitor(API) {
        public AnnotationVisitor visitAnnotation(String d, boolean visible) {
          return annotationReader(fs.visitAnnotation(d, visible));
        }

        public void visitAttribute(org.zeroturnaround.bundled.org.objectweb.asm.Attribute attr) {
          fs.visitAttribute(new Attribute(attr.type, attr));
        }

        public void visitEnd() {
          fs.visitEnd();
        }
      };
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      CodeEmitter ce = sink.visitMethod(access, name, desc, signature, exceptions);
      return ce == null ? null : new CodeReader(ce, interfaceOwners);
    }

    public void visitEnd() {
      sink.visitEnd();
    }
  }

  static class CodeReader extends MethodVisitor {
    private final CodeEmitter ce;
    private final Set interfaceOwners;
    private final Map labels = new HashMap();

    CodeReader(CodeEmitter ce, Set interfaceOwners) {
      super(API);
      this.ce = ce;
      this.interfaceOwners = interfaceOwners;
    }

    private BytecodeLabel label(org.zeroturnaround.bundled.org.objectweb.asm.Label l) {
      BytecodeLabel b = (BytecodeLabel) labels.get(l);
      if (b == null) {
        b = new BytecodeLabel();
        labels.put(l, b);
      }
      return b;
    }

    private BytecodeLabel[] labels(org.zeroturnaround.bundled.org.objectweb.asm.Label[] l) {
      BytecodeLabel[] result = new BytecodeLabel[l.length];
      for (int i = 0; i < l.length; i++) {
        result[i] = label(l[i]);
      }
      return result;
    }

    public AnnotationVisitor visitAnnotationDefault() {
      return annotationReader(ce.visitAnnotationDefault());
    }

    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
      return annotationReader(ce.visitAnnotation(desc, visible));
    }

    public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
      return annotationReader(ce.visitParameterAnnotation(parameter, desc, visible));
    }

    public void visitAttribute(org.zeroturnaround.bundled.org.objectweb.asm.Attribute attr) {
      ce.visitAttribute(new Attribute(attr.type, attr));
    }

    public void visitCode() {
      ce.visitCode();
    }

    public void visitInsn(int opcode) {
      ce.visitInsn(opcode);
    }

    public void visitIntInsn(int opcode, int operand) {
      ce.visitIntInsn(opcode, operand);
    }

    public void visitVarInsn(int opcode, int var) {
      ce.visitVarInsn(opcode, var);
    }

    public void visitTypeInsn(int opcode, String type) {
      ce.visitTypeInsn(opcode, type);
    }

    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
      ce.visitFieldInsn(opcode, owner, name, desc);
    }

    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
      if (itf) {
        interfaceOwners.add(owner);
      }
      ce.visitMethodInsn(opcode, owner, name, desc);
    }

    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object[] bsmArgs) {
      ce.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    }

    public void visitJumpInsn(int opcode, org.zeroturnaround.bundled.org.objectweb.asm.Label label) {
      ce.visitJumpInsn(opcode, label(label));
    }

    public void visitLabel(org.zeroturnaround.bundled.org.objectweb.asm.Label label) {
      ce.visitLabel(label(label));
    }

    public void visitLdcInsn(Object cst) {
      ce.visitLdcInsn(cst);
    }

    public void visitIincInsn(int var, int increment) {
      ce.visitIincInsn(var, increment);
    }

    public void visitTableSwitchInsn(int min, int max, org.zeroturnaround.bundled.org.objectweb.asm.Label dflt, org.zeroturnaround.bundled.org.objectweb.asm.Label[] l) {
      ce.visitTableSwitchInsn(min, max, label(dflt), labels(l));
    }

    public void visitLookupSwitchInsn(org.zeroturnaround.bundled.org.objectweb.asm.Label dflt, int[] keys, org.zeroturnaround.bundled.org.objectweb.asm.Label[] l) {
      ce.visitLookupSwitchInsn(label(dflt), keys, labels(l));
    }

    public void visitMultiANewArrayInsn(String desc, int dims) {
      ce.visitMultiANewArrayInsn(desc, dims);
    }

    public void visitTryCatchBlock(org.zeroturnaround.bundled.org.objectweb.asm.Label start, org.zeroturnaround.bundled.org.objectweb.asm.Label end, org.zeroturnaround.bundled.org.objectweb.asm.Label handler, String type) {
      ce.visitTryCatchBlock(label(start), label(end), label(handler), type);
    }

    public void visitLocalVariable(String name, String desc, String signature, org.zeroturnaround.bundled.org.objectweb.asm.Label start, org.zeroturnaround.bundled.org.objectweb.asm.Label end, int index) {
      ce.visitLocalVariable(name, desc, signature, label(start), label(end), index);
    }

    public void visitLineNumber(int line, org.zeroturnaround.bundled.org.objectweb.asm.Label start) {
      ce.visitLineNumber(line, label(start));
    }

    public void visitMaxs(int maxStack, int maxLocals) {
      ce.visitMaxs(maxStack, maxLocals);
    }

    public void visitEnd() {
      ce.visitEnd();
    }
  }

  static class AnnotationReader extends AnnotationVisitor {
    private final AnnotationSink sink;

    AnnotationReader(AnnotationSink sink) {
      super(API);
      this.sink = sink;
    }

    public void visit(String name, Object value) {
      sink.visit(name, value);
    }

    public void visitEnum(String name, String desc, String value) {
      sink.visitEnum(name, desc, value);
    }

    public AnnotationVisitor visitAnnotation(String name, String desc) {
      return annotationReader(sink.visitAnnotation(name, desc));
    }

    public AnnotationVisitor visitArray(String name) {
      return annotationReader(sink.visitArray(name));
    }

    public void visitEnd() {
      sink.visitEnd();
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Writing: sink events into ASM
  // ---------------------------------------------------------------------------------------------

  static class ClassWriterSink implements ClassSink {
    private final ClassVisitor cv;
    private final Set interfaceOwners;
    private String name;

    ClassWriterSink(ClassVisitor cv, Set interfaceOwners) {
      this.cv = cv;
      this.interfaceOwners = interfaceOwners;
    }

    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      this.name = name;
      cv.visit(version, access, name, signature, superName, interfaces);
    }

    public void visitSource(String source, String debug) {
      cv.visitSource(source, debug);
    }

    public void visitOuterClass(String owner, String name, String desc) {
      cv.visitOuterClass(owner, name, desc);
    }

    public AnnotationSink visitAnnotation(String desc, boolean visible) {
      return annotationWriter(cv.visitAnnotation(desc, visible));
    }

    public void visitAttribute(Attribute attr) {
      cv.visitAttribute((org.zeroturnaround.bundled.org.objectweb.asm.Attribute) attr.content);
    }

    public void visitInnerClass(String name, String outerName, String innerName, int access) {
      cv.visitInnerClass(name, outerName, innerName, access);
    }

    public FieldSink visitField(int access, String name, String desc, String signature, Object value) {
      final FieldVisitor fv = cv.visitField(access, name, desc, signature, value);
      if (fv == null) {
        return null;
      }
      return new FieldSink() {
        public AnnotationSink visitAnnotation(String d, boolean visible) {
          return annotationWriter(fv.visitAnnotation(d, visible));
        }

        public void visitAttribute(Attribute attr) {
          fv.visitAttribute((org.zeroturnaround.bundled.org.objectweb.asm.Attribute) attr.content);
        }

        public void visitEnd() {
          fv.visitEnd();
        }
      };
    }

    public VisitorDelegate visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
      return mv == null ? null : new CodeWriter(mv, interfaceOwners);
    }

    public void visitEnd() {
      cv.visitEnd();
    }
  }

  static class AnnotationWriterSink implements AnnotationSink {
    private final AnnotationVisitor av;

    AnnotationWriterSink(AnnotationVisitor av) {
      this.av = av;
    }

    public void visit(String name, Object value) {
      av.visit(name, value);
    }

    public void visitEnum(String name, String desc, String value) {
      av.visitEnum(name, desc, value);
    }

    public AnnotationSink visitAnnotation(String name, String desc) {
      return annotationWriter(av.visitAnnotation(name, desc));
    }

    public AnnotationSink visitArray(String name) {
      return annotationWriter(av.visitArray(name));
    }

    public void visitEnd() {
      av.visitEnd();
    }
  }
}
