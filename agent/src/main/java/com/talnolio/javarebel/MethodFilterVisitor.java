package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Wraps public methods, methods with one of the given names and, when enabled, all non-private
 * methods. Abstract and native methods are never wrapped.
 */
public class MethodFilterVisitor extends ClassAdapter implements MethodVisitorHook {
  /**
   * Set of method names that are wrapped regardless of their access flags.
   */
  private final boolean includeNonPrivate;
  private final Set names;

  /**
   * Wraps public methods only: non-private inclusion is off and no names are given.
   */
  public MethodFilterVisitor(ClassSink classSink) {
    this(classSink, false, null);
  }

  public MethodFilterVisitor(ClassSink classSink, boolean includeNonPrivate, String[] methodNames) {
    super(classSink);
    this.includeNonPrivate = includeNonPrivate;
    // A null name array gives an empty set, so only the access rules apply.
    this.names =
        new HashSet(Arrays.asList(methodNames == null ? new String[] {} : methodNames));
  }

  public VisitorDelegate visitMethod(int access, String name, String desc, String signature,
      String[] exceptions) {
    // Delegated for every method first, so the sink always receives the method, wrapped or not.
    VisitorDelegate wrapped = super.visitMethod(access, name, desc, signature, exceptions);
    // 0x100 = native, 0x400 = abstract
    if ((access & 0x100) != 0 || (access & 0x400) != 0) {
      return wrapped;
    }
    // 0x1 = public, 0x2 = private
    if ((access & 0x1) != 0 || (includeNonPrivate && (access & 0x2) == 0)
        || names.contains(name)) {
      return new MethodEntryExitAdapter(wrapped, access, name, desc);
    } else {
      return wrapped;
    }
  }
}
