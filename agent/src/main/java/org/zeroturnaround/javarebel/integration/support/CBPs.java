package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * Helpers for writing bytecode processors: a fluent {@link DirectProcessor} that applies common
 * javassist edits to one class, and ready-made expression editors.
 */
public class CBPs {

  private CBPs() {
  }

  /**
   * Starts a chain of edits on <code>ctClass</code>, resolving types through <code>cp</code>.
   */
  public static DirectProcessor process(ClassPool cp, CtClass ctClass) {
    return new DirectProcessor(cp, ctClass);
  }

  /**
   * Returns an editor that replaces every call to a method named <code>methodName</code> with
   * the given javassist source (which may use <code>$_</code>, <code>$proceed</code>,
   * <code>$$</code> and so on).
   */
  public static ExprEditor replaceMethodCall(final String methodName, final String replacement) {
    return new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (methodName.equals(m.getMethodName())) {
          m.replace(replacement);
        }
      }
    };
  }

  /**
   * Applies edits to a single class. Each method returns the processor so that calls can be
   * chained. After a failed <code>skipIf...</code> check all further edits are ignored.
   */
  public static class DirectProcessor {

    private final ClassPool cp;
    private final CtClass ctClass;
    private boolean skip;

    DirectProcessor(ClassPool cp, CtClass ctClass) {
      this.cp = cp;
      this.ctClass = ctClass;
    }

    /**
     * Skips the remaining edits when the class declares no method with this name.
     */
    public DirectProcessor skipIfNoMethod(String methodName) {
      if (!skip && !hasMethod(methodName)) {
        skip = true;
      }
      return this;
    }

    /**
     * Skips the remaining edits when the class declares no field with this name.
     */
    public DirectProcessor skipIfNoField(String fieldName) {
      if (!skip) {
        try {
          ctClass.getDeclaredField(fieldName);
        }
        catch (NotFoundException e) {
          skip = true;
        }
      }
      return this;
    }

    /**
     * Imports a package (or a single class by its full name) for the source snippets that follow.
     */
    public DirectProcessor importPackage(String packageName) {
      if (!skip) {
        cp.importPackage(packageName);
      }
      return this;
    }

    /**
     * Imports the given class for the source snippets that follow.
     */
    public DirectProcessor importClass(Class klass) {
      return importPackage(klass.getName());
    }

    /**
     * Makes the class implement the given interface.
     */
    public DirectProcessor addInterface(Class iface) throws CannotCompileException {
      if (!skip) {
        ctClass.addInterface(get(iface.getName()));
      }
      return this;
    }

    /**
     * Adds a static logger field with the given name for the given product prefix.
     */
    public DirectProcessor addLoggerField(String fieldName, String productPrefix) throws CannotCompileException {
      return addField("private static final org.zeroturnaround.javarebel.Logger " + fieldName
          + " = org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"" + productPrefix + "\");");
    }

    /**
     * Adds a field given as source, e.g. <code>"private int x = 0;"</code>.
     */
    public DirectProcessor addField(String src) throws CannotCompileException {
      if (!skip) {
        ctClass.addField(CtField.make(src, ctClass));
      }
      return this;
    }

    /**
     * Adds a method given as source.
     */
    public DirectProcessor addMethod(String src) throws CannotCompileException {
      if (!skip) {
        ctClass.addMethod(CtNewMethod.make(src, ctClass));
      }
      return this;
    }

    /**
     * Removes the final modifier from the named field.
     */
    public DirectProcessor removeFinalFromField(String fieldName) throws CannotCompileException {
      if (!skip) {
        CtField field;
        try {
          field = ctClass.getDeclaredField(fieldName);
        }
        catch (NotFoundException e) {
          throw new CannotCompileException(e);
        }
        field.setModifiers(field.getModifiers() & ~Modifier.FINAL);
      }
      return this;
    }

    /**
     * Appends code to every constructor that calls a super constructor, so that it runs once per
     * instance even when constructors delegate to each other with <code>this(...)</code>.
     */
    public DirectProcessor insertAfterLeafCtors(String src) throws CannotCompileException {
      if (!skip) {
        CtConstructor[] ctors = ctClass.getDeclaredConstructors();
        for (int i = 0; i < ctors.length; i++) {
          if (ctors[i].callsSuper()) {
            ctors[i].insertAfter(src);
          }
        }
      }
      return this;
    }

    /**
     * Appends code to every declared method with the given name.
     */
    public DirectProcessor insertAfter(String methodName, String src) throws CannotCompileException {
      if (!skip) {
        CtMethod[] methods = methods(methodName);
        for (int i = 0; i < methods.length; i++) {
          methods[i].insertAfter(src);
        }
      }
      return this;
    }

    /**
     * Runs the editor over every declared method with the given name.
     */
    public DirectProcessor instrument(String methodName, ExprEditor editor) throws CannotCompileException {
      if (!skip) {
        CtMethod[] methods = methods(methodName);
        for (int i = 0; i < methods.length; i++) {
          methods[i].instrument(editor);
        }
      }
      return this;
    }

    /**
     * Declares a local variable in every declared method with the given name and initialises it at
     * the start of the method with the <code>init</code> expression.
     */
    public DirectProcessor addLocalVariableTo(String methodName, Class type, String varName, String init) throws CannotCompileException {
      if (!skip) {
        CtClass varType = get(type.getName());
        CtMethod[] methods = methods(methodName);
        for (int i = 0; i < methods.length; i++) {
          methods[i].addLocalVariable(varName, varType);
          methods[i].insertBefore(varName + " = " + init + ";");
        }
      }
      return this;
    }

    private boolean hasMethod(String methodName) {
      CtMethod[] methods = ctClass.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++) {
        if (methods[i].getName().equals(methodName)) {
          return true;
        }
      }
      return false;
    }

    private CtMethod[] methods(String methodName) throws CannotCompileException {
      try {
        return ctClass.getDeclaredMethods(methodName);
      }
      catch (NotFoundException e) {
        throw new CannotCompileException(e);
      }
    }

    private CtClass get(String className) throws CannotCompileException {
      try {
        return cp.get(className);
      }
      catch (NotFoundException e) {
        throw new CannotCompileException(e);
      }
    }
  }
}
