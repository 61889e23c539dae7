/*
 * Rewrites Jasper's JSP compilation context so that a JSP whose resource URL uses the jndi
 * protocol is read from its real file on disk, and so that tag-file jars can be swapped for
 * exploded directories. process first makes the class implement JspCompilationContextExtra with a
 * getter for its runtime context, which the compiler processor later casts to. It then adds four
 * private fields, fills them at the end of every constructor, and prepends checks to the resource
 * methods that answer from those fields.
 */
package org.zeroturnaround.javarebel.integration.jasper.resource;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.ExplodedTagLibraryUtil;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JspCompilationContextCBP extends JavassistClassBytecodeProcessor {

  /**
   * __replace is set only when a disk file stood in for a jndi URL; the other three fields then
   * hold that file's path, File and file URL.
   */
  private static final String FIELD_REPLACE = "__replace";
  private static final String FIELD_JSP_REALPATH = "__jspRealPath";
  private static final String FIELD_JSP_FILE = "__jspFile";
  private static final String FIELD_JSP_URL = "__jspURL";

  /**
   * The runtime-context getter is added outside the try block, so a failure there propagates to
   * the caller. A failure while rewriting resource handling is only logged and does not stop
   * process from returning normally.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    addRuntimeContextGetMethod(cp, ctClass);

    try {
      processResources(cp, ctClass);
    } catch (Throwable t) {
      LoggerFactory.getInstance().error(t);
    }
  }

  private void addRuntimeContextGetMethod(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JspCompilationContextExtra.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public Object __getRuntimeContext() { return rctxt; }", ctClass));
  }

  private void processResources(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util.jar");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    ctClass.addField(CtField.make("private boolean " + FIELD_REPLACE + ";", ctClass));
    ctClass.addField(CtField.make("private String " + FIELD_JSP_REALPATH + ";", ctClass));
    ctClass.addField(CtField.make("private File " + FIELD_JSP_FILE + ";", ctClass));
    ctClass.addField(CtField.make("private URL " + FIELD_JSP_URL + ";", ctClass));

    // JSPs resolved through JNDI are served from their real path on disk instead
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    // Runs after each constructor body, using whatever context and jspUri the constructor left.
    // Example: a jndi URL whose getRealPath gives path P leaves __replace true, __jspRealPath P,
    // __jspFile new File(P) and __jspURL that file's file: URL. A null real path only logs, so
    // lookups behave as before.
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter("{" +
                                  "  try {" +
                                  "    URL url = this.context.getResource(this.jspUri);" +
                                  "    if (url != null && \"jndi\".equals(url.getProtocol())) {" +
                                  "      String realPath = this.context.getRealPath(this.jspUri);" +
                                  "      if (realPath == null) {" +
                                  "        LoggerFactory.getInstance().productPrefix(\"Jasper\").log(" +
                                  "          \"No real path found for \" + url + \" (\" + this.jspUri + \")\");" +
                                  "      }" +
                                  "      else {" +
                                  "        File file = new File(realPath);" +
                                  "        URL newURL = file.toURI().toURL();" +
                                  "        " + FIELD_REPLACE + " = true;" +
                                  "        " + FIELD_JSP_REALPATH + " = realPath;" +
                                  "        " + FIELD_JSP_FILE + " = file;" +
                                  "        " + FIELD_JSP_URL + " = newURL;" +
                                  "        LoggerFactory.getInstance().productPrefix(\"Jasper\").log(" +
                                  "          \"Replaced \" + url + \" with \" + newURL + \" (\" + this.jspUri + \")\");" +
                                  "      }" +
                                  "    }" +
                                  "  } catch (Throwable t) {" +
                                  "    LoggerFactory.getInstance().error(t);" +
                                  "  }" +
                                  "}");
    }

    // Answers lookups of the context's own JSP from disk and returns null once the file no longer
    // exists, so a deleted page reads as missing. Any other path prefixed with jr: becomes a URL
    // built from the remainder, e.g. jr:file:/a.tld becomes file:/a.tld. All other paths fall
    // through to the original body.
    ctClass.getDeclaredMethod("getResource")
           .insertBefore("{" +
                         "  if (" + FIELD_REPLACE + " && this.jspUri.equals($1)) {" +
                         "    return " + FIELD_JSP_FILE + ".exists() ? " + FIELD_JSP_URL + " : null;" +
                         "  }" +
                         "  if ($1.startsWith(\"jr:\")) {" +
                         "    return new URL($1.substring(" + "jr:".length() + "));" +
                         "  }" +
                         "}");

    // Returns the exploded directory's URL in external form when ExplodedTagLibraryUtil finds one
    // for the jar file. If the jar resolves to no File, no directory exists, or anything throws,
    // it returns the jar URL's own external form, so callers always get a string.
    ctClass.addMethod(CtNewMethod.make("public String __getRebelTagFileDir(URL jarUrl) {" +
                                       "  try {" +
                                       "    URL jarFileUrl = ResourceUtils.extractJarFileURL(jarUrl);" +
                                       "    File jarFile = ResourceUtils.getFile(jarFileUrl);" +
                                       "    if (jarFile != null) {" +
                                       "      File f = " + ExplodedTagLibraryUtil.class.getName() + ".getDirectory(new JarFile(jarFile));" +
                                       "      if (f != null) {" +
                                       "        String result = f.toURI().toURL().toExternalForm();" +
                                       "        LoggerFactory.getInstance().productPrefix(\"Jasper\").log(" +
                                       "          \"Replaced tag file jar \" + jarUrl + \" with \" + result);" +
                                       "        return result;" +
                                       "      }" +
                                       "    }" +
                                       "  } catch (Throwable t) {" +
                                       "    LoggerFactory.getInstance().error(t);" +
                                       "  }" +
                                       "  return jarUrl.toExternalForm();" +
                                       "}", ctClass));

    // Every toExternalForm call inside getResource is rerouted through __getRebelTagFileDir with
    // the call's target URL. The snippet prepended above contains no such call, so it is
    // unaffected.
    ctClass.getDeclaredMethod("getResource").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException
      {
        if ("toExternalForm".equals(m.getMethodName())) {
          m.replace("{" +
                    "  $_ = __getRebelTagFileDir($0);" +
                    "}");
        }
      }
    });

    // Streams the on-disk file for a replaced JSP, or returns null if the file is gone. An
    // IOException while opening it is logged and also yields null.
    ctClass.getDeclaredMethod("getResourceAsStream")
           .insertBefore("{" +
                         "  if (" + FIELD_REPLACE + " && this.jspUri.equals($1)) {" +
                         "    try {" +
                         "      return " + FIELD_JSP_FILE + ".exists() ? new BufferedInputStream(new FileInputStream(" + FIELD_JSP_FILE + ")) : null;" +
                         "    }" +
                         "    catch (IOException e) {" +
                         "      LoggerFactory.getInstance().error(e);" +
                         "      return null;" +
                         "    }" +
                         "  }" +
                         "}");

    // Keeps getRealPath consistent with the replaced resource by returning the stored path for the
    // context's own JSP.
    ctClass.getDeclaredMethod("getRealPath")
           .insertBefore("{" +
                         "  if (" + FIELD_REPLACE + " && this.jspUri.equals($1)) {" +
                         "    return " + FIELD_JSP_REALPATH + ";" +
                         "  }" +
                         "}");
  }

}
