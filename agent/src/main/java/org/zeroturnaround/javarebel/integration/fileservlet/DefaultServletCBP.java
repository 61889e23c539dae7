/*
 * Rewrites the bytecode of a container's default file-serving servlet so that, when the servlet
 * context reports replaced resources, requests go to an added FileServlet instance instead of the
 * container's own code. process first imports the packages the injected source names without
 * prefixes, then adds a private field for that instance, and only then patches init, destroy,
 * service, doGet and doPost, since each snippet compiles against the field. The field is set only
 * at the end of init; the other patches test it for null, so while it stays unset the original
 * methods run unchanged.
 */
package org.zeroturnaround.javarebel.integration.fileservlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * A {@link org.zeroturnaround.javarebel.ClassBytecodeProcessor} for integrating with 
 * <code>org.mortbay.jetty.servlet.Default</code>, 
 * <code>org.mortbay.jetty.servlet.DefaultServlet</code>,
 * <code>org.eclipse.jetty.servlet.DefaultServlet</code>,
 * <code>org.apache.catalina.servlets.DefaultServlet</code>,
 * <code>com.caucho.servlets.FileServlet</code>,
 * <code>com.sap.engine.services.servlets_jsp.server.servlet.DefaultServlet</code> and
 * <code>com.google.appengine.tools.development.LocalResourceFileServlet</code>.
 */
public class DefaultServletCBP extends JavassistClassBytecodeProcessor {

  /**
   * Fully qualified, so the injected field declaration and constructor call compile without an
   * import.
   */
  private static final String REBEL_FIELD_TYPE = "org.zeroturnaround.javarebel.integration.fileservlet.FileServlet";

  private static final String REBEL_FIELD_NAME = "__rebel_default_servlet";

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    // Only Tomcat's servlet gets true, which is spliced into the init snippet as the literal
    // argument to setExcludeServletPath.
    boolean tomcat = "org.apache.catalina.servlets.DefaultServlet".equals(ctClass.getName());

    // These imports must come before every insert call, because the snippets refer to
    // ServletIntegrationFactory, LoggerFactory, MiscUtil and others by short name.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addField(CtField.make("private " + REBEL_FIELD_TYPE + " " + REBEL_FIELD_NAME + ";", ctClass));

    try {
      // insertAfter runs once the original init has finished, so getServletConfig and
      // getServletContext are ready; any failure is logged and leaves the field null.
      // getDeclaredMethod finds only methods declared in this class, so an inherited init is not
      // patched.
      ctClass.getDeclaredMethod("init").insertAfter(
          "{" +
              "  try {" +
              "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
              "    RebelServletContext sc = (RebelServletContext) getServletContext();" +
              "    boolean hasReplacedResources = integration.hasReplacedResources(sc);" +
              "    LoggerFactory.getInstance().log(MiscUtil.identityToString($0) + \": \" + " +
              "      \"Servlet Context \" + MiscUtil.identityToString(sc) + " +
              "      \" has replaced resources: \" + hasReplacedResources);" +
              "    if (hasReplacedResources) {" +
              "      " + REBEL_FIELD_NAME + " = new " + REBEL_FIELD_TYPE + "();" +
              "      " + REBEL_FIELD_NAME + ".setExcludeServletPath(" + tomcat + ");" +
              "      " + REBEL_FIELD_NAME + ".init(getServletConfig());" +
              "    }" +
              "  } catch (Throwable t) {" +
              "    LoggerFactory.getInstance().error(t);" +
              "  }" +
              "}");
    } catch (NotFoundException e) {
      // no init method declared in this class, continue...
    }

    try {
      // The delegate is destroyed ahead of the original body; the null check covers servlets whose
      // init never created it.
      ctClass.getDeclaredMethod("destroy").insertBefore(
          "{" +
              "  try {" +
              "    if (" + REBEL_FIELD_NAME + " != null) {" +
              "      " + REBEL_FIELD_NAME + ".destroy();" +
              "    }" +
              "  } catch (Throwable t) {" +
              "    LoggerFactory.getInstance().error(t);" +
              "  }" +
              "}");
    } catch (NotFoundException e) {
      // no destroy method declared in this class, continue...
    }

    try {
      // $1 and $2 are the request and response, and the early return skips the original body
      // whenever the delegate exists.
      ctClass.getDeclaredMethod("service").insertBefore(
          "{" +
              "  if (" + REBEL_FIELD_NAME + " != null) {" +
              "    " + REBEL_FIELD_NAME + ".service($1, $2);" +
              "    return;" +
              "  }" +
              "}");
    } catch (NotFoundException e) {
      // no service method declared in this class, continue...
    }

    try {
      ctClass.getDeclaredMethod("doGet").insertBefore(
          "{" +
              "  if (" + REBEL_FIELD_NAME + " != null) {" +
              "    " + REBEL_FIELD_NAME + ".doGet($1, $2);" +
              "    return;" +
              "  }" +
              "}");
    } catch (NotFoundException e) {
      // no doGet method declared in this class, continue...
    }

    try {
      ctClass.getDeclaredMethod("doPost").insertBefore(
          "{" +
              "  if (" + REBEL_FIELD_NAME + " != null) {" +
              "    " + REBEL_FIELD_NAME + ".doPost($1, $2);" +
              "    return;" +
              "  }" +
              "}");
    } catch (NotFoundException e) {
      // no doPost method declared in this class, continue...
    }
  }
}
