/*
 * Edits the annotation metadata source processor's bytecode at load time. The ArrayList swap is
 * applied to the two hierarchy methods together or not at all, and the processEntityHierarchies
 * stop watch is added independently of it.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import java.util.ArrayList;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.hibernate5.CustomList;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/*
 * Replaces the ArrayList instances created in orderAndFillHierarchy() and insertMappedSuperclasses()
 * with org.zeroturnaround.javarebel.integration.hibernate5.CustomList, and times processEntityHierarchies().
 */
public class AnnotationMetadataSourceProcessorImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // The null checks here and in replaceNewArraylistWithNewCustomList rely on
    // JavassistUtil.getDeclaredMethod yielding null for a method the class lacks.
    CtMethod methodOrderAndFillHierarchy = JavassistUtil.getDeclaredMethod(ctClass, "orderAndFillHierarchy");
    CtMethod methodInsertMappedSuperclasses = JavassistUtil.getDeclaredMethod(ctClass, "insertMappedSuperclasses");
    // The gate tests only insertMappedSuperclasses, so orderAndFillHierarchy may still be null
    // here; the helper skips a null method.
    if (methodInsertMappedSuperclasses != null) {//only when this Hibernate version has insertMappedSuperclasses
      replaceNewArraylistWithNewCustomList(methodOrderAndFillHierarchy);
      replaceNewArraylistWithNewCustomList(methodInsertMappedSuperclasses);
    }
    JavassistUtil.createMethodStopWatch(JavassistUtil.getDeclaredMethod(ctClass, "processEntityHierarchies"), "Hibernate5",
                                        "Hibernate5#processEntityHierarchies");
  }

  /**
   * Rewrites every `new ArrayList(...)` in the method body so that it constructs CustomList with
   * the same arguments ($$) and assigns the result to the expression value ($_). Other allocations
   * are left unchanged.
   */
  private static void replaceNewArraylistWithNewCustomList(CtMethod m) throws CannotCompileException {
    if (m != null) {
      m.instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {
          // The class name must match exactly, so subclasses of ArrayList and other List types are
          // not replaced.
          if (ArrayList.class.getName().equals(e.getClassName())) {
            e.replace("$_ = new " + CustomList.class.getName() + "($$);");
          }
        }
      });
    }
  }
}
