/*
 * Changes Jetty's callStartup so that the onStartup call inside it depends on
 * JettyReloader.isReloading(). During a reload, only RebelServletContainerInitializer instances
 * are called, through onReload($1, $2), and other initializers are skipped. At other times the
 * original onStartup call runs.
 */
package org.zeroturnaround.javarebel.integration.jetty.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.jetty.JettyReloader;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil.MethodCallReplaceEditor;

public class ContainerInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // $0 is the initializer the call targets. $2 is cast to RebelServletContext, so onReload
    // depends on the context passed at that point being of that type.
    ctClass.getDeclaredMethod("callStartup").instrument(new MethodCallReplaceEditor("onStartup", "if (" + JettyReloader.class.getName() + ".isReloading() ) { " +
        " if ($0 instanceof " + RebelServletContainerInitializer.class.getName() + ") { " +
        "    ((" + RebelServletContainerInitializer.class.getName() + ")$0).onReload($1, (" + RebelServletContext.class.getName() + ")$2); " +
        "  }" +
        "} else { " +
        " $_ = $proceed($$); " +
        "}"));
  }
}
