/*
 * Rewrites the MultiMap get calls in getFilterChain so that looking up a filter name with no entry
 * in _filterNameMappings yields an empty list instead of null.
 */
package org.zeroturnaround.javarebel.jetty.servlet.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * org.eclipse.jetty.servlet.ServletHandler
 */
public class ServletHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    
    ctClass.getDeclaredMethod("getFilterChain").instrument(
      new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Calls on other MultiMap receivers keep their original behaviour. For
          // _filterNameMappings, a name that has an entry is looked up twice: once for the null
          // test and once through $proceed.
          if ("get".equals(m.getMethodName()) && "org.eclipse.jetty.util.MultiMap".equals(m.getClassName())) {
            m.replace(
              "if ($0 == _filterNameMappings && $0.get($1) == null) {" +
              "  $_ = Collections.emptyList();" + // missing filter name mapping yields an empty list instead of null
              "}" +
              "else {" +
              "  $_ = $proceed($$);" +
              "}"
            );
          }
        }
      }
    );
  }
}
