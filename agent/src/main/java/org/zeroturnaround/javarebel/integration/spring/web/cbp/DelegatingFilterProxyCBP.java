/*
 * Patches DelegatingFilterProxy so its delegate filter is dropped and looked up again after a
 * change affects the delegate's class. The proxy becomes a bean event listener, registered when
 * initFilterBean completes. beansMayHaveChanged sets _jr_refresh when the changed classes include
 * the delegate's exact class. doFilter then clears delegate before its own body runs, but only
 * when isReloadable is set, and isReloadable is set only by setTargetBeanName, including the name
 * assignment inside initFilterBean that is rerouted through that setter.
 */
package org.zeroturnaround.javarebel.integration.spring.web.cbp;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.springframework.beans.JrBeanEventListener;

/**
 * A CBP to hack the DelegatingFilterProxy
 *
 */
public class DelegatingFilterProxyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /* (non-Javadoc)
   * @see org.zeroturnaround.javarebel.ClassBytecodeProcessor#process(javassist.ClassPool, java.lang.ClassLoader, javassist.CtClass)
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This is a probe. If JrBeanReloader cannot be loaded, the class is left unpatched.
    // getCachingPolicy repeats the same probe so that patched and unpatched bytecode are cached
    // under different keys.
    try {
      JrBeanReloader.class.getName();
    } catch (final NoClassDefFoundError e) {
      return;
    }
    
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.parsing");
    cp.importPackage("org.springframework.context");
    cp.importPackage("org.springframework.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.MiscUtil");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");
    
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    
    ctClass.addField(CtField.make("private volatile boolean _jr_refresh = false;", ctClass));
    
    // targetBeanName is made volatile like the two added flags, so a write on one thread is
    // visible to threads running doFilter.
    CtField delegate = ctClass.getDeclaredField("targetBeanName");
    delegate.setModifiers(delegate.getModifiers() | Modifier.VOLATILE);
    
    ctClass.addField(CtField.make("private volatile boolean isReloadable = false;", ctClass));
    
    // Direct writes to targetBeanName inside initFilterBean become calls to setTargetBeanName with
    // the assigned value. The setter's injected line then also marks a name that initFilterBean
    // derives on its own. Writes in other methods are not rewritten.
    ctClass.getDeclaredMethod("initFilterBean")
      .instrument(new ExprEditor() {
        public void edit(FieldAccess f) throws CannotCompileException {
          if (f.isWriter() && "targetBeanName".equals(f.getFieldName())) {
            f.replace("setTargetBeanName($$);");
          }
        }
      });
    
    ctClass.getDeclaredMethod("setTargetBeanName")
      .insertBefore("isReloadable = true;");
    
    // insertAfter without the finally option runs only when initFilterBean returns normally, so a
    // failed initialisation never registers the listener.
    ctClass.getDeclaredMethod("initFilterBean")
      .insertAfter("" + JrBeanReloader.class.getName() + ".addSpringBeanEventListener(this);");
    
    // For example, if delegate is an instance of class X and event.classes contains X, the flag is
    // set. A delegate whose runtime class is a subclass of X does not match, because contains
    // compares the exact class. A null delegate is ignored.
    ctClass.addMethod(CtNewMethod.make("public void beansMayHaveChanged(BeanChangeEvent event) {" +
        "  java.util.Set classes = event.classes;" +
        "  if (delegate != null && classes.contains(delegate.getClass())) {" +
        "    LoggerFactory.getLogger(\"Spring\").info(\"Will recreate the target bean of DelegatingFilterProxy\");" +
        "    _jr_refresh = true;" +
        "  }" +
        "}", ctClass));
    
    // Clearing happens before the original body, so Spring's lazy delegate lookup in that same
    // call fetches a fresh bean from the context. Resetting the flag lets later requests reuse
    // that bean. When isReloadable is false, the flag stays set and nothing is cleared.
    ctClass.getDeclaredMethod("doFilter")
      .insertBefore("if (isReloadable && _jr_refresh) {" +
              "  delegate = null;" +
              "  _jr_refresh = false;" +
              "}");
  }

  /**
   * The cache key flag mirrors the probe in process: true when JrBeanReloader loads, false
   * otherwise.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    try {
      JrBeanReloader.class.getName();
      return CachingPolicy.keyOnFlags(true);
    } catch (final NoClassDefFoundError e) {
      return CachingPolicy.keyOnFlags(false);
    }
  }
}
