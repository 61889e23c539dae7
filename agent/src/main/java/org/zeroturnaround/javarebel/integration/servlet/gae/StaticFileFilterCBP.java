/*
 * Patches the static file filter's getResource(String) so that it first asks the servlet
 * integration for a replacement. The override applies only when the filter's servletContext is a
 * RebelServletContext, integration.isResourceReplaced answers true and getResource gives a
 * non-null URL. In that case the URL is wrapped with Resource.newResource, and in every other case
 * the original method body runs.
 */
package org.zeroturnaround.javarebel.integration.servlet.gae;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StaticFileFilterCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source use the short names Resource, URL, RebelServletContext
    // and the integration classes.
    cp.importPackage("org.mortbay.resource");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // Use the URL from servlet context if provided as an override
    ctClass.getDeclaredMethod("getResource",
      cp.get(new String [] { String.class.getName() } )).insertBefore(
      "{" +
      "  if ($0.servletContext instanceof RebelServletContext) {" +
      "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
      "    RebelServletContext sc = (RebelServletContext) $0.servletContext;" +
      "    if (integration.isResourceReplaced(sc, $1)) {" +
      "      URL u = integration.getResource(sc, $1);" +
      "      if (u != null) {" +
      "        return Resource.newResource(u, false);" +
      "      }" +
      "    }" +
      "  }" +
      "}"
    );
  }
  
}
