/*
 * Makes the processed class clear its own "annotations" field on cache cleaning, but only if the
 * constructor taking a single Method touches that field. The constructor is scanned first, and the
 * interface and method are added only after that, because the injected body calls
 * annotations.clear(). The constructor then gets code at its end that registers the new instance
 * as a cache cleaner whenever the Method's declaring class is reloadable.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Clears the "annotations" cache of the processed class when caches are cleaned.
 */
public class AnnotatedMethodCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // A one-element array lets the anonymous ExprEditor report a match back, since it can only
    // capture final locals.
    final boolean[] found = new boolean[] {false};

    // Javassist throws NotFoundException here when no constructor with exactly one Method
    // parameter is declared, so process fails for such classes.
    CtConstructor c = ctClass.getDeclaredConstructor(cp.get( new String[] {Method.class.getName() } ));
    c.instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("annotations".equals(f.getFieldName())) {
          found[0] = true;
        }
      }
    });
    if (found[0]) {
      ctClass.addInterface(cp.get(CacheCleaner.class.getName()));
      ctClass.addMethod(CtMethod.make("public void jrClearCache() {" +
      		"  annotations.clear();" +
  		  "}", ctClass));
      // $1 is the constructor's Method argument, and insertAfter runs this after the constructor
      // body, so registration happens only for instances whose constructor returned normally.
      c.insertAfter("if (ReloaderFactory.getInstance().isReloadableClass($1.getDeclaringClass())) {" +
      		"  IntegrationFactory.getInstance().addCacheCleaner(this);" +
      		"}");

    }
  }
}
