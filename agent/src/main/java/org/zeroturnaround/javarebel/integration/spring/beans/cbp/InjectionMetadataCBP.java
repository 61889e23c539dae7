/*
 * Two independent stages patch Spring's injection metadata class. The first adds
 * getInjectedElements and the JrInjectionMetadata interface; a failure there is only logged as a
 * warning, and the second stage still runs. The second stage runs only when
 * CommonAnnotationBeanPostProcessor$LookupElement is in the pool and the class declares inject. It
 * wraps each nested inject call so that, during a reload, lookup elements are injected only when
 * their property is not skipped and scoped bean creation did not fail.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrInjectionMetadata;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Add {@link JrInjectionMetadata#getInjectedElements()} to injection metadata.
 * While reloading bean definitions, &#64;Resource lookup injection is skipped when the
 * property is skipped or the scoped bean could not be created.
 */
public class InjectionMetadataCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.context.annotation.CommonAnnotationBeanPostProcessor");
    cp.importPackage("java.util");
    
    try {
      // With a single injectedElements field the live collection is returned. Otherwise fields and
      // methods are merged into a new HashSet, which loses their order and collapses equal
      // elements. For example, two fields and one method give a set of three.
      if (JavassistUtil.hasDeclaredField(ctClass, "injectedElements")) {
        ctClass.addMethod(CtNewMethod.make(
            "public Collection getInjectedElements() { return injectedElements; }",
          ctClass));
      } else {
        ctClass.addMethod(CtNewMethod.make(
            "public Collection getInjectedElements() {" +
            "  HashSet set = new HashSet();" +
            "  set.addAll(injectedFields);" +
            "  set.addAll(injectedMethods);" +
            "  return set;" +
            "}",
          ctClass));
      }
      
      // The interface is added after the method so that the class already implements it.
      ctClass.addInterface(cp.get(JrInjectionMetadata.class.getName()));
    } catch (Exception ex) {
      LoggerFactory.getLogger("Spring").warn("JrInjectionMetadata failure: " + ex.getMessage());
    }
    
    try {
      // A missing LookupElement ends processing, skipping the inject rewrite.
      cp.get("org.springframework.context.annotation.CommonAnnotationBeanPostProcessor$LookupElement");
    } catch(NotFoundException ignored) {
      // No LookupElement class available
      return;
    }
        
    try {
      ctClass.getDeclaredMethod("inject").instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Every call named inject inside inject is replaced; the runtime instanceof test lets
          // elements other than LookupElement proceed unchanged.
          if ("inject".equals(m.getMethodName())) {
            // $3 is the PropertyValues and $1, $2 the target and bean name. The original call is
            // skipped when checkPropertySkipping is true or resource resolution returns
            // SCOPED_BEAN_CREATION_FAILURE; scoped-bean-aware mode is always exited in finally.
            m.replace(
                  "if (!" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions()" +
                  " || !($0 instanceof org.springframework.context.annotation.CommonAnnotationBeanPostProcessor.LookupElement)) {" +
                  "  $_ = $proceed($$);" +
                  "}" +
                  "else {" +
                  "  " + JrBeanReloader.class.getName() + ".enterScopedBeanAware();" +
                  "  try {" +
                  "    if (!$0.checkPropertySkipping($3) && $0.getResourceToInject($1, $2) != " + JrBeanReloader.class.getName() +
                       ".SCOPED_BEAN_CREATION_FAILURE) $_ = $proceed($$);" +
                  "  }" +
                  "  finally {" +
                  "    " + JrBeanReloader.class.getName() + ".exitScopedBeanAware();" +
                  "  }" +
                  "}");
          }
        }
      });
    }
    catch (NotFoundException e) {
      // no inject method, nothing to instrument
    }
  }
}
