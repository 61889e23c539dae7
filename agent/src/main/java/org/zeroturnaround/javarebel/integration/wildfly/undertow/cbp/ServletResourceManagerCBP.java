/*
 * Rewrites a resource-manager class at load time with Javassist so that its getResource(String)
 * lookups check the rebel servlet context for replaced resources. process adds a weakly held
 * context field and a _jrBindContext(String) setter, then patches getResource in two places: at
 * entry, to swap the requested path, and after each toURL() call, to return a URLResource for the
 * replaced location. Both patches do nothing until _jrBindContext has been called on the instance.
 */
package org.zeroturnaround.javarebel.integration.wildfly.undertow.cbp;

import org.wildfly.extension.undertow.deployment.JRContextHolder;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ServletResourceManagerCBP extends JavassistClassBytecodeProcessor {

  public static final String MISC_UTIL = "org.zeroturnaround.javarebel.integration.util.MiscUtil";
  /**
   * Written fully qualified in the generated source because its package is not imported into the
   * class pool.
   */
  public static final String UNDERTOW_REGISTRY = "org.zeroturnaround.javarebel.integration.servlet.undertow.UndertowRegistry";

  @Override
  public void process(final ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    //imports
    cp.importPackage("org.zeroturnaround.javarebel");
    // Package imports let the injected source use short names such as WeakReference, URLResource,
    // RebelServletContext and ServletIntegrationFactory.
    cp.importPackage("io.undertow.server.handlers.resource");
    cp.importPackage("java.net.URL");
    cp.importPackage("java.lang.ref");
    CtMethod method = ctClass.getDeclaredMethod("getResource", new CtClass[] {cp.getCtClass(String.class.getName())});
    ctClass.addInterface(cp.get(JRContextHolder.class.getName()));
    // The field must be added before the code below that references _jrContext is compiled. The
    // weak reference lets the bound context be collected, so every patched path checks get() for
    // null.
    ctClass.addField(CtField.make("public WeakReference _jrContext;", ctClass));
    // Binds by asking the registry for the context of the given id, passing this instance as $0.
    ctClass.addMethod(CtMethod.make("public void _jrBindContext(String id) {" +
                                    "_jrContext = new WeakReference(" + UNDERTOW_REGISTRY + ".getContext(id, $0));" +
                                    "}",
                                    ctClass));
    // In the entry code below, $1 is overwritten when the context reports it replaced and returns
    // a real path, so the original body runs on that path; a null real path leaves the request
    // unchanged.
    method.addLocalVariable("_jrPath", cp.get(String.class.getName()));
    //Redirect the requested path to the replaced resource location, if any
    method.insertBefore("if(_jrContext != null) { " +
                        "RebelServletContext _jrC = _jrContext.get();" +
                        "if(_jrC != null) { " +
                        "org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"Wildfly\").trace(\"ServletResourceManager serving {} in context {}\", $1, ((io.undertow.servlet.spec.ServletContextImpl)_jrC).getContextPath());"+
                        "if(ServletIntegrationFactory.getInstance().isResourceReplaced(_jrC, $1)){" +
                        "String jrPath = ServletIntegrationFactory.getInstance().getRealPath(_jrC, $1);" +
                        "if(jrPath != null){ $1 = jrPath;}}}} ");
    method.instrument(
            //After toURL() calls, return a URLResource for the replaced resource when one exists
            new ExprEditor() {
                public void edit(MethodCall m) throws CannotCompileException {
                    // Only calls named toURL are rewritten, whatever their declaring class.
                    if ("toURL".equals(m.getMethodName())) {
                        // $proceed keeps the original result in $_. If p maps to a replaced
                        // resource with a real path, getResource returns early with a URLResource
                        // for it. A bad URL or a failed openConnection is logged, and the original
                        // result is kept.
                        m.replace(
                                "{$_ = $proceed($$);" +
                                "if(_jrContext != null) { " +
                                "RebelServletContext _jrC = _jrContext.get();" +
                                "if(_jrC != null) { "+
                                "org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"Wildfly\").trace(\"ServletResourceManager overlay: {} \", $_);"+
                                "if(ServletIntegrationFactory.getInstance().isResourceReplaced(_jrC, p)){" +
                                "String _jrUrlPath = ServletIntegrationFactory.getInstance().getRealPath(_jrC, p);" +
                                "if(_jrUrlPath != null) { " +
                                " try { " +
                                "    URL _jrUrl = new java.net.URL(_jrUrlPath);" +
                                "    return new URLResource(_jrUrl, _jrUrl.openConnection(), p);" +
                                "  } catch(Exception _jre) { org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"Wildfly\").error(_jre); }" +
                                "}}}} }");
                    }
                }
            }
    );
  }

}
