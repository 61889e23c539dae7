/*
 * Rewrites the container's initializeDeferredEJB method at load time, removing each write to its
 * wccm field so the rest of the method still runs. Nothing is changed when the loader lacks the
 * orchestrator class.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

public class EJBContainerImplCBP extends JavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Returning early leaves the class bytes as loaded, so containers without the orchestrator
    // keep their original behaviour.
    if (WebsphereUtil.hasNoEJBOrchestrator(cl)) {
      return;
    }

    // Javassist throws NotFoundException if the method is absent, and it propagates out of
    // process.
    CtMethod m = ctClass.getDeclaredMethod("initializeDeferredEJB");

    m.instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        // drop writes to the wccm field
        if ("wccm".equals(f.getFieldName()) && f.isWriter()) {
          // Reads of wccm, and writes to other fields, pass through unchanged.
          f.replace("");
        }
      }
    });
  }

}
