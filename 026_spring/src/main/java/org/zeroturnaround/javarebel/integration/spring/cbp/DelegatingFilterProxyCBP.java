package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.springframework.beans.JrBeanEventListener;

/**
 * During integration, we add a variable _jr_refresh which is initially false and serves as a toggle to indicate
 * that the delegate should be refreshed. _jr_refresh is set to true when a bean change event concerns the class
 * of the current delegate, and set back to false in doFilter once the cached delegate has been dropped.
 * <p>
 * The delegate otherwise remains cached between requests. This is why _jr_refresh is used, to ensure we end up
 * reinitializing the delegate when needed.
 */
public class DelegatingFilterProxyCBP extends CacheAwareJavassistClassBytecodeProcessor  {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.parsing");
    cp.importPackage("org.springframework.context");
    cp.importPackage("org.springframework.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.MiscUtil");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");

    // If the listener interface cannot be loaded through this class loader, the class is left
    // unmodified. getCachingPolicy keys on the same outcome.
    try {
      ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    } catch (NoClassDefFoundError e) {
      LoggerFactory.getLogger("SpringMVC").info("Skip processing DelegatingFilterProxy because loading JrBeanEventListener failed in {}", MiscUtil.identityToString(cl));
      return;
    }
    
    // tells doFilter to drop the cached delegate on the next call
    ctClass.addField(CtField.make("private volatile boolean _jr_refresh = false;", ctClass));
    
    // make the targetBeanName volatile
    CtField targetBeanNameField = ctClass.getDeclaredField("targetBeanName");
    // Made volatile so the name written during init is visible to request threads that look up the
    // delegate.
    targetBeanNameField.setModifiers(targetBeanNameField.getModifiers() | Modifier.VOLATILE);
    
    // Set only by setTargetBeanName, including the writes redirected from initFilterBean. doFilter
    // drops the delegate only when this is true.
    ctClass.addField(CtField.make("private volatile boolean isReloadable = false;", ctClass));

    ctClass.getDeclaredMethod("initFilterBean").instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        // Direct field writes in initFilterBean bypass the setter. Redirecting them runs the
        // inserted check and sets isReloadable.
        if (f.isWriter() && "targetBeanName".equals(f.getFieldName())) {
          f.replace("setTargetBeanName($$);");
        }
      }
    });

    // Assert.hasText throws IllegalArgumentException for a null or blank name before isReloadable
    // is set.
    ctClass.getDeclaredMethod("setTargetBeanName").insertBefore("Assert.hasText($1, \"target Filter bean name must not be null or empty\");"
        + "isReloadable = true;");

    // insertAfter code runs only on a normal return, so an init that throws registers no listener.
    ctClass.getDeclaredMethod("initFilterBean").insertAfter("JrBeanReloader.addSpringBeanEventListener(this);");

    // Compares the delegate's exact class, so a change that lists only a superclass does not
    // match. It only sets the flag; the delegate is dropped on the next doFilter.
    ctClass.addMethod(CtNewMethod.make("" +
            "public void beansMayHaveChanged(BeanChangeEvent event) {" +
            "  java.util.Set classes = event.classes;" +
            "  if (delegate != null && classes.contains(delegate.getClass())) {" +
            "    LoggerFactory.getLogger(\"Spring\").info(\"Will recreate the target bean of DelegatingFilterProxy\");" +
            "    _jr_refresh = true;" +
            "  }" +
            "}", ctClass));
    
    // With delegate null, Spring's doFilter looks the target bean up again. The flag is reset so
    // the lookup happens once per change event.
    ctClass.getDeclaredMethod("doFilter").insertBefore("" +
            "if (isReloadable && _jr_refresh) {" +
            "  delegate = null;" +
            "  _jr_refresh = false;" +
            "}");
  }

  /**
   * The cache key records whether JrBeanEventListener loads, because process emits different
   * bytecode in the two cases.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    try {
      // Resolving the class literal throws NoClassDefFoundError when the class is not loadable.
      JrBeanEventListener.class.getName();
      return CachingPolicy.keyOnFlags(true);
    } catch (NoClassDefFoundError e) {
      return CachingPolicy.keyOnFlags(false);
    }
  }
}
