/*
 * Wraps doHandle, when the class declares it, with request integration hooks. The original body is
 * kept as a copy whose name has a "__" prefix. Requests dispatched as anything other than REQUEST
 * or ASYNC go straight to that copy. For the rest, a raw-request hook may fully handle or redirect
 * the request first; otherwise a before hook runs, then the copy, then a finally hook that runs
 * even if handling throws.
 */
package org.zeroturnaround.javarebel.jetty.servlet.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * org.eclipse.jetty.server.handler.ContextHandler
 */
public class ContextHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "doHandle");
    if (m != null) {
      doRequestIntegrationJetty7to11(cp, ctClass, m);
    }
  }
  
  private void doRequestIntegrationJetty7to11(ClassPool cp, CtClass ctClass, CtMethod m) throws Exception {
    final String methodName = "__" + m.getName();
    // The dispatcher type class is taken from the return type of the second parameter's
    // getDispatcherType, so the generated source names whichever type the loaded Jetty uses.
    final String dispatcherTypeClass = m.getParameterTypes()[1].getDeclaredMethod("getDispatcherType").getReturnType().getName(); 
    CtMethod copyMethod = CtNewMethod.copy(m, methodName, ctClass, null);
    // The copy must be added before setBody, because the new body calls it by name. A redirect
    // reissues the same URI with its query string, for example /app/x?id=1, and marks the request
    // handled.
    ctClass.addMethod(copyMethod);
    
    // $2 - request
    // $3 - httpServletRequest
    // $4 - httpServletResponse
    m.setBody(
      "{" +
      "  " + dispatcherTypeClass + " dispatch = $2.getDispatcherType();" +
      "  if (!" + dispatcherTypeClass + ".REQUEST.equals(dispatch)" +
      "    && !" + dispatcherTypeClass + ".ASYNC.equals(dispatch)) {" +
      "    " + methodName + "($$);" +
      "    return;" +
      "  }" +
      "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
      "  RebelServletContext __sc = getServletContext();" +
      "  try {" +
      "    boolean __raw = __ri.fireRawRequest(__sc, $3, $4);" +
      "    if (ServletAddingUtil.shouldRedirect()) {" +
      "      $4.sendRedirect($4.encodeRedirectURL($3.getRequestURI() + ($3.getQueryString() != null ? \"?\" + $3.getQueryString() : \"\")));" +
      "      $2.setHandled(true);" +
      "      return;" +
      "    }" +
      "    if (__raw) {" +
      "      $2.setHandled(true);" +
      "      return;" +
      "    }" +
      "  } finally {" +
      "    ServletAddingUtil.exitPotentialRedirect();" +
      "  }" +
      "  __ri.fireBeforeRequest(__sc);" +
      "  try {" +
      "    " + methodName + "($$);" +
      "  }" +
      "  finally {" +
      "    __ri.fireRequestFinally(__sc);" +
      "  }" +
      "}"
    );
  }
}
