/*
 * Replaces each onStartup call inside callStartup. Outside a reload the call proceeds unchanged.
 * During a reload, only RebelServletContainerInitializer instances are called, through onReload
 * with the first argument and the second cast to RebelServletContext. Other initializer types get
 * no call at all while reloading.
 */
package org.zeroturnaround.javarebel.jetty.servlet.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jetty.servlet.JettyReloader;

/**
 * During a reload, calls onReload on rebel initializers instead of onStartup.
 */
public class ContainerInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // $0 is the initializer receiving the call, and $1 and $2 are the original onStartup
    // arguments, passed through unchanged apart from the cast.
    ctClass.getDeclaredMethod("callStartup").instrument(
      new JavassistUtil.MethodCallReplaceEditor(
        "onStartup",
        "if (" + JettyReloader.class.getName() + ".isReloading() ) {" +
          "  if ($0 instanceof " + RebelServletContainerInitializer.class.getName() + ") {" +
          "     ((" + RebelServletContainerInitializer.class.getName() + ")$0).onReload($1, (" + RebelServletContext.class.getName() + ")$2);" +
          "   }" +
          "} else {" +
          "  $_ = $proceed($$); " +
          "}"
      )
    );
  }
}
