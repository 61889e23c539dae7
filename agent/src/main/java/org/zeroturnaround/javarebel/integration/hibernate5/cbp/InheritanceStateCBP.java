/*
 * Patches InheritanceState so two per-class computations are cached in ReloadInfo and keyed by
 * entity classes. It first builds the source expression that turns a reflection type into a Class,
 * through either getBootstrapContext or getBuildingOptions on the buildingContext field's type. If
 * the field is missing, or neither method exists, nothing is patched. determineDefaultAccessType
 * then returns a stored access type when there is one and stores its result otherwise.
 * getElementsToProcess reuses a stored PropertyContainer for the same pair of classes instead of
 * building a new one.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.hibernate5.ReloadInfo;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class InheritanceStateCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtField buildingContextField = JavassistUtil.getDeclaredField(ctClass, "buildingContext");

    if (buildingContextField == null) {
      return;
    }

    // Holds source text that ends in "toClass", so callers append "(argument)" to produce a call.
    String toClass = null;
    if (JavassistUtil.hasDeclaredMethod(buildingContextField.getType(), "getBootstrapContext")) {
      toClass = "buildingContext.getBootstrapContext().getReflectionManager().toClass";
    } else if (JavassistUtil.hasDeclaredMethod(buildingContextField.getType(), "getBuildingOptions")) {
      toClass = "buildingContext.getBuildingOptions().getReflectionManager().toClass";
    } else {
      return;
    }

    patchDetermineDefaultAccessType(cp, ctClass, toClass);
    patchGetElementsToProcess(ctClass, toClass);
  }

  private void patchDetermineDefaultAccessType(ClassPool cp, CtClass ctClass, final String toClass) throws CannotCompileException,
      NotFoundException {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "determineDefaultAccessType");

    if (m == null) {
      return;
    }

    final String accessType = m.getReturnType().getName();
    // The local is declared on the method rather than inside the inserted code, so the
    // insertBefore block and the insertAfter block share the same __class value.
    m.addLocalVariable("__class", cp.get(Class.class.getName()));

    // A non-null cached value returns at once. A null one falls through to the original body,
    // whose result is then cached by the insertAfter code.
    m
        .insertBefore("__class = "
            + toClass
            + "(clazz);"
            + accessType
            + " t = ("
            + accessType
            + ")"
            + ReloadInfo.class.getName()
            + ".getDefaultAccessType(__class);"
            + "if (t != null) {"
            + "  return t;"
            + "}");
    // $_ is the method's return value, so each computed access type is stored under its class.
    m.insertAfter("" + ReloadInfo.class.getName() + ".putDefaultAccessType(__class, $_);");

    JavassistUtil.createMethodStopWatch(m, "Hibernate", "Hibernate#determineDefaultAccessType");
  }

  private void patchGetElementsToProcess(CtClass ctClass, final String toClass) throws CannotCompileException,
      NotFoundException {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "getElementsToProcess");

    if (m == null) {
      return;
    }

    m.instrument(new ExprEditor() {

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // Matches every constructor call whose class name ends in PropertyContainer. The first two
        // constructor arguments, $1 and $2, are turned into Class objects that together form the
        // cache key.
        if (e.getClassName().endsWith("PropertyContainer")) {
          // On a miss, $proceed($$) calls the original constructor with all its arguments, and the
          // new container is stored for the next lookup with the same pair of classes.
          e.replace("Class c1 = "
              + toClass
              + "($1);"
              + "Class c2 = "
              + toClass
              + "($2);"
              + e.getClassName()
              + " pc = ("
              + e.getClassName()
              + ")"
              + ReloadInfo.class.getName()
              + ".getPropertyContainer(c1, c2);"
              + "if (pc != null) {  "
              + "  $_ = pc;"
              + "}else {  "
              + "  $_ = $proceed($$);  "
              + ReloadInfo.class.getName()
              + ".putPropertyContainer(c1, c2, $_);}"
              );
        }
      }
    });

    JavassistUtil.createMethodStopWatch(m, "Hibernate", "Hibernate#getElementsToProcess");
  }

}
