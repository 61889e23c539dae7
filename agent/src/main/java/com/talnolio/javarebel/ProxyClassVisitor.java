/*
 * Rewrites one class's bytecode, using ASM opcodes, so that its methods route through a
 * replaceable accessor object and the class can take new code at run time. visit checks the class
 * name and makes the class public and non-final. It then adds synthetic bookkeeping fields and
 * helper methods, and loads the superclass to decide which inherited methods, constructors and
 * fields need delegates, accessors or proxies. visitMethod and visitField record each original and
 * rewritten member in a ClassEntry and wrap method bodies in advice visitors. visitEnd adds a
 * class initializer when none was flagged, adds proxies for inherited methods the class never
 * declared, and stores the ClassEntry in the registry. Calls must follow the visitor order (visit,
 * then members, then visitEnd), because later steps read superName, accessFlags and the method
 * sets that visit fills.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.zeroturnaround.bundled.org.objectweb.asm.Opcodes;

public class ProxyClassVisitor extends ClassAdapter implements ExcludedMethodNames, MethodVisitorHook {

    final String className; // internal name of the class visited by this ProxyClassVisitor
    /**
     * Supplies the class loader used to resolve the superclass, is passed on to ClassInspector and
     * GateEmitter, and receives the finished ClassEntry in visitEnd.
     */
    private final ClassRegistry classLoaderProvider;
    private Set inheritedMethods = new HashSet(); // super class methods acessible to proxy methods dispatching code
    private Set unvisitedMethods = new HashSet(); // super class methods that have not been seen in the class definition
    /**
     * Internal name of the superclass, set in visit; it is java/lang/Object when the class file
     * gives none. Every INVOKESPECIAL and INVOKESTATIC fallback to a super implementation targets
     * it.
     */
    private String superName;
    /**
     * Class access flags after visit made them public and removed final; the interface bit 0x200
     * here decides whether instance bookkeeping, proxies and non-final fields are produced.
     */
    private int accessFlags;
    /**
     * Collects the original and rewritten fields, methods and constructors; it is created for each
     * visitor and handed to the registry in visitEnd.
     */
    private ClassEntry classMetadata;
    /**
     * The superclass as loaded through classLoaderProvider, not the class being visited.
     */
    private Class loadedClass;
    /**
     * True when ClassInspector reports selector support on the superclass; emitDispatch then falls
     * back to the superclass selector methods for methods missing from inheritedMethods.
     */
    private boolean supportsSelectors;
    /**
     * Package-visible and never set inside this class; while it is false, visitEnd appends a
     * <clinit> that runs emitStaticFieldInit.
     */
    boolean clinitEmitted = false;
    /**
     * Optional map, possibly null, keyed by name plus descriptor such as "size()I"; a matching
     * MethodDescriptor replaces the one built from the class file when it is recorded.
     */
    private final Map methodOverrides;
    /**
     * Optional map, possibly null, keyed by name plus descriptor such as "countI"; a matching
     * FieldDescriptor replaces the recorded original field.
     */
    private final Map fieldOverrides;
    /**
     * Lazily resolved Class handles shared by all instances and filled on first use through
     * classForName; they are used only to build descriptors and internal names.
     */
    static Class classManagerClass;
    static Class classClass;
    static Class interfaceCheckClass;
    static Class selectorHelperClass;
    static Class noSuchMethodErrorClass;
    static Class resolveErrorHelperClass;
    static Class counterClass;
    static Class accessorFactoryClass;
    static Class runtimeBaseClass;

    public ProxyClassVisitor(final ClassSink writer,
                             final String className,
                             final ClassRegistry classLoaderProvider,
                             final Map methodOverrides,
                             final Map fieldOverrides) {
        super(writer);
        this.className = className;
        this.classLoaderProvider = classLoaderProvider;
        this.methodOverrides = methodOverrides;
        this.fieldOverrides = fieldOverrides;
        // The entry is keyed by the dotted name (com/a/B becomes com.a.B), while className keeps
        // the internal slash form.
        this.classMetadata = new ClassEntry(classLoaderProvider, className.replace('/', '.'));
    }

    public void visitSource(String source, String debug) {
        // Marks the entry as Scala when the source file name ends in .scala; the comparison
        // ignores case, so Foo.SCALA also counts.
        classMetadata.markScala(source.toLowerCase().endsWith(".scala"));
        super.visitSource(source, debug);
    }

    public void visit(final int version,
                      final int access,
                      final String name,
                      String signature,
                      String superName,
                      final String[] interfaces) {
        // ensure that the received class name is the same that was passed to this
        // ProxyClassVisitor in advance
        if (!className.equals(name)) {
            // Rejects a class file whose name differs from the expected one before anything is
            // written to the sink.
            throw new ClassNameMismatchException(className, name);
        }

        // The profiler is stopped in the finally block, so the early return for interfaces below
        // is timed as well.
        MethodProfiler p = MethodProfiler.start("ProxyClassVisitor");
        try {
            // A missing super name becomes java/lang/Object, so later super calls and the
            // loadClass below always have a target.
            if (superName == null) {
                superName = "java/lang/Object";
            }

            // The entry keeps the original flags; the emitted class header and accessFlags get the
            // flags as changed by GateEmitter.publicAccess and removeFinal.
            classMetadata.setAccessFlags(access);
            int modAccess = GateEmitter.removeFinal(GateEmitter.publicAccess(access));
            this.accessFlags = modAccess;

            this.superName = superName;
            classMetadata.setSuperName(superName);
            classMetadata.setInterfaces(interfaces);

            // The header is written before any synthetic member. The static fields bucket right
            // after it uses flags 25 (public static final) and is added to interfaces too.
            super.visit(version, modAccess, name, signature, superName, interfaces);

            // static fields bucket.
            cv.visitField(25, "__JR_STATIC_FIELDS__", STATIC_FIELDS_DESCRIPTOR, null, null);

            // selectors for interfaces (interface, but not annotation)
            if ((modAccess & 0x200) != 0 && (modAccess & 0x2000) == 0) {
                // Only interfaces that are not annotations (0x200 set, 0x2000 clear) get an
                // abstract, public, synthetic __jr_selector__ (flags 5121). Every interface,
                // annotation or not, then stops before the instance bookkeeping.
                super.visitMethod(5121, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", null, null);
            }

            // we do not want to add any extra fields, methods and so on for interfaces
            if ((modAccess & 0x200) != 0) return;

            // instance fields bucket
            cv.visitField(4225, "__JR_FIELDS__", STATIC_FIELDS_DESCRIPTOR, null, null);

            // The check counter and the three accessor fields below use flags 4170, which is
            // private static volatile synthetic; the instance fields bucket above uses 4225, which
            // is public transient synthetic.
            cv.visitField(4170, "_JR_CHECK_COUNTER_", "I", null, null);

            // Accessor field declarations
            cv.visitField(4170,
                          "__JR_CLASS_MANAGER__",
                          JavaType.descriptor(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ClassWatcher")): classManagerClass),
                          null, null);
            cv.visitField(4170,
                          "__JR_CLASS__",
                          JavaType.descriptor(classClass == null ? (classClass = classForName("java.lang.Class")): classClass),
                          null, null);
            // Typed as the accessor interface derived from className; __jr_check__, __jr_update__
            // and the static initializer all read or write it.
            cv.visitField(4170,
                          "__JR_ACCESSOR__",
                          "L" + MethodNameUtil.accessorName(className) + ";",
                          null, null);

            // emit check method
            emitCheckMethod();

            // emit synchronizer
            emitUpdateMethod();

            // emit selector proxy
            emitInstanceSelector();

            // emit static selector proxy
            emitStaticSelector();

            // emit selector forwarder
            emitSelectorForwarder();

            // The selector and new-instance methods exist only in extended mode; the same flag
            // also controls the marker constructors below and how visitMethod wraps constructors.
            if (LogNames.isExtendedMode()) {
                // emit selector
                emitSelectorMethod();

                // emit new-instance method
                emitNewInstanceMethod();
            }

            // Superclass analysis must finish here, before any visitMethod call, because
            // unvisitedMethods is replaced below and visitMethod then removes declared methods
            // from it, while emitDispatch reads inheritedMethods.
            try {
                loadedClass = classLoaderProvider.getClassLoader().loadClass(superName.replace('/', '.'));
                supportsSelectors = ClassInspector.supportsSelectors(loadedClass);
                // inheritedMethods holds the superclass methods visible to the proxies; the
                // delegate set and the proxy set are both derived from it, and the proxy set
                // shrinks as visitMethod meets declarations.
                this.inheritedMethods = ClassInspector.visibleMethods(classLoaderProvider, loadedClass);
                Set accessibleMethods = ClassInspector.delegatedMethods(this.inheritedMethods);
                this.unvisitedMethods = ClassInspector.proxiedMethods(this.inheritedMethods);
                if (LogNames.isExtendedMode()) {
                    // Each superclass constructor gets a twin that takes a marker argument;
                    // constructors whose descriptor already names the marker type are skipped, so
                    // an already marked constructor is not wrapped a second time.
                    Set superCons = ClassInspector.constructors(classLoaderProvider, loadedClass);
                    for (Iterator it = superCons.iterator(); it.hasNext();) {
                        MethodDescriptor cons = (MethodDescriptor) it.next();
                        if (cons.getDescriptor().indexOf((interfaceCheckClass == null ? (interfaceCheckClass = classForName("com.talnolio.javarebel.db")): interfaceCheckClass).getName().replace('.', '/')) == -1) {
                            emitSuperConstructor(superName, cons);
                        }
                    }
                }

                // Each delegated method becomes a protected synthetic forwarder that calls the
                // superclass implementation.
                for (Iterator it = accessibleMethods.iterator(); it.hasNext();) {
                    MethodDescriptor item = (MethodDescriptor) it.next();
                    emitDelegateMethod(superName, item);
                }

                // generate accessor methods for super class fields.
                Map fields = ClassInspector.fields(classLoaderProvider, loadedClass);
                // Each superclass field returned by ClassInspector.fields gets a getter and a
                // setter method.
                for (Iterator it = fields.values().iterator(); it.hasNext();) {
                    Field field = (Field) it.next();
                    emitStaticGetter(field);
                    emitStaticSetter(field);
                }
            } catch (ClassNotFoundException e) {
                // A missing superclass is rethrown unchecked as ResourceNotFoundException; the
                // profiler still stops in the finally block.
                throw new ResourceNotFoundException(e);
            }
        } finally {
            if (p != null) p.stop();
        }
    }

    private void emitNewInstanceMethod() {
        // Public static synthetic __jr_new__ (flags 4105) whose return type is the visited class;
        // its body is newInstance on that type followed by a return.
        MethodBuilder mw = new MethodBuilder(4105,
                                             new MethodDescriptor2("__jr_new__",
                                                                   "()" + JavaType.forInternalName(className)),
                                             null, null, cv);

        mw.visitCode();

        Label start = new Label();
        mw.visitLabel(start);
        mw.visitLineNumber(50001, start);

        mw.newInstance(JavaType.forInternalName(className));
        mw.returnValue();

        mw.visitMaxs(0, 0);
        mw.visitEnd();
    }

    private void emitStaticGetter(final Field field) {
        String owner = field.getDeclaringClass().getName().replace('.', '/');
        // Emits a public synthetic instance method (flags 4097) that reads the field from this
        // with GETFIELD. The owner is the declaring class, so a field declared in any ancestor is
        // resolved; the method name comes from MethodNameUtil.getterName.
        MethodBuilder mw = new MethodBuilder(4097,
                                             new MethodDescriptor2(MethodNameUtil.getterName(field.getName(),
                                                                                             JavaType.descriptor(field.getType()),
                                                                                             className),
                                                                   "()" + JavaType.descriptor(field.getType())),
                                             null, null, cv);

        mw.visitCode();

        Label start = new Label();
        mw.visitLabel(start);
        mw.visitLineNumber(50001, start);

        mw.loadThis();
        mw.visitFieldInsn(Opcodes.GETFIELD, owner, field.getName(), JavaType.descriptor(field.getType()));
        mw.returnValue();

        mw.visitMaxs(0, 0);
        mw.visitEnd();
    }

    private void emitStaticSetter(final Field field) {
        String owner = field.getDeclaringClass().getName().replace('.', '/');
        // Counterpart of the getter: it loads this and the single argument, stores the value with
        // PUTFIELD on the declaring class, and returns void.
        MethodBuilder mw = new MethodBuilder(4097,
                                             new MethodDescriptor2(MethodNameUtil.setterName(field.getName(),
                                                                                             JavaType.descriptor(field.getType()),
                                                                                             className),
                                                                   "(" + JavaType.descriptor(field.getType()) + ")V"),
                                             null, null, cv);
        mw.visitCode();

        Label start = new Label();
        mw.visitLabel(start);
        mw.visitLineNumber(50001, start);

        mw.loadThis();
        mw.loadArgs();
        mw.visitFieldInsn(Opcodes.PUTFIELD, owner, field.getName(), JavaType.descriptor(field.getType()));
        mw.returnValue();

        mw.visitMaxs(0, 0);
        mw.visitEnd();
    }

    /**
     * Extended-mode entry point. It checks the receiver class through GateEmitter, fetches the
     * accessor, rebuilds it when it is null, and forwards (method id, this, argument array) to the
     * accessor's three-argument __jr_selector__.
     */
    private void emitSelectorMethod() {
        MethodBuilder mw = new MethodBuilder(4097,
                                             new MethodDescriptor2(MethodNameUtil.selectorName(className),
                                                                   "(I[Ljava/lang/Object;)V"),
                                             null, null, cv);

        mw.visitCode();

        Label start = new Label();
        mw.visitLabel(start);
        mw.visitLineNumber(50001, start);

        GateEmitter.emitClassCheck((VisitorDelegate) mw, className);

        // This local shadows the className field with the accessor interface name; this.className
        // still means the visited class.
        String className = MethodNameUtil.accessorName(this.className);

        emitCheckCall(mw);

        Label label3 = new Label();
        emitReloadGuard(mw, label3);

        // dispatch call
        mw.visitLabel(label3);
        mw.loadArg(0);
        mw.loadThis();
        mw.loadArg(1);
        mw.visitMethodInsn(Opcodes.INVOKEINTERFACE, className, "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");

        // return result
        mw.returnValue();

        mw.visitMaxs(0, 0);
        mw.visitEnd();
    }

    private void emitSelectorForwarder() {
        // Public synthetic forwarder, named by superSelectorName, that passes the id and array
        // straight to the superclass __jr_selector__ through INVOKESPECIAL, so any override in the
        // visited class is bypassed.
        MethodBuilder mw = new MethodBuilder(4097,
                                             new MethodDescriptor2(MethodNameUtil.superSelectorName(className),
                                                                   "(I[Ljava/lang/Object;)Ljava/lang/Object;"),
                                             null, null, cv);

        mw.visitCode();

        Label start = new Label();
        mw.visitLabel(start);
        mw.visitLineNumber(50001, start);

        mw.loadThis();
        mw.loadArgs();
        mw.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");

        // return result
        mw.returnValue();

        mw.visitMaxs(0, 0);
        mw.visitEnd();
    }

    private void emitStaticSelector() {
        // Static dispatch by method id. The accessor's __jr_static_selector__ is tried first; a
        // RebelException falls back to the superclass static selector, and a NoSuchMethodError
        // from that call is passed through MethodLookup.resolveSelectorError and the result is
        // thrown.
        MethodBuilder mw = new MethodBuilder(4105,
                                             new MethodDescriptor2("__jr_static_selector__",
                                                                   "(I[Ljava/lang/Object;)Ljava/lang/Object;"),
                                             null, null, cv);
        mw.visitCode();

        Label start = new Label();
        mw.visitLabel(start);
        mw.visitLineNumber(50001, start);

        String className = MethodNameUtil.accessorName(this.className);

        emitCheckCall(mw);

        Label label3 = new Label();
        emitReloadGuard(mw, label3);

        // dispatch call
        mw.visitLabel(label3);
        // The stack is now accessor, id, argument array, which matches the interface call's
        // receiver and its two parameters.
        mw.loadArgs();

        // try proxy class
        Label tryBlockStart = new Label();
        Label tryBlockEnd = new Label();
        Label catchHandler = new Label();
        mw.visitTryCatchBlock(tryBlockStart, tryBlockEnd, catchHandler, JavaType.internalName(selectorHelperClass == null ? (selectorHelperClass = classForName("com.talnolio.javarebel.RebelException")): selectorHelperClass));
        mw.visitLabel(tryBlockStart);
        mw.visitMethodInsn(Opcodes.INVOKEINTERFACE, className, "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
        mw.visitLabel(tryBlockEnd);
        mw.returnValue();
        // The handler starts with only the exception on the stack; the exception is dropped and
        // both arguments are reloaded for the superclass call.
        mw.visitLabel(catchHandler);
        mw.pop();
        mw.loadArgs();

        // try super class
        Label tryBlockStart2 = new Label();
        Label catchHandler2 = new Label();
        // This handler range ends at its own handler label, so it covers the INVOKESTATIC and its
        // return.
        mw.visitTryCatchBlock(tryBlockStart2, catchHandler2, catchHandler2, JavaType.internalName(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")): noSuchMethodErrorClass));
        mw.visitLabel(tryBlockStart2);
        mw.visitMethodInsn(Opcodes.INVOKESTATIC, superName, "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
        mw.returnValue();

        mw.visitLabel(catchHandler2);
        // Builds the stack for resolveSelectorError: the caught error, the visited class's
        // internal name, and the method id.
        mw.visitLdc(this.className);
        mw.loadArg(0); // method id
        mw.invokeStatic(JavaType.forClass(resolveErrorHelperClass == null ? (resolveErrorHelperClass = classForName("com.talnolio.javarebel.MethodLookup")) : resolveErrorHelperClass), MethodDescriptor2.fromDeclaration("NoSuchMethodError resolveSelectorError(NoSuchMethodError, String, int)"));
        mw.throwException();

        mw.visitMaxs(0, 0);
        mw.visitEnd();
    }

    private void emitInstanceSelector() {
        // Instance counterpart of the static selector, with the flags 4097. It tries the accessor
        // first, falls back to the superclass __jr_selector__ through INVOKESPECIAL on a
        // RebelException, and applies resolveSelectorError on a NoSuchMethodError.
        MethodBuilder mw = new MethodBuilder(4097,
                                             new MethodDescriptor2("__jr_selector__",
                                                                   "(I[Ljava/lang/Object;)Ljava/lang/Object;"),
                                             null, null, cv);

        mw.visitCode();

        Label start = new Label();
        mw.visitLabel(start);
        mw.visitLineNumber(50001, start);

        String className = MethodNameUtil.accessorName(this.className);

        emitCheckCall(mw);

        Label label3 = new Label();
        emitReloadGuard(mw, label3);

        // dispatch call
        mw.visitLabel(label3);
        // The stack becomes accessor, id, this, array, which matches the accessor selector's (int,
        // Object, Object[]) parameters.
        mw.loadArg(0);
        mw.loadThis();
        mw.loadArg(1);

        // try accessor
        Label tryBlockStart = new Label();
        Label tryBlockEnd = new Label();
        Label catchHandler = new Label();
        mw.visitTryCatchBlock(tryBlockStart, tryBlockEnd, catchHandler, JavaType.internalName(selectorHelperClass == null ? (selectorHelperClass = classForName("com.talnolio.javarebel.RebelException")): selectorHelperClass));
        mw.visitLabel(tryBlockStart);
        mw.visitMethodInsn(Opcodes.INVOKEINTERFACE, className, "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
        mw.visitLabel(tryBlockEnd);
        mw.returnValue();
        mw.visitLabel(catchHandler);
        mw.pop();

        // After the exception is popped, this and both arguments are pushed for the superclass
        // call.
        mw.loadThis();
        mw.loadArgs();

        // try super class
        Label tryBlockStart2 = new Label();
        Label catchHandler2 = new Label();
        mw.visitTryCatchBlock(tryBlockStart2, catchHandler2, catchHandler2, JavaType.internalName(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")): noSuchMethodErrorClass));
        mw.visitLabel(tryBlockStart2);
        mw.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
        mw.returnValue();

        mw.visitLabel(catchHandler2);
        mw.visitLdc(this.className);
        mw.loadArg(0); // method id
        mw.invokeStatic(JavaType.forClass(resolveErrorHelperClass == null ? (resolveErrorHelperClass = classForName("com.talnolio.javarebel.MethodLookup")) : resolveErrorHelperClass), MethodDescriptor2.fromDeclaration("NoSuchMethodError resolveSelectorError(NoSuchMethodError, String, int)"));
        mw.throwException();

        mw.visitMaxs(0, 0);
        mw.visitEnd();
    }

    /**
     * Expects the accessor on the stack, and on both paths leaves exactly one accessor reference
     * there. For a null accessor, the null copy is popped, __jr_update__ builds a new accessor,
     * and the field is read again. Callers bind start right after this call, so both paths meet at
     * the dispatch code.
     */
    private void emitReloadGuard(MethodBuilder mw, Label start) {
        // keep the accessor if present, otherwise refresh it
        mw.dup();
        mw.visitJump(Opcodes.IFNONNULL, start);
        mw.pop();
        mw.visitMethodInsn(Opcodes.INVOKESTATIC, className, "__jr_update__", "()V");
        // refetch __JR_ACCESSOR__ reference
        mw.visitFieldInsn(Opcodes.GETSTATIC, className, "__JR_ACCESSOR__", "L" + MethodNameUtil.accessorName(className) + ";");
    }

    /**
     * Pushes the accessor returned by __jr_check__, which first runs a reload check when the
     * global counter has moved.
     */
    private void emitCheckCall(VisitorDelegate mw2) {
        String className = MethodNameUtil.accessorName(this.className);
        mw2.visitMethodInsn(Opcodes.INVOKESTATIC, this.className, "__jr_check__", "()L" + className + ";");
    }

    /**
     * Emits protected static synthetic __jr_check__ (flags 4108). When Clock.counter equals
     * _JR_CHECK_COUNTER_, the method jumps straight to returning __JR_ACCESSOR__. Otherwise it
     * first stores the new counter, so the check runs once per counter change, and then calls
     * checkReload unless the class manager is null. Example: with counter 7 and stored 6, the
     * method stores 7, calls checkReload and returns the accessor; the next call sees 7 equal to 7
     * and skips the check.
     */
    private void emitCheckMethod() {
        String accessorClassName = MethodNameUtil.accessorName(className);
        VisitorDelegate mw = cv.visitMethod(4108, "__jr_check__", "()L" + accessorClassName + ";", null, null);
        mw.visitCode();

        Label exit = new Label();
        mw.visitFieldInsn(Opcodes.GETSTATIC, JavaType.internalName(counterClass == null ? (counterClass = classForName("com.talnolio.javarebel.Clock")): counterClass), "counter", "I");
        mw.visitFieldInsn(Opcodes.GETSTATIC, className, "_JR_CHECK_COUNTER_", "I");
        mw.visitJump(Opcodes.IF_ICMPEQ, exit);

        Label start = new Label();
        mw.visitLabel(start);
        mw.visitLineNumber(50001, start);

        // update watched counter value
        mw.visitFieldInsn(Opcodes.GETSTATIC, JavaType.internalName(counterClass == null ? (counterClass = classForName("com.talnolio.javarebel.Clock")): counterClass), "counter", "I");
        mw.visitFieldInsn(Opcodes.PUTSTATIC, className, "_JR_CHECK_COUNTER_", "I");

        // check classmanager state
        mw.visitFieldInsn(Opcodes.GETSTATIC, className, "__JR_CLASS_MANAGER__", JavaType.descriptor(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ClassWatcher")): classManagerClass));
        // A null class manager skips checkReload but still returns the accessor.
        mw.visitJump(Opcodes.IFNULL, exit);

        Label hookLabel = new Label();
        mw.visitLabel(hookLabel);
        mw.visitLineNumber(50002, hookLabel);

        mw.visitFieldInsn(Opcodes.GETSTATIC, className, "__JR_CLASS_MANAGER__", JavaType.descriptor(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ClassWatcher")): classManagerClass));
        mw.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaType.internalName(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ClassWatcher")): classManagerClass), "checkReload", "()V");

        mw.visitLabel(exit);

        mw.visitFieldInsn(Opcodes.GETSTATIC, className, "__JR_ACCESSOR__", "L" + accessorClassName + ";");
        mw.visitInsn(Opcodes.ARETURN);

        mw.visitMaxs(0, 0);
        mw.visitEnd();
    }

    private void emitUpdateMethod() {
        // Protected static synthetic __jr_update__. It asks the accessor factory for a new
        // accessor of __JR_CLASS__ with false as the flag, whereas the static initializer passes
        // true, and stores the result in __JR_ACCESSOR__.
        VisitorDelegate mw = cv.visitMethod(4108, "__jr_update__", "()V", null, null);
        mw.visitCode();

        Label start = new Label();
        mw.visitLabel(start);
        mw.visitLineNumber(50001, start);

        String accessorClassName = MethodNameUtil.accessorName(className);

        GateEmitter.emitGetAccessorFactory(mw, this.classLoaderProvider);
        mw.visitFieldInsn(Opcodes.GETSTATIC, className, "__JR_CLASS__", JavaType.descriptor(classClass == null ? (classClass = classForName("java.lang.Class")): classClass));
        mw.visitInsn(Opcodes.ICONST_0);
        mw.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaType.internalName(accessorFactoryClass == null ? (accessorFactoryClass = classForName("com.talnolio.javarebel.RebelRuntime")): accessorFactoryClass), "newAccessor", "(Ljava/lang/Class;Z)Ljava/lang/Object;");
        mw.visitTypeInsn(Opcodes.CHECKCAST, accessorClassName);
        mw.visitFieldInsn(Opcodes.PUTSTATIC, className, "__JR_ACCESSOR__", "L"+accessorClassName+";");

        mw.visitInsn(Opcodes.RETURN);
        mw.visitMaxs(0, 0);
        mw.visitEnd();
    }

    public void visitEnd() {
        MethodProfiler p = MethodProfiler.start("ProxyClassVisitor");
        try {
            if (!clinitEmitted) {
                emitStaticInitializer();
            }

            // Interfaces get no proxies. For a class, each inherited method still left in
            // unvisitedMethods was never declared here and gets a static proxy.
            if ((accessFlags & 0x200) == 0) {
                for (Iterator it = unvisitedMethods.iterator(); it.hasNext();) {
                    MethodDescriptor item = (MethodDescriptor) it.next();
                    // emit proxies for inherited methods not declared by this class
                    emitStaticProxy(item.getAccess(), item.getName(), item.getDescriptor(), null, item.getExceptions());
                }
            }

            // The entry is registered before the writer's visitEnd completes the class.
            classLoaderProvider.putEntry(className, classMetadata);

            super.visitEnd();
        } finally {
            if (p != null) p.stop();
        }
    }

    private void emitStaticInitializer() {
        // Public static <clinit> (flags 9) whose body is only the bookkeeping initialization and a
        // return.
        MethodBuilder mw = new MethodBuilder(9, new MethodDescriptor2("<clinit>", "()V"), null, null, cv);
        mw.visitCode();

        emitStaticFieldInit(mw);

        // return call
        mw.returnValue();

        // compute max
        mw.visitMaxs(0, 0);
        mw.visitEnd();
    }

    /**
     * Sorts each declared method into one of five cases, checked in order: abstract interface
     * methods, native methods, constructors, <clinit>, and everything else, which
     * wrapOriginalMethod rewrites. Every case except <clinit> records the original in
     * classMetadata.
     */
    public VisitorDelegate visitMethod(final int access,
                                       final String name,
                                       final String desc,
                                       String signature,
                                       final String[] exceptions) {
        MethodProfiler p = MethodProfiler.start("ProxyClassVisitor");
        try {
            MethodDescriptor entry = new MethodDescriptor(access, name, desc, exceptions);
            // The override replaces only the recorded descriptor; the writer still receives the
            // access, name and descriptor from the class file.
            if (methodOverrides != null
                && methodOverrides.containsKey(name + desc)) {
                entry = (MethodDescriptor) methodOverrides.get(name + desc);
            }

            // abstract methods of interfaces
            if ((accessFlags & 0x200) != 0 && (access & 0x400) != 0) {
                unvisitedMethods.remove(entry);

                // add method descriptors for uniform access
                classMetadata.addMethod(entry);
                classMetadata.addOriginalMethod(entry);

                return super.visitMethod(access, name, desc, signature, exceptions);
            } else if ((access & 0x100) != 0) {
                unvisitedMethods.remove(entry);

                // add method descriptors for uniform access
                classMetadata.addMethod(entry);
                classMetadata.addOriginalMethod(entry);

                return super.visitMethod(GateEmitter.relaxAccess(access), name, desc, signature, exceptions);
            } else if (name.equals("<init>")) {
                int filteredAccess = GateEmitter.relaxAccess(access);
                final MethodDescriptor sub1 = new MethodDescriptor(filteredAccess, name, desc, exceptions);
                // sub1 is recorded without the synthetic flag 0x1000 that the emitted constructor
                // receives here.
                filteredAccess |= 0x1000;

                classMetadata.addOriginalConstructor(entry);
                classMetadata.addConstructor(sub1);

                // Extended mode wraps the body with entry and exit advice that share one label;
                // otherwise a single ConstructorAdvice wraps it.
                if (LogNames.isExtendedMode()) {
                    return wrapConstructorBody(filteredAccess, name, desc, signature, exceptions);
                } else {
                    return new AdviceVisitor(super.visitMethod(filteredAccess, name, desc, signature, exceptions),
                                             true,
                                             new ConstructorAdvice(this, filteredAccess, desc), null, true);
                }
            } else if (name.equals("<clinit>")) {
                // An existing class initializer keeps its access and gets ClinitAdvice.
                return new AdviceVisitor(super.visitMethod(access, name, desc, signature, exceptions),
                                         true,
                                         new ClinitAdvice(this), null);
            } else {
                // The method is declared here, so no inherited proxy is needed. Only the original
                // goes into classMetadata at this point; wrapOriginalMethod adds the rewritten
                // descriptor.
                unvisitedMethods.remove(entry);

                // add method descriptors for uniform access
                classMetadata.addOriginalMethod(entry);

                return wrapOriginalMethod(access, name, desc, signature, exceptions);
            }
        } finally {
            if (p != null) p.stop();
        }
    }

    /**
     * Emits a new AddedFieldBucket into __JR_STATIC_FIELDS__. For a class that is not an interface
     * it also emits the current counter, the class manager, __JR_CLASS__ and a first accessor.
     */
    protected void emitStaticFieldInit(final VisitorDelegate mw) {
        // static fields bucket
        mw.visitTypeInsn(Opcodes.NEW, JavaType.internalName(runtimeBaseClass == null ? (runtimeBaseClass = classForName("com.talnolio.javarebel.AddedFieldBucket")): runtimeBaseClass));
        mw.visitInsn(Opcodes.DUP);
        mw.visitMethodInsn(Opcodes.INVOKESPECIAL, JavaType.internalName(runtimeBaseClass == null ? (runtimeBaseClass = classForName("com.talnolio.javarebel.AddedFieldBucket")): runtimeBaseClass), "<init>", "()V");

        mw.visitFieldInsn(Opcodes.PUTSTATIC, className, "__JR_STATIC_FIELDS__", STATIC_FIELDS_DESCRIPTOR);

        // Interfaces have none of the other bookkeeping fields, so they stop after the bucket.
        if ((accessFlags & 0x200) != 0) return;

        // initialize bookkeeping fields
        String accessorClassName = MethodNameUtil.accessorName(className);

        // Seeding the check counter with the current counter means __jr_check__ skips checkReload
        // until the counter next changes.
        mw.visitFieldInsn(Opcodes.GETSTATIC, JavaType.internalName(counterClass == null ? (counterClass = classForName("com.talnolio.javarebel.Clock")): counterClass), "counter", "I");
        mw.visitFieldInsn(Opcodes.PUTSTATIC, className, "_JR_CHECK_COUNTER_", "I");

        // get the accessor factory
        Label l = new Label();
        mw.visitLabel(l);
        mw.visitLineNumber(50001, l);

        GateEmitter.emitGetAccessorFactory(mw, this.classLoaderProvider);

        // get class manager reference
        mw.visitInsn(Opcodes.DUP);
        Label l2 = new Label();
        mw.visitLabel(l2);
        mw.visitLineNumber(50002, l2);

        mw.visitLdc(className.replace('/', '.'));
        mw.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaType.internalName(accessorFactoryClass == null ? (accessorFactoryClass = classForName("com.talnolio.javarebel.RebelRuntime")): accessorFactoryClass), "getClassManager", "(Ljava/lang/String;)" + JavaType.descriptor(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ClassWatcher")): classManagerClass));
        mw.visitFieldInsn(Opcodes.PUTSTATIC, className, "__JR_CLASS_MANAGER__", JavaType.descriptor(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ClassWatcher")): classManagerClass));

        // load the original class for accessor factory consumption
        Label l3 = new Label();
        mw.visitLabel(l3);
        mw.visitLineNumber(50003, l3);

        GateEmitter.emitLoadClass(mw, className.replace('/', '.'));
        // Stack: factory, class, class. The store takes one class, ICONST_1 pushes the flag, and
        // newAccessor(class, true) takes the rest, leaving the accessor for the cast.
        mw.visitInsn(Opcodes.DUP);
        mw.visitFieldInsn(Opcodes.PUTSTATIC, className, "__JR_CLASS__", JavaType.descriptor(classClass == null ? (classClass = classForName("java.lang.Class")): classClass));
        mw.visitInsn(Opcodes.ICONST_1);
        mw.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaType.internalName(accessorFactoryClass == null ? (accessorFactoryClass = classForName("com.talnolio.javarebel.RebelRuntime")): accessorFactoryClass), "newAccessor", "(Ljava/lang/Class;Z)Ljava/lang/Object;");
        mw.visitTypeInsn(Opcodes.CHECKCAST, accessorClassName);
        mw.visitFieldInsn(Opcodes.PUTSTATIC, className, "__JR_ACCESSOR__", "L"+MethodNameUtil.accessorName(className)+";");
    }

    private VisitorDelegate wrapOriginalMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The method is written with the access from GateEmitter.proxyAccess(access, false), and
        // that rewritten descriptor is recorded. The body is wrapped with entry advice, which gets
        // the original flags, and exit advice, which gets the rewritten ones; both share the
        // bookkeep label, and the enabled flag comes from LogNames.isAdviceEnabled().
        int filteredAccess = GateEmitter.proxyAccess(access, false);
        Label bookkeep = new Label();
        final MethodDescriptor item = new MethodDescriptor(filteredAccess, name, desc, exceptions);

        // register the rewritten method
        classMetadata.addMethod(item);

        return new AdviceVisitor(
                super.visitMethod(filteredAccess, name, desc, signature, exceptions),
                LogNames.isAdviceEnabled(),
                new EntryAdvice(this, access, bookkeep), new ExitAdvice(this, filteredAccess, name, desc, bookkeep, signature, exceptions));
    }

    private void emitStaticProxy(int access, String name, String desc, String signature, String[] exceptions) {
        // Builds a proxy for an inherited method not declared here, using proxyAccess with true.
        // __jr_check__ pushes the accessor and emitDispatch emits the rest with the null check
        // turned on.
        int filteredAccess = GateEmitter.proxyAccess(access, true);
        final MethodDescriptor item = new MethodDescriptor(filteredAccess, name, desc, exceptions);
        classMetadata.addMethod(item);
        MethodBuilder mw = new MethodBuilder(filteredAccess, new MethodDescriptor2(name, desc), signature, null, cv);
        mw.visitCode();

        Label start = new Label();
        mw.visitLabel(start);
        mw.visitLineNumber(50001, start);

        // get accessor reference
        emitCheckCall(mw);

        emitDispatch(mw, filteredAccess, name, desc, signature, exceptions, true);

        // compute max
        mw.visitMaxs(0, 0);
        mw.visitEnd();
    }

    /**
     * Expects the accessor on the stack. If performStateCheck is set and the accessor is null, or
     * if its availability method for the target returns false, control reaches returnLabel with
     * the accessor still on the stack. Otherwise the accessor interface method is called and its
     * result is returned.
     */
    final void emitDispatch(MethodBuilder mw, int filteredAccess, String name, String desc, String signature, String[] exceptions, boolean performStateCheck) {
        // emit dynamic proxy calls
        String accessorClassName = MethodNameUtil.accessorName(className);
        String protoName = name;
        String protoDesc = desc;
        // 8 is the static flag. Instance methods keep their name but get the receiver added to the
        // descriptor; static methods keep the descriptor under MethodNameUtil.staticName.
        if ((filteredAccess & 8) == 0) {
            protoDesc = ProxyNames.withReceiver(className, desc);
        } else { // rename static methods
            protoName = MethodNameUtil.staticName(name);
        }

        Label returnLabel = new Label();
        if (performStateCheck) {
            // DUP keeps one accessor copy and IFNULL consumes the other, so returnLabel sees
            // exactly one reference on every path.
            mw.visitInsn(Opcodes.DUP);
            mw.visitJump(Opcodes.IFNULL, returnLabel);
        }

        mw.dup();
        mw.visitMethodInsn(Opcodes.INVOKEINTERFACE, accessorClassName, MethodNameUtil.availabilityName(protoName, protoDesc), "()Z");
        mw.visitJump(Opcodes.IFEQ, returnLabel);

        // load this if applicable, load args
        if ((filteredAccess & 8) == 0) { // instance method
            mw.loadThis();
        }
        mw.loadArgs();

        // The accessor left by the dup is the interface receiver, below this (for instance
        // methods) and the arguments.
        mw.visitMethodInsn(Opcodes.INVOKEINTERFACE, accessorClassName, protoName, protoDesc);
        mw.returnValue();
        mw.visitLabel(returnLabel);

        // fall back to the super class
        if ((filteredAccess & 8) == 0) {
            // Drops the null or unavailable accessor. The fallback order is: a visible super
            // method matched by name and descriptor; then the superclass selector, with the
            // SymbolPool index of the method and a boxed argument array, its result cast back by
            // emitCastReturn; otherwise a NoSuchMethodError.
            mw.pop();

            // call the super method directly if it is visible
            if (inheritedMethods.contains(new MethodDescriptor(name, desc))) {
                // push "this"
                mw.loadThis();

                mw.loadArgs();
                mw.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, name, desc);
                mw.returnValue();
            } else if (supportsSelectors) { // inherits selector support
                // push "this"
                mw.loadThis();
                mw.pushInt(SymbolPool.indexOf(name, desc));
                mw.loadArgArray();
                mw.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
                GateEmitter.emitCastReturn(mw, this.classLoaderProvider, desc);
                mw.returnValue();
            } else {
                // raise a NoSuchMethodError
                mw.newInstance(JavaType.forClass(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")): noSuchMethodErrorClass));
                mw.dup();
                // The message is the internal class name, the method name and the descriptor, for
                // example com/a/B.run()V.
                mw.visitLdc(className + '.' + name + desc);
                mw.invokeConstructor(JavaType.forClass(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")): noSuchMethodErrorClass), MethodDescriptor2.fromDeclaration("void <init>(String)"));
                mw.throwException();
            }
        } else {
            // The static fallback follows the same order, using INVOKESTATIC and
            // __jr_static_selector__ and no receiver.
            mw.pop();

            // call the super method directly if it is visible
            if (inheritedMethods.contains(new MethodDescriptor(name, desc))) {
                mw.loadArgs();
                mw.visitMethodInsn(Opcodes.INVOKESTATIC, superName, name, desc);
                mw.returnValue();
            } else if (supportsSelectors) { // inherits selector support
                mw.pushInt(SymbolPool.indexOf(name, desc));
                mw.loadArgArray();
                mw.visitMethodInsn(Opcodes.INVOKESTATIC, superName, "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
                GateEmitter.emitCastReturn(mw, this.classLoaderProvider, desc);
                mw.returnValue();
            } else {
                // raise a NoSuchMethodError
                mw.newInstance(JavaType.forClass(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")): noSuchMethodErrorClass));
                mw.dup();
                mw.visitLdc(className + '.' + name + desc);
                mw.invokeConstructor(JavaType.forClass(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")): noSuchMethodErrorClass), MethodDescriptor2.fromDeclaration("void <init>(String)"));
                mw.throwException();
            }
        }
    }

    /**
     * Records the original field, then emits it public. final is removed as well, except on
     * interface fields and on serialVersionUID, which Java serialization honours only when it is
     * static final. The relaxed descriptor is also recorded, and an override from fieldOverrides
     * affects only the recorded original.
     */
    public FieldSink visitField(final int access,
                                final String name,
                                final String desc,
                                String signature,
                                final Object value) {
        MethodProfiler p = MethodProfiler.start("ProxyClassVisitor");
        try {
            FieldDescriptor entry = new FieldDescriptor(access, name, desc);
            if (fieldOverrides != null
                && fieldOverrides.containsKey(name + desc)) {
                entry = (FieldDescriptor) fieldOverrides.get(name + desc);
            }

            classMetadata.addOriginalField(entry);

            int newAccess = GateEmitter.publicAccess(access);
            if ((accessFlags & 0x200) == 0 && !name.equals("serialVersionUID")) {
                newAccess = GateEmitter.removeFinal(newAccess);
            }

            classMetadata.addField(new FieldDescriptor(newAccess, name, desc));

            return super.visitField(newAccess, name, desc, signature, value);
        } finally {
            if (p != null) p.stop();
        }
    }

    /**
     * Extended-mode constructor wrapper: ConstructorEntryAdvice and ConstructorExitAdvice share
     * the bookkeep label, and the enabled flag comes from LogNames.isAdviceEnabled().
     */
    private VisitorDelegate wrapConstructorBody(int access, String name, String desc, String signature, String[] exceptions) {
        Label bookkeep = new Label();

        return new AdviceVisitor(
                super.visitMethod(access, name, desc, signature, exceptions),
                LogNames.isAdviceEnabled(),
                new ConstructorEntryAdvice(this, bookkeep), new ConstructorExitAdvice(this, access, name, desc, bookkeep));
    }

    private void emitSuperConstructor(String superName, MethodDescriptor desc) {
        // Adds a protected synthetic constructor (flags 4100) whose descriptor is the superclass
        // constructor's descriptor plus a marker argument from ProxyNames.withExtraArgument. Only
        // the first argTypes.length arguments, the count the superclass constructor takes, are
        // forwarded to it.
        String superConstructorDescriptor = desc.getDescriptor();

        JavaType[] argTypes = JavaType.argumentTypes(superConstructorDescriptor);

        // constructor with an extra marker argument that only forwards to the super constructor
        String proxyDescriptor = ProxyNames.withExtraArgument(JavaType.forClass(interfaceCheckClass == null ? (interfaceCheckClass = classForName("com.talnolio.javarebel.db")) : interfaceCheckClass), superConstructorDescriptor);
        MethodBuilder mw = new MethodBuilder(4100, new MethodDescriptor2("<init>", proxyDescriptor), null, null, cv);
        mw.visitCode();

        Label mainBody = new Label();
        mw.visitLabel(mainBody);
        mw.visitLineNumber(50001, mainBody);

        // push "this"
        mw.loadThis();

        // produce arguments
        mw.loadArgRange(0, argTypes.length);

        // invocation
        mw.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", superConstructorDescriptor);

        // return call
        mw.returnValue();

        mw.endMethod();
    }

    private void emitDelegateMethod(String superName, MethodDescriptor item) {
        // Protected synthetic method (flags 4100), named by superDelegateName, with the super
        // method's descriptor. It loads this and all arguments and calls the superclass
        // implementation through INVOKESPECIAL, so any override in the visited class is skipped.
        MethodBuilder mw = new MethodBuilder(4100,
                                             new MethodDescriptor2(MethodNameUtil.superDelegateName(item.getName(),
                                                                                                    item.getDescriptor(),
                                                                                                    className),
                                                                   item.getDescriptor()),
                                             null, null, cv);
        mw.visitCode();

        Label start = new Label();
        mw.visitLabel(start);
        mw.visitLineNumber(50001, start);

        // push "this"
        mw.loadThis();

        // produce arguments if any
        mw.loadArgs();

        // invoke super method using INVOKESPECIAL instruction
        mw.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, item.getName(), item.getDescriptor());
        mw.returnValue();

        mw.endMethod();
    }

    /**
     * Resolves the name through Class.forName, which uses this class's defining loader, and turns
     * a missing class into NoClassDefFoundError so the lazy field initializers need no checked
     * exception handling.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException exc) {
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }
}
