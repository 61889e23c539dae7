/*
 * Rewrites a Spring resource pattern resolver class with Javassist so that each resource built in
 * its class-path lookup method goes through ResourceWrapper.wrap, together with the class loader
 * and the looked-up path. An added local holds that path: it is set from the method's first
 * argument and updated before each getResources or getSystemResources call.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.spring.orm.helpers.ResourceWrapper;

/**
 * Wraps the class path resources found by the resolver with ResourceWrapper, passing along
 * the path that was looked up.
 */
public class PathMatchingResourcePatternResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as Resource.
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.springframework.core.io.support");

    CtMethod m = getResourceMethod(ctClass);

    // A local variable exists per invocation, so concurrent lookups never share a path value.
    m.addLocalVariable("__path", cp.get(String.class.getName()));
    m.insertBefore("__path = $1;");

    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("convertClassLoaderURL".equals(m.getMethodName())) {
          // The original call still runs through $proceed($$), and its result is wrapped before
          // being assigned to $_.
          m.replace("$_ = (Resource)" + ResourceWrapper.class.getName() + ".wrap(Resource.class, $proceed($$), getClassLoader(), __path);");
        } else if ("getResources".equals(m.getMethodName()) || "getSystemResources".equals(m.getMethodName())) {
          // The path is refreshed before the call, so later wraps see the name that was actually
          // passed to the class loader.
          m.replace("__path = $1;$_ = $proceed($$);");
        }
      }
    });
  }

  private CtMethod getResourceMethod(CtClass ctClass) throws NotFoundException {
    try {
      // The first name is tried before the second, and if neither is declared the
      // NotFoundException propagates out of process.
      return ctClass.getDeclaredMethod("doFindAllClassPathResources");
    } catch (NotFoundException nfe) {
      return ctClass.getDeclaredMethod("findAllClassPathResources");
    }
  }
}
