/*
 * Rewrites each onStartup call inside doStart. During a reload, a target implementing
 * RebelServletContainerInitializer gets onReload with the call's first and second arguments, and
 * other targets are skipped. Outside a reload the original call proceeds unchanged.
 */
package org.zeroturnaround.javarebel.integration.jetty.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.jetty.JettyReloader;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ServletContainerInitializerHolderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Registers these three names with the pool so the injected source below can refer to them by
    // simple name.
    cp.importPackage(JettyReloader.class.getName());
    cp.importPackage(RebelServletContainerInitializer.class.getName());
    cp.importPackage(RebelServletContext.class.getName());
    // In the replacement, $0 is the call target and $1 and $2 are its first two arguments. $2 is
    // cast to RebelServletContext, so during a reload it must be that type or the cast fails.
    ctClass.getDeclaredMethod("doStart").instrument(new JavassistUtil.MethodCallReplaceEditor("onStartup", "if (JettyReloader.isReloading() ) { " + 
        " if ($0 instanceof RebelServletContainerInitializer) { " +
        "    ((RebelServletContainerInitializer) $0).onReload($1, (RebelServletContext) $2);" + 
        "   }" + 
        "} else {"
    		+ "  $_ = $proceed($$); }"));
  }
  
}
