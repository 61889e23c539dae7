/*
 * Wraps a no-argument dispatch method with request integration hooks and keeps the original body
 * as a "__dispatch" copy. The new body reads the servlet request and response through a
 * ServletContextRequest and fires the raw-request hook. It returns early on a redirect or when
 * that hook handled the request. Otherwise it runs the before hook, then the copy, then the
 * finally hook.
 */
package org.zeroturnaround.javarebel.jetty.servlet.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Wraps the no-argument dispatch method with request integration.
 */
public class ServletChannelRequestDispatchableCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod dispatch = JavassistUtil.getDeclaredMethod(ctClass, "dispatch", new String[0]);
    // Classes without a no-argument dispatch are left unmodified, and nothing is imported or
    // added.
    if (dispatch == null) return;
    
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(ctClass.getPackageName());
    
    String methodName = "__" + dispatch.getName();
    CtMethod copyMethod = CtNewMethod.copy(dispatch, methodName, ctClass, null);
    ctClass.addMethod(copyMethod);
    
    // When the class has no getServletContextRequest of its own, the call goes through this$0, the
    // reference an inner class holds to its enclosing instance.
    String target = JavassistUtil.hasDeclaredMethod(ctClass, "getServletContextRequest") ? "this" : "this$0"; 
        
    // No dispatcher type check or setHandled call is made here. The request and response are cast
    // to the Rebel servlet interfaces, so they must implement them.
    dispatch.setBody(
      "{" +
      "  ServletContextRequest servletContextRequest = " + target + ".getServletContextRequest();" +
      "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
      "  RebelServletContext __sc = (RebelServletContext) servletContextRequest.getServletApiRequest().getServletContext();" +
      "  try {" +
      "    RebelHttpServletRequest __jrRq = (RebelHttpServletRequest) servletContextRequest.getServletApiRequest();" +
      "    RebelHttpServletResponse __jrRs = (RebelHttpServletResponse) servletContextRequest.getHttpServletResponse();" +
      "    boolean __raw = __ri.fireRawRequest(__sc, __jrRq, __jrRs);" +
      "    if (ServletAddingUtil.shouldRedirect()) {" +
      "      __jrRs.sendRedirect(__jrRs.encodeRedirectURL(__jrRq.getRequestURI() + (__jrRq.getQueryString() != null ? \"?\" + __jrRq.getQueryString() : \"\")));" +
      "      return;" +
      "    }" +
      "    if (__raw) {" +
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
