package org.zeroturnaround.javarebel.integration.util;

import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.Descriptor;
import org.zeroturnaround.bundled.javassist.bytecode.ExceptionsAttribute;
import org.zeroturnaround.bundled.javassist.bytecode.MethodInfo;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * Helpers for bytecode processors working with the bundled Javassist. Lookups never throw: a
 * missing class, method or field gives <code>null</code> or <code>false</code>. Parameter types
 * are compared by name, so no parameter class has to be loadable by the class pool.
 */
public class JavassistUtil {

  private static final String STOP_WATCH_PREFIX = "__jrStopWatch$";

  /**
   * Replaces every call to methods named <code>methodName</code> with the given source. The
   * source may use the usual <code>$_</code>, <code>$0</code>, <code>$$</code> and
   * <code>$proceed</code> forms of {@link MethodCall#replace(String)}.
   */
  public static class MethodCallReplaceEditor extends ExprEditor {
    private final String methodName;
    private final String replacement;

    public MethodCallReplaceEditor(String methodName, String replacement) {
      this.methodName = methodName;
      this.replacement = replacement;
    }

    public void edit(MethodCall m) throws CannotCompileException {
      if (methodName.equals(m.getMethodName())) {
        m.replace(replacement);
      }
    }
  }

  /**
   * Whether the pool can find a class with this name.
   */
  public static boolean hasClass(ClassPool cp, String className) {
    if (cp == null || className == null)
      return false;
    return cp.getOrNull(className) != null;
  }

  /**
   * Whether the class itself declares a method with this name, with any parameters.
   */
  public static boolean hasDeclaredMethod(CtClass ctClass, String methodName) {
    return getDeclaredMethod(ctClass, methodName) != null;
  }

  /**
   * Whether the named class exists and declares a method with this name.
   */
  public static boolean hasDeclaredMethod(ClassPool cp, String className, String methodName) {
    return hasDeclaredMethod(getOrNull(cp, className), methodName);
  }

  /**
   * Whether the named class exists and declares a method with exactly these parameter types.
   */
  public static boolean hasDeclaredMethod(ClassPool cp, String className, String methodName, String[] paramTypes) {
    return getDeclaredMethod(getOrNull(cp, className), methodName, paramTypes) != null;
  }

  /**
   * Whether the class declares a method with exactly these parameter types.
   */
  public static boolean hasDeclaredMethod(ClassPool cp, CtClass ctClass, String methodName, String[] paramTypes) {
    return getDeclaredMethod(ctClass, methodName, paramTypes) != null;
  }

  /**
   * Whether the class declares or inherits a method with this name and JVM descriptor, e.g.
   * <code>(Ljava/lang/String;)V</code>.
   */
  public static boolean hasMethod(CtClass ctClass, String methodName, String descriptor) {
    if (ctClass == null || methodName == null || descriptor == null)
      return false;
    try {
      return ctClass.getMethod(methodName, descriptor) != null;
    }
    catch (NotFoundException e) {
      return false;
    }
  }

