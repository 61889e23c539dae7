/*
 * Rewrites the servlet context class with Javassist so that resource lookup, startup and shutdown
 * go through the servlet integration. Under an Enterprise license it also changes how the full
 * classpath is built. process runs the base processor and imports packages for the injected
 * source, then applies each patch. A patch whose target method is absent throws NotFoundException,
 * which is caught, so that method is left as it was. The three static Class fields cache classes
 * that loadClass loads on first use, and every patch shares them.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.integration.generic.BaseServletContextImplClassBytecodeProcessor;

/**
 * Patches the WebLogic servlet context to serve replaced resources, register and
 * unregister the context with JRebel and, in Enterprise mode, extend the full classpath.
 */
public class WebAppServletContextCBP extends BaseServletContextImplClassBytecodeProcessor {
	/**
	 * Filled on first use; its name is spliced into injected code as the cast target for $0, the
	 * patched context.
	 */
	static Class rebelServletContextClass;
	static Class jspUpdateUtilClass;
	static Class javaRebelResourceServletClass;

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		super.process(cp, cl, ctClass);
		// Must run before the patches, since the injected source names classes such as File,
		// ServletIntegration and ResourceUtil without their packages.
		cp.importPackage("java.io");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		processResources(ctClass);
		processInit(ctClass);
		processDestroy(ctClass);
		// The licence is checked at patch time, so the patched bytes of the class depend on the
		// licence.
		if (LicensingFactory.getInstance().isEnterprise()) {
			processClassPath(ctClass);
		}
	}

	private void processResources(CtClass ctClass) throws CannotCompileException {
		try {
			CtMethod m = ctClass.getMethod("getResourceAsSource", "(Ljava/lang/String;Z)Lweblogic/utils/classloaders/Source;");
			// Runs before the original body with $1 as the requested path. For a replaced resource
			// with a real path, it returns a FileSource for an existing file, or null for a
			// missing one, and the original lookup never runs. If the resource is not replaced or
			// the real path is null, control falls through to the original code.
			m.insertBefore(
				"{" +
					"  ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
					"  RebelServletContext servletContext = (" + (rebelServletContextClass == null ? (rebelServletContextClass = loadClass("org.zeroturnaround.javarebel.RebelServletContext")) : rebelServletContextClass).getName() + ") $0;" +
					"  if (integration.isResourceReplaced(servletContext, $1)) {" +
					"    String path = integration.getRealPath(servletContext, $1);" +
					"    if (path != null) {" +
					"      java.io.File file = new java.io.File(path);" +
					"      if (file.exists())" +
					"        return new weblogic.utils.classloaders.FileSource(file);" +
					"      return null;" +
					"    }" +
					"  }" +
					"}");
		} catch (NotFoundException e) {
		}

		try {
			// Passes the context, its root temp dir and the resource name; nothing is returned, so
			// the original staleness check still runs afterwards.
			ctClass.getDeclaredMethod("isResourceStale").insertBefore(
				"{" +
						"  " + (jspUpdateUtilClass == null ? (jspUpdateUtilClass = loadClass("org.zeroturnaround.javarebel.integration.servlet.weblogic.JspUpdateUtil")) : jspUpdateUtilClass).getName() + ".handleJspUpdate(" +
						"    $0, getRootTempDir(), $1" +
						");" +
						"}");
		} catch (NotFoundException e) {
			// "isResourceStale" may be absent; it is then left unpatched
		}
	}

	private void processInit(CtClass ctClass) throws CannotCompileException {
		// Registers the application and context, and installs the resource servlet
		// when the context has replaced resources
		try {
			CtMethod origMethod = ctClass.getDeclaredMethod("loadDefaultServlet");
			// The copy must be added before setBody, because the new body calls
			// _loadDefaultServlet and would not compile without it.
			CtMethod copyMethod = CtNewMethod.copy(origMethod, "_loadDefaultServlet", ctClass, null);
			ctClass.addMethod(copyMethod);
			origMethod.setBody(
				"{" +
					"  ApplicationIntegrationFactory.getInstance().registerApplication(new File(getWebAppModule().getWarPath()));" +
					"  ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
					"  integration.registerServletContext((" + (rebelServletContextClass == null ? (rebelServletContextClass = loadClass("org.zeroturnaround.javarebel.RebelServletContext")) : rebelServletContextClass).getName() + ") $0);" +
					"  if (integration.hasReplacedResources((RebelServletContext) $0)) {" +
					"    registerServlet(" +
					"\"" + "/" + "\", " +
					"\"" + (javaRebelResourceServletClass == null ? (javaRebelResourceServletClass = loadClass("org.zeroturnaround.javarebel.integration.servlet.JavaRebelResourceServlet")) : javaRebelResourceServletClass).getName() + "\", " +
					"new java.util.HashMap());" +
					"    String str = getDefaultServletName();" +
					"    if ((str == null) || (str.equals(\"\")))" +
					"      setDefaultServletName(\"/*\");" +
					"  } else {" +
					"    _loadDefaultServlet();" +
					"  }" +
					"}");
		} catch (NotFoundException e) {
		}

		try {
			CtMethod origMethod = ctClass.getDeclaredMethod("registerDefaultServlet");
			CtMethod copyMethod = CtNewMethod.copy(origMethod, "_registerDefaultServlet", ctClass, null);
			ctClass.addMethod(copyMethod);
			// Same wrap as loadDefaultServlet, but the resource servlet is registered as
			// "defaultServlet" at "/" and the default name is not touched.
			origMethod.setBody(
				"{" +
					"  ApplicationIntegrationFactory.getInstance().registerApplication(new File(getWebAppModule().getWarPath()));" +
					"  ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
					"  integration.registerServletContext((" + (rebelServletContextClass == null ? (rebelServletContextClass = loadClass("org.zeroturnaround.javarebel.RebelServletContext")) : rebelServletContextClass).getName() + ") $0);" +
					"  if (integration.hasReplacedResources((RebelServletContext) $0)) {" +
					"    registerServlet(" +
					"\"" + "defaultServlet" + "\", " +
					"\"" + "/" + "\", " +
					"\"" + (javaRebelResourceServletClass == null ? (javaRebelResourceServletClass = loadClass("org.zeroturnaround.javarebel.integration.servlet.JavaRebelResourceServlet")) : javaRebelResourceServletClass).getName() + "\", " +
					"new java.util.HashMap());" +
					"  } else {" +
					"    _registerDefaultServlet();" +
					"  }" +
					"}");
		} catch (NotFoundException e) {
		}
	}

	private void processDestroy(CtClass ctClass) throws CannotCompileException {
		try {
			// Javassist's insertAfter runs this only when destroy returns normally; a thrown
			// exception skips the unregistration.
			ctClass.getDeclaredMethod("destroy").insertAfter(
				"{" +
					"  ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
					"  integration.unregisterServletContext((" + (rebelServletContextClass == null ? (rebelServletContextClass = loadClass("org.zeroturnaround.javarebel.RebelServletContext")) : rebelServletContextClass).getName() + ") $0);" +
					"}");
		} catch (NotFoundException e) {
		}
	}

	private void processClassPath(CtClass ctClass) throws CannotCompileException {
		// Prepends the JRebel URLs of the servlet class loader to the full classpath
		try {
			CtMethod origMethod = ctClass.getDeclaredMethod("getFullClasspath");
			CtMethod copyMethod = CtNewMethod.copy(origMethod, "_getFullClasspath", ctClass, null);
			ctClass.addMethod(copyMethod);
			// Keeps the original result, puts the classpath built from the servlet class loader's
			// rebel URLs in front of it, then cleans it. Null URLs leave the result unchanged. Any
			// Throwable is logged instead of propagated, so the patch never makes getFullClasspath
			// throw.
			origMethod.setBody(
				"{" +
					"  String result = _getFullClasspath();" +
					"  try {" +
					"    Integration integration = IntegrationFactory.getInstance();" +
					"    java.net.URL[] urls = integration.getRebelURLs(getServletClassLoader(), false);" +
					"    if (urls != null) {" +
					"      result = ResourceUtil.concatClassPath(ResourceUtil.toClassPath(urls), result);" +
					"      result = weblogic.utils.io.FilenameEncoder.cleanClasspath(result);" +
					"    }" +
					"  } catch (Throwable t) {" +
					"    LoggerFactory.getInstance().error(t);" +
					"  }" +
					"  return result;" +
					"}");
		} catch (NotFoundException e) {
		}
	}

	/**
	 * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError with the cause attached,
	 * so a missing class stops patching.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
