/*
 * Patches Spring's FacesRequestAttributes only when a jakarta or javax ExternalContext class is
 * visible to the class pool. It adds jrGetSession, which returns the request's existing HTTP
 * session without creating one. It also adds jrCacheableRequestAttributes, which wraps the
 * instance in JrCacheableFacesRequestAttributes. That wrapper's constructor takes a
 * JrFacesRequestAttributes and calls jrGetSession, so the session interface is added first. The
 * caching policy keys on the same two class names that process checks.
 */
package org.zeroturnaround.javarebel.integration.spring.web.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.spring.web.JrCacheableFacesRequestAttributes;
import org.zeroturnaround.javarebel.integration.spring.web.JrFacesRequestAttributes;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.JrRequestAttributes;

/**
 * Lets FacesRequestAttributes expose the HTTP session and a cacheable wrapper of itself.
 * 
 */
public class FacesRequestAttributesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Either class is enough. With neither present, the class is returned unchanged and neither
    // interface is added.
    if (JavassistUtil.hasClass(cp, "jakarta.faces.context.ExternalContext") || JavassistUtil.hasClass(cp, "javax.faces.context.ExternalContext")) {
      // This call must come first. The source compiled next passes this to a constructor that
      // expects JrFacesRequestAttributes, and that only compiles once the interface has been
      // added.
      implementJrFacesRequestAttributes(cp, ctClass);
      implementJrRequestAttributes(cp, ctClass);
    }
  }

  private void implementJrRequestAttributes(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    cp.importPackage(JrCacheableFacesRequestAttributes.class.getName());
    ctClass.addInterface(cp.get(JrRequestAttributes.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public Object jrCacheableRequestAttributes() {" +
        "  return new JrCacheableFacesRequestAttributes(this);}", ctClass));
  }

  private void implementJrFacesRequestAttributes(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The package of getExternalContext's return type selects the servlet namespace. For example,
    // jakarta.faces.context becomes jakarta.servlet.http and javax.faces.context becomes
    // javax.servlet.http, so HttpServletRequest resolves against the matching API.
    CtMethod getExternalContext = ctClass.getDeclaredMethod("getExternalContext");
    // Based on package determine the case of EE namespace (jakarta or javax)
    cp.importPackage(getExternalContext.getReturnType().getPackageName().replace("faces.context", "servlet.http"));
    
    ctClass.addInterface(cp.get(JrFacesRequestAttributes.class.getName()));
    // getSession(false) returns null when the request has no session. Any request that is not an
    // HttpServletRequest also yields null.
    ctClass.addMethod(CtNewMethod.make("public Object jrGetSession() {"+
        "  Object request = getExternalContext().getRequest();" +
        "  if (request instanceof HttpServletRequest) {" +
        "    HttpServletRequest httpReq = (HttpServletRequest) request;" +
        "    return httpReq.getSession(false);" +
        "  }" +
        "  return null;" +
        "}", ctClass));
  }

  /**
   * Keying on both class names keeps a result produced without JSF from being reused where a JSF
   * API is present, and the reverse.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache key depends on which JSF API is present
    return CachingPolicy.keyOnClasses(cp, new String[] { "jakarta.faces.context.ExternalContext", "javax.faces.context.ExternalContext" });
  }
}
