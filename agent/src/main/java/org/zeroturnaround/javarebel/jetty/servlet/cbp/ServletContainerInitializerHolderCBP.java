/*
 * Rewrites the onStartup calls in the holder's doStart. Normal starts call onStartup as before.
 * During a JettyReloader reload, only RebelServletContainerInitializer instances are called,
 * through onReload with the second argument cast to RebelServletContext, and other initializer
 * types get no call.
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
public class ServletContainerInitializerHolderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These single-class imports let the injected source use the short names JettyReloader,
    // RebelServletContainerInitializer and RebelServletContext.
    cp.importPackage(JettyReloader.class.getName());
    cp.importPackage(RebelServletContainerInitializer.class.getName());
    cp.importPackage(RebelServletContext.class.getName());
    
    ctClass.getDeclaredMethod("doStart").instrument(
      new JavassistUtil.MethodCallReplaceEditor(
        "onStartup",
        "if (JettyReloader.isReloading() ) {" +
        "  if ($0 instanceof RebelServletContainerInitializer) {" +
        "     ((RebelServletContainerInitializer) $0).onReload($1, (RebelServletContext) $2);" +
        "   }" +
        "} else {" +
        "  $_ = $proceed($$); " +
        "}"
      )
    );
  }
}
