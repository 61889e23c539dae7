/*
 * After startContext, publishes every servlet mapping path spec as one "servletMappings" init
 * parameter joined by '|'. If neither this class nor ContextHandler declares setInitParameter,
 * process adds a private one. It then adds the publishing method and appends a call to it after
 * the startContext call made inside startContext.
 */
package org.zeroturnaround.javarebel.jetty.servlet.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Publishes the servlet mapping path specs as the "servletMappings" init parameter after startContext.
 */
public class ServletContextHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    cp.importPackage(ctClass.getPackageName());
    
    // The fallback writes straight into the map returned by getInitParams and returns the previous
    // value stored for that name.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "setInitParameter") && 
        !JavassistUtil.hasDeclaredMethod(cp.get("org.eclipse.jetty.server.handler.ContextHandler"), "setInitParameter")) {
      ctClass.addMethod(CtMethod.make(
        "private String setInitParameter(String name, String value) {" +
        "  return (String) getInitParams().put(name, value);" +
        "}", ctClass
      ));
    }
    
    // Nothing is published when the handler or its mapping array is null. Two mappings with specs
    // "/a" and "/b", "*.do" give "/a|/b|*.do"; a separator goes only between specs, never first.
    ctClass.addMethod(CtMethod.make(
      "private void jrPublishServletMappings() {" +
      "  if (_servletHandler == null)" +
      "    return;" +
      "  ServletMapping[] mappings = _servletHandler.getServletMappings();" +
      "  if (mappings == null)" +
      "    return;" +
      "  StringBuilder sb = new StringBuilder();" +
      "  for (int i = 0; i < mappings.length; i++) {" +
      "    String[] specs = mappings[i].getPathSpecs();" +
      "    for (int j = 0; j < specs.length; j++) {" +
      "      if (sb.length() != 0)" +
      "        sb.append('|');" +        
      "      sb.append(specs[j]);" +        
      "    }" +      
      "  }" +        
      "  setInitParameter(\"servletMappings\", sb.toString());" +
      "}", ctClass
    ));
    
    CtMethod startContextMethod = ctClass.getDeclaredMethod("startContext");
    startContextMethod.instrument(
      new ExprEditor() {
        public void edit(MethodCall m)
          throws CannotCompileException {
          // Only calls named startContext made inside startContext get the publishing step, and it
          // runs after the call returns its result.
          if ("startContext".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);" +
                      "jrPublishServletMappings();");
          }
        }
      }
    );
  }
}
