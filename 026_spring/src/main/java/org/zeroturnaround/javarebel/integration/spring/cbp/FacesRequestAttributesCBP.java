/*
 * Rewrites Spring's FacesRequestAttributes so it can hand out a JrCacheableFacesRequestAttributes
 * wrapper, but only when the JSF ExternalContext class is visible in the class pool. It first adds
 * jrGetSession, which reaches the servlet session through the Faces external context. It then adds
 * jrCacheableRequestAttributes, which builds the wrapper around this instance.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.spring.JrCacheableFacesRequestAttributes;
import org.zeroturnaround.javarebel.integration.spring.JrFacesRequestAttributes;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.JrRequestAttributes;

public class FacesRequestAttributesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (JavassistUtil.hasClass(cp, "javax.faces.context.ExternalContext")) {
      // Order matters here. The wrapper's constructor takes a JrFacesRequestAttributes, so the
      // class must implement that interface before the generated constructor call is compiled.
      implementJrFacesRequestAttributes(cp, ctClass);
      implementJrRequestAttributes(cp, ctClass);
    }
  }

  private void implementJrRequestAttributes(ClassPool cp, CtClass ctClass) throws NotFoundException,
      CannotCompileException {
    cp.importPackage(JrCacheableFacesRequestAttributes.class.getName());
    ctClass.addInterface(cp.get(JrRequestAttributes.class.getName()));
    ctClass.addMethod(CtNewMethod.make("" +
        "public Object jrCacheableRequestAttributes() { " +
        " return new JrCacheableFacesRequestAttributes(this);" +
        "}", ctClass));
  }

  private void implementJrFacesRequestAttributes(ClassPool cp, CtClass ctClass) throws NotFoundException,
      CannotCompileException {
    cp.importPackage(HttpSession.class.getName());
    cp.importPackage(HttpServletRequest.class.getName());
    ctClass.addInterface(cp.get(JrFacesRequestAttributes.class.getName()));
    // jrGetSession takes the request from the Faces external context. getSession(false) never
    // creates a session: it returns null when the request has none, and a request that is not an
    // HttpServletRequest also yields null.
    ctClass.addMethod(CtNewMethod.make("" +
        "public HttpSession jrGetSession() {" +
        "  Object request = getExternalContext().getRequest();" +
        "  if (request instanceof HttpServletRequest) {" +
        "    HttpServletRequest httpReq = (HttpServletRequest) request;" +
        "    return httpReq.getSession(false);" +
        "  }" +
        "  return null;" +
        "}", ctClass));
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cached result is keyed on whether ExternalContext is present, since process rewrites the
    // class only in that case.
    return CachingPolicy.keyOnClasses(cp, "javax.faces.context.ExternalContext");
  }

}
