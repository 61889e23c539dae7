/*
 * Patches WebSphere's WebApp class so that it registers as a Rebel servlet context. It can also
 * map JavaRebelResourceServlet to "/". After the base processing, initializeExtensionProcessors is
 * prefixed with a context registration. registerRebelServlet then adds a decision method and wraps
 * initializeTargetMappings. Before the original body runs, the servlet is defined if needed;
 * afterwards, the wrapper's class loader is set.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.generic.BaseServletContextImplClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.servlet.JavaRebelResourceServlet;

/**
 * Registers the WebApp as a servlet context and, when needed,
 * adds the Rebel resource servlet mapped to "/".
 */
public class WebappCBP extends BaseServletContextImplClassBytecodeProcessor {

  /**
   * The name of the injected decision method also serves as the marker that the class has already
   * been processed.
   */
  private static final String shouldDefineRebelServlet = "__shouldDefineRebelServlet";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // If we already have defined method, no sense to go through
      ctClass.getDeclaredMethod(shouldDefineRebelServlet);
    } catch (NotFoundException e) {

      // The base processing runs only on the first pass, before any of this class's own changes.
      super.process(cp, cl, ctClass);

      // This import allows the short names ServletIntegrationFactory, RebelServletContext and
      // LoggerFactory in the injected code.
      cp.importPackage("org.zeroturnaround.javarebel");

      try {
        CtMethod m = ctClass.getDeclaredMethod("initializeExtensionProcessors");
        // The injected cast requires the WebApp instance to be a RebelServletContext at run time.
        m.insertBefore(
          "ServletIntegrationFactory.getInstance().registerServletContext((" +
            RebelServletContext.class.getName() + ") $0);");
      } catch (NotFoundException e1) {
        // No initializeExtensionProcessors method?
      }

      // We might in some really weird case fail with adding servlet -> continue
      try {
        registerRebelServlet(cp, cl, ctClass);
      } catch (Exception e1) {
        // The error is logged and swallowed, so the registration hook added above stays in place
        // even if adding the servlet fails.
        LoggerFactory.getInstance().errorEcho(e1);
      }
    }
  }

  private void registerRebelServlet(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    // Calculate whether we need to add rebel servlet:
    // only if resources are replaced and no servlet is mapped to "/" yet

    ctClass.addMethod(
      CtNewMethod.make(
        "private boolean " + shouldDefineRebelServlet + "() {" +
        "  ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
        "  if (!integration.hasReplacedResources((RebelServletContext) $0))" +
        "    return false;" +
        "  Collection mappings = config.getServletMappings().values();" +
        "  Iterator it = mappings.iterator();" +
        "  while (it.hasNext()) {" +
        "    Collection list = (Collection) it.next();" +
        "    Iterator it2 = list.iterator();" +
        "    while (it2.hasNext()) {" +
        "      com.ibm.ws.webcontainer.servlet.ServletMapping mapping = (com.ibm.ws.webcontainer.servlet.ServletMapping) it2.next();" +
        "      if (\"/\".equals(mapping.getUrlPattern()))" +
        "        return false;" +
        "    }" +
        "  }" +
        "  return true;" +
        "}", ctClass));

    // The same name is used for the servlet config, its mapping and the later getServletWrapper
    // lookup, so all three must match.
    String name = "defaultServlet";
    String className = JavaRebelResourceServlet.class.getName();

    // The prefix runs before the original body, so the added servlet info and the "/" mapping are
    // already in config when the original body builds the target mappings. Any Throwable is
    // logged, so a failure never stops the original mapping setup.
    ctClass.getDeclaredMethod("initializeTargetMappings").insertBefore(
      "{" +
      "  try {" +
      "    boolean shouldDefine = " + shouldDefineRebelServlet + "();" +
      "    if (LoggerFactory.getInstance().isEnabled()) {" +
      "      try {" +
      "        LoggerFactory.getInstance().log(\"Websphere Integration: Servlet mappings: \" + config.getServletMappings());" +
      "        LoggerFactory.getInstance().log(\"Websphere Integration: Rebel Servlet should be added: \" + shouldDefine);" +
      "      } catch (Throwable e) {" +
      "        LoggerFactory.getInstance().error(e);" +
      "      }" +
      "    }" +
      "    String name = \"" + name + "\";" +
      "    if (shouldDefine) {" +
      "      com.ibm.ws.webcontainer.servlet.ServletConfig info =" +
      "          (com.ibm.ws.webcontainer.servlet.ServletConfig) webExtensionProcessor.createConfig(name);" +
      "      info.setName(name);" +
      "      info.setServletName(name);" +
      "      info.setClassName(\"" + className + "\");" +
      "      info.setInitParams(new HashMap());" +
      "      config.addServletInfo(name, info);" +
      "      config.addServletMapping(name, \"" + "/" + "\");" +
      "    }" +
      "  } catch (Throwable e) {" +
      "    LoggerFactory.getInstance().log(\"Could not register Rebel Servlet:\");" +
      "    LoggerFactory.getInstance().error(e);" +
      "  }" +
      "}");

    // After we have defined it (if needed), set the classloader on that servlet

    ctClass.getDeclaredMethod("initializeTargetMappings").insertAfter(
      "{" +
      "  com.ibm.wsspi.webcontainer.servlet.IServletWrapper isw = getServletWrapper(\"" + name + "\");" +
      "  if (isw != null) {" +
      "    isw.setTargetClassLoader(javax.servlet.ServletContext.class.getClassLoader());" +
      "  }" +
      "}");
  }
}
