/*
 * Rewrites the application context class with Javassist so that refresh runs with the bean
 * factory's reloader marked as initializing, and so that bean-definition reloading is suspended
 * while close runs. The original refresh body is first copied to __refresh, and jrLockAndRefresh
 * wraps that copy with the initializing flag. The new refresh body calls jrLockAndRefresh when the
 * current factory already has a reloader and calls __refresh directly otherwise. Any exception is
 * logged under the Spring prefix and rethrown.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.SpringMetrics;

public class AbstractApplicationContextCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // this uses org.springframework.beans.JrBeanReloader
    cp.importPackage("org.springframework.beans");
    // this uses org.springframework.beans.factory.BeanFactory
    cp.importPackage("org.springframework.beans.factory.BeanFactory");
    // this uses org.zeroturnaround.javarebel.LoggerFactory
    cp.importPackage("org.zeroturnaround.javarebel");
    // importPackage also accepts a single class name, which lets the generated source below refer
    // to SpringMetrics by its simple name.
    cp.importPackage(SpringMetrics.class.getName());

    CtMethod refresh = ctClass.getDeclaredMethod("refresh");

    // The copy must be taken before setBody replaces refresh; taken afterwards, __refresh would
    // hold the new body and call itself.
    ctClass.addMethod(
        CtNewMethod.copy(refresh, "__refresh", ctClass, null));
    // The finally block clears the initializing flag even when __refresh throws, so a failed
    // refresh leaves the reloader in its normal state.
    ctClass.addMethod(CtNewMethod.make(
            "private void jrLockAndRefresh(JrBeanReloader jrReloader) {" +
            "    try {" +
            "      jrReloader.setSpringInitializing(true);" +
            "      __refresh();" +
            "    } finally {" +
            "      jrReloader.setSpringInitializing(false);" +
            "    }" +
            "}", ctClass));

    // SpringMetrics.isEnabled() is evaluated here, while the class is being patched, so the
    // sendStats call is either compiled into refresh or left out; it is not checked again on each
    // refresh.
    refresh.setBody(
        "{" +
        "  try {" +
        // Refresh with the reloader marked as initializing when the current factory has one;
        // afterwards clear the initializing flag on a reloader that appeared during the refresh.
        "    JrBeanReloader jrReloader = null;" +
        "    JrBeanReloader lastReloader = null;" +
        "    try {" +
        "      BeanFactory jrFactory = getBeanFactory();" +
        "      if (jrFactory != null && jrFactory instanceof JrDefaultListableBeanFactory) {" +
        "        JrDefaultListableBeanFactory __factory = (JrDefaultListableBeanFactory)jrFactory;" +
        "        jrReloader = __factory.getReloader();" +
        "      }" +
        "    } catch(IllegalStateException e) {" +    
        "          " +
        "    }" +
        "    if (jrReloader != null) {" +
        "      jrLockAndRefresh(jrReloader);" +
        "      lastReloader = jrReloader;" +
        "    } else {" +
        "      __refresh();" +
        "    }" +

        "    BeanFactory __factory = getBeanFactory();" +
        "    if (__factory != null && __factory instanceof JrDefaultListableBeanFactory) {" +
        "      jrReloader = ((JrDefaultListableBeanFactory)__factory).getReloader();" +
        "      if (jrReloader != null && jrReloader != lastReloader) {" +
        "        jrReloader.setSpringInitializing(false);" +
        "      }" +
        "    }" +
        (
          SpringMetrics.isEnabled()
          ? "    SpringMetrics.getMetrics().sendStats();"
          : ""
        ) +
        "  } catch (Exception ex) {" +
        "    LoggerFactory.getLogger(\"Spring\").error(\"Context initialization failed with Exception\", ex);" +
        "    throw ex;" +
        "  }" +
        " }"
        );


    // Javassist's getDeclaredMethod throws NotFoundException when close is absent, and that
    // exception propagates out of process.
    CtMethod close = ctClass.getDeclaredMethod("close");
    // Disable reloading of bean definitions while the context is closing
    close.insertBefore("JrBeanReloader.disableReloadingBeanDefinitions();");
    // Re-enable reloading once close has finished, also when it throws
    close.insertAfter("JrBeanReloader.enableReloadingBeanDefinitions();", true);
  }
}