  /**
   * Whether a method with this name is declared by the class, or is a non-private method of one
   * of its superclasses, so that source compiled into the class can call it.
   */
  public static boolean isMethodVisible(CtClass ctClass, String methodName) {
    if (ctClass == null || methodName == null)
      return false;
    if (getDeclaredMethod(ctClass, methodName) != null)
      return true;
    CtClass c = superclassOrNull(ctClass);
    Set seen = new HashSet();
    while (c != null && seen.add(c.getName())) {
      CtMethod[] methods = c.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++) {
        if (methodName.equals(methods[i].getName()) && !Modifier.isPrivate(methods[i].getModifiers()))
          return true;
      }
      c = superclassOrNull(c);
    }
    return false;
  }

  /**
   * The first method declared by the class under this name, or <code>null</code>.
   */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String methodName) {
    if (ctClass == null || methodName == null)
      return null;
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methodName.equals(methods[i].getName()))
        return methods[i];
    }
    return null;
  }

  /**
   * The method declared by the class with this name and exactly these parameter types, or
   * <code>null</code>.
   */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String methodName, Class[] paramTypes) {
    return getDeclaredMethod(ctClass, methodName, toNames(paramTypes));
  }

  /**
   * The method declared by the class with this name and exactly these parameter types, or
   * <code>null</code>. Type names may be Java names (<code>java.lang.Object[]</code>) or binary
   * names as given by {@link Class#getName()} (<code>[Ljava.lang.Object;</code>).
   */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String methodName, String[] paramTypes) {
    if (ctClass == null || methodName == null)
      return null;
    if (paramTypes == null)
      return getDeclaredMethod(ctClass, methodName);
    String params = toParamDescriptor(paramTypes);
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methodName.equals(methods[i].getName()) && params.equals(paramDescriptorOf(methods[i])))
        return methods[i];
    }
    return null;
  }

  /**
   * Whether the named class exists and declares a constructor with exactly these parameter
   * types.
   */
  public static boolean hasDeclaredConstructor(ClassPool cp, String className, String[] paramTypes) {
    CtClass ctClass = getOrNull(cp, className);
    if (ctClass == null)
      return false;
    String params = toParamDescriptor(paramTypes == null ? new String[0] : paramTypes);
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      if (params.equals(paramDescriptorOf(constructors[i])))
        return true;
    }
    return false;
  }

  /**
   * Whether the class itself declares a field with this name.
   */
  public static boolean hasDeclaredField(CtClass ctClass, String fieldName) {
    return getDeclaredField(ctClass, fieldName) != null;
  }

  /**
   * The field declared by the class under this name, or <code>null</code>.
   */
  public static CtField getDeclaredField(CtClass ctClass, String fieldName) {
    if (ctClass == null || fieldName == null)
      return null;
    CtField[] fields = ctClass.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      if (fieldName.equals(fields[i].getName()))
        return fields[i];
    }
    return null;
  }

  /**
   * Makes the declared field public, dropping private and protected.
   */
  public static void makeFieldPublic(CtClass ctClass, String fieldName) throws NotFoundException {
    CtField field = ctClass.getDeclaredField(fieldName);
    field.setModifiers(Modifier.setPublic(field.getModifiers()));
  }

  /**
   * Drops the final modifier of the declared field, so generated code may assign it.
   */
  public static void removeFinalModifer(CtClass ctClass, String fieldName) throws NotFoundException {
    CtField field = ctClass.getDeclaredField(fieldName);
    field.setModifiers(field.getModifiers() & ~Modifier.FINAL);
  }

  /**
   * The Java name of the return type in a method descriptor, e.g.
   * <code>(I)Ljava/util/List;</code> gives <code>java.util.List</code>.
   */
  public static String getReturnTypeFromSignature(String signature) {
    if (signature == null)
      return null;
    int i = signature.lastIndexOf(')');
    return Descriptor.toClassName(signature.substring(i + 1));
  }

  /**
   * Imports into the pool the packages of the parameter, return and declared exception types of
   * the method, so that source compiled later can use those types by their simple names.
   */
  public static void importSignatureUsedPackage(ClassPool cp, CtBehavior method) {
    if (cp == null || method == null)
      return;
    Set packages = new HashSet();
    String desc = method.getSignature();
    int i = 0;
    while (i < desc.length()) {
      char c = desc.charAt(i);
      if (c == 'L') {
        int end = desc.indexOf(';', i);
        addPackage(packages, desc.substring(i + 1, end).replace('/', '.'));
        i = end + 1;
      }
      else {
        i++;
      }
    }
    MethodInfo info = method.getMethodInfo2();
    ExceptionsAttribute ea = info.getExceptionsAttribute();
    if (ea != null) {
      String[] exceptions = ea.getExceptions();
      for (int j = 0; exceptions != null && j < exceptions.length; j++)
        addPackage(packages, exceptions[j]);
    }
    for (java.util.Iterator it = packages.iterator(); it.hasNext();)
      cp.importPackage((String) it.next());
  }

  /**
   * Declares a local variable holding a copy of a parameter, so that code inserted later, also by
   * expression editors, can refer to the parameter by <code>localName</code>. The index is one
   * based, as in <code>$1</code>.
   */
  public static void addLocalForParameter(CtBehavior method, int paramIndex, String localName) throws CannotCompileException, NotFoundException {
    CtClass[] params = method.getParameterTypes();
    if (paramIndex < 1 || paramIndex > params.length)
      throw new CannotCompileException("No parameter " + paramIndex + " in " + method.getLongName());
    method.addLocalVariable(localName, params[paramIndex - 1]);
    method.insertBefore(localName + " = $" + paramIndex + ";");
  }

  /**
   * Times each invocation of the method with a stop watch of the named logger, stopped also when
   * the method throws. The original body moves to a new private method that the method then
   * calls. A <code>null</code>, abstract or native method is left alone.
   */
  public static void createMethodStopWatch(CtMethod method, String loggerName, String stopWatchName) throws CannotCompileException, NotFoundException {
    if (method == null)
      return;
    int mod = method.getModifiers();
    if (Modifier.isAbstract(mod) || Modifier.isNative(mod))
      return;
    CtClass ctClass = method.getDeclaringClass();
    String copyName = STOP_WATCH_PREFIX + method.getName();
    for (int i = 1; getDeclaredMethod(ctClass, copyName) != null; i++)
      copyName = STOP_WATCH_PREFIX + method.getName() + "$" + i;
    CtMethod copy = CtNewMethod.copy(method, copyName, ctClass, null);
    copy.setModifiers(Modifier.setPrivate(mod));
    ctClass.addMethod(copy);
    String call = copyName + "($$);";
    if (method.getReturnType() != CtClass.voidType)
      call = "return " + call;
    method.setBody("{"
        + "  org.zeroturnaround.javarebel.StopWatch jrSw = org.zeroturnaround.javarebel.LoggerFactory.getLogger(\""
        + escape(loggerName) + "\").createStopWatch(\"" + escape(stopWatchName) + "\");"
        + "  try {"
        + "    " + call
        + "  } finally {"
        + "    if (jrSw != null) jrSw.stop();"
        + "  }"
        + "}");
  }

  private static String escape(String s) {
    return s.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  private static void addPackage(Set packages, String className) {
    int i = className.lastIndexOf('.');
    if (i > 0)
      packages.add(className.substring(0, i));
  }

  private static CtClass getOrNull(ClassPool cp, String className) {
    if (cp == null || className == null)
      return null;
    return cp.getOrNull(className);
  }

  private static CtClass superclassOrNull(CtClass ctClass) {
    try {
      return ctClass.getSuperclass();
    }
    catch (NotFoundException e) {
      return null;
    }
  }

  private static String paramDescriptorOf(CtBehavior behavior) {
    String desc = behavior.getMethodInfo2().getDescriptor();
    return desc.substring(1, desc.indexOf(')'));
  }

  private static String[] toNames(Class[] types) {
    if (types == null)
      return null;
    String[] names = new String[types.length];
    for (int i = 0; i < types.length; i++)
      names[i] = types[i].getName();
    return names;
  }

  private static String toParamDescriptor(String[] typeNames) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < typeNames.length; i++)
      sb.append(toDescriptor(typeNames[i]));
    return sb.toString();
  }

  /**
   * Converts a Java type name (<code>int</code>, <code>a.B[]</code>) or a binary array name
   * (<code>[La.B;</code>, <code>[I</code>) into a JVM descriptor.
   */
  private static String toDescriptor(String name) {
    if (name.startsWith("["))
      return name.replace('.', '/');
    String prefix = "";
    while (name.endsWith("[]")) {
      prefix += "[";
      name = name.substring(0, name.length() - 2);
    }
    String d;
    if ("int".equals(name))
      d = "I";
    else if ("boolean".equals(name))
      d = "Z";
    else if ("long".equals(name))
      d = "J";
    else if ("byte".equals(name))
      d = "B";
    else if ("char".equals(name))
      d = "C";
    else if ("short".equals(name))
      d = "S";
    else if ("float".equals(name))
      d = "F";
    else if ("double".equals(name))
      d = "D";
    else if ("void".equals(name))
      d = "V";
    else
      d = "L" + name.replace('.', '/') + ";";
    return prefix + d;
  }
}
