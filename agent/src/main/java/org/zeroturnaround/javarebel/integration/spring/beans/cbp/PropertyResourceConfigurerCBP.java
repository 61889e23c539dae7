/*
 * Adds a lastProperties field and calls
 * PropertyResourceConfigurerHelper.registerPropertiesResources after postProcessBeanFactory
 * returns. It also rewrites the mergeProperties call inside that method so its result depends on
 * two per-instance monitor flags. The flags decide whether the merge runs, whether its result is
 * cached, and when the cached result replaces a new merge.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PropertyResourceConfigurerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process( final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
	  cp.importPackage("java.util");
	  cp.importPackage("org.zeroturnaround.javarebel.integration.spring.beans");
	  cp.importPackage("org.zeroturnaround.javarebel.integration.util");
	  cp.importPackage("org.zeroturnaround.javarebel");

      // Stays null until a merge runs while no reload is active; volatile so other threads see the
      // latest cached value.
      ctClass.addField(CtField.make("private volatile Properties lastProperties = null;", ctClass));
      
      CtMethod postProcessBeanFactory = ctClass.getDeclaredMethod("postProcessBeanFactory");
      // $0 is this configurer and $1 the bean factory argument.
      postProcessBeanFactory.insertAfter("PropertyResourceConfigurerHelper.registerPropertiesResources($0, $1);");
      
      postProcessBeanFactory.instrument(new ExprEditor() {
    	  
		@Override
		public void edit(MethodCall m) throws CannotCompileException {
			if("mergeProperties".equals(m.getMethodName())) {
				// Three cases: if a result is cached and the failed flag is active, the cache is
				// returned without merging. If the reload flag is inactive, the merge runs and its
				// result is cached. Otherwise the merge runs during a reload but the cache is left
				// as it was. Flag names include identityToString($0), so each configurer instance
				// has its own flags.
				m.replace(
		            "if (lastProperties != null && MonitorUtil.isActive(\"reload-properties-failed-\" + MiscUtil.identityToString($0))) {" +
				    "  $_ = lastProperties;" +
		            "} else if (!MonitorUtil.isActive(\"reload-properties-\" + MiscUtil.identityToString($0))) {" +
				    "  lastProperties = $proceed($$);" +
				    "  $_ = lastProperties;" +
				    "} else {" +
				    "  $_ = $proceed($$);" +
				    "}");
			}
		}
    	  
      });
      
  }
  
}
