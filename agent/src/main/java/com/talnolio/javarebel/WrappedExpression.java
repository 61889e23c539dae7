package com.talnolio.javarebel;

/**
 * Writes the accessor type of the named class ("a/B$$A$"): an interface with the members that the
 * instrumented class calls on its accessor. For each method and constructor the instrumented class
 * dispatches (as its ClassEntry lists them), __jr_has__name__desc()Z tells whether the newest
 * version has it, and the method itself takes the receiver as first parameter (instance; a
 * constructor is __jr_init__) or is renamed __jr_static__name (static). The two selectors end
 * the interface. The class's own members are not copied.
 */
class WrappedExpression extends MemberDroppingAdapter {

  private static final int ABSTRACT = Constants.ACC_PUBLIC | Constants.ACC_ABSTRACT | 0x1000;

  private final String name;
  private final RebelRuntime runtime;

  WrappedExpression(ClassSink sink, String name, RebelRuntime runtime) {
    super(sink);
    this.name = name;
    this.runtime = runtime;
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // public abstract interface, synthetic
    super.visit(version, ABSTRACT | 0x200, MethodNameUtil.accessorName(this.name), null, "java/lang/Object", null);
  }

  public VisitorDelegate visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    return null;
  }

  public void visitEnd() {
    MethodDescriptor[] methods = dispatched(runtime.getEntry(name));
    for (int i = 0; i < methods.length; i++) {
      MethodDescriptor m = methods[i];
      String protoName = accessorMethodName(m);
      String protoDesc = accessorMethodDesc(name, m);
      emitAbstract(MethodNameUtil.availabilityName(protoName, protoDesc), "()Z", null);
      emitAbstract(protoName, protoDesc, m.getExceptions());
    }
    emitAbstract("__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", null);
    emitAbstract("__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", null);
    super.visitEnd();
  }

  private void emitAbstract(String name, String desc, String[] exceptions) {
    VisitorDelegate mv = cv.visitMethod(ABSTRACT, name, desc, null, exceptions);
    if (mv != null) mv.visitEnd();
  }

  /**
   * The methods and constructors that the instrumented class dispatches to its newest version.
   */
  static MethodDescriptor[] dispatched(ClassEntry entry) {
    if (entry == null) return new MethodDescriptor[0];
    MethodDescriptor[] methods = entry.getMethods();
    MethodDescriptor[] constructors = entry.getConstructors();
    MethodDescriptor[] all = new MethodDescriptor[methods.length + constructors.length];
    System.arraycopy(methods, 0, all, 0, methods.length);
    System.arraycopy(constructors, 0, all, methods.length, constructors.length);
    return all;
  }

  /**
   * The accessor method that stands for a method of the class (as ProxyClassVisitor.emitDispatch
   * calls it), or for a constructor (__jr_init__, as ConstructorAdvice calls it).
   */
  static String accessorMethodName(MethodDescriptor m) {
    if (m.getName().equals("<init>")) return "__jr_init__";
    return (m.getAccess() & Constants.ACC_STATIC) != 0 ? MethodNameUtil.staticName(m.getName()) : m.getName();
  }

  static String accessorMethodDesc(String className, MethodDescriptor m) {
    return (m.getAccess() & Constants.ACC_STATIC) != 0 ? m.getDescriptor() : ProxyNames.withReceiver(className, m.getDescriptor());
  }
}
