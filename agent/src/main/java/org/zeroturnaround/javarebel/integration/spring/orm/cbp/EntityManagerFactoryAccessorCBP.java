/*
 * Patches a Spring JPA accessor class so that, when beans are reloaded, it can replace an entity
 * manager factory that has since been closed. The rewritten setBeanFactory keeps a weak reference
 * to the bean factory and registers the object as a bean-change listener with that factory's
 * reloader. The added beansMayHaveChanged method only raises the _hasChanged flag. The next
 * getEntityManagerFactory call consumes the flag and, if the current factory is closed, looks up a
 * replacement by persistence unit name.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.cbp;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.springframework.beans.JrBeanEventListener;

public class EntityManagerFactoryAccessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "setBeanFactory");
    // Classes that do not declare setBeanFactory are left unchanged, and none of the members below
    // are added.
    if (m == null) return;

    // These imports let the injected source text use short names such as WeakReference,
    // BeanChangeEvent, ListableBeanFactory and EntityManagerFactoryUtils.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory");
    cp.importPackage("org.springframework.orm.jpa");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");

    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));

    // Volatile, so a flag raised by the listener callback on one thread is seen by a
    // getEntityManagerFactory call on another.
    ctClass.addField(CtField.make("private volatile boolean _hasChanged;", ctClass));
    // A weak reference, so the accessor does not by itself keep the bean factory reachable. It
    // stays null unless setBeanFactory received a JrDefaultListableBeanFactory.
    ctClass.addField(CtField.make("private volatile WeakReference _beanFactoryRef;", ctClass));

    ctClass.getDeclaredMethod("setBeanFactory").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if("setEntityManagerFactory".endsWith(m.getMethodName())) {
          // Registration happens before the original call, and only for a reloading bean factory.
          // $proceed($$) then runs the replaced call with its original arguments.
          m.replace("if (beanFactory instanceof " + JrDefaultListableBeanFactory.class.getName() + ") { " +
              " _beanFactoryRef = new WeakReference(beanFactory); " +
              " " + JrBeanReloader.class.getName() + " reloader = ((" + JrDefaultListableBeanFactory.class.getName() + ") beanFactory).getReloader();" + 
              " reloader.addSpringBeanEventListener(this);" +
              "}" +
              "$_ = $proceed($$);");
        }
      }
    });

    ctClass.addMethod(CtMethod.make("public void beansMayHaveChanged(BeanChangeEvent event) { " +
    	"_hasChanged = true;" +
    "}", ctClass));

    // The flag is cleared first, so one change leads to at most one check. If the bean factory was
    // collected or is not listable, nothing is replaced and the flag stays cleared.
    ctClass.getDeclaredMethod("getEntityManagerFactory").insertBefore("if (_hasChanged) {" +
    	" _hasChanged = false;" +
    	" if (this.entityManagerFactory != null && !this.entityManagerFactory.isOpen()) {" +
    		" Object bf = null;" +
    		" if (_beanFactoryRef != null) bf = _beanFactoryRef.get();" +
    		" if (bf instanceof ListableBeanFactory) {" +
    		  " ListableBeanFactory lbf = (ListableBeanFactory) bf;" +
    		  " setEntityManagerFactory(EntityManagerFactoryUtils.findEntityManagerFactory(lbf, getPersistenceUnitName()));" +
    		" }" +
    	" }" +
    "}");
  }
}
