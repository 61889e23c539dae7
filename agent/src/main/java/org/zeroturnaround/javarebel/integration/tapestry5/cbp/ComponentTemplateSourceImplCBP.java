/*
 * Rewrites Tapestry's template source so that every containsChanges call in checkForUpdates is
 * logged, and with FORCE set always reports a change. With trace logging on, templates stored by
 * getTemplate are logged as well. Both kinds of injected code use a _log field that is added to
 * the class first.
 */
package org.zeroturnaround.javarebel.integration.tapestry5.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.tapestry5.Tapestry5Plugin;

/**
 * It logs template update checks (optionally forcing them to report changes)
 * and, with trace logging, the templates that are found.
 * 
 */
public class ComponentTemplateSourceImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

	private static Logger log = LoggerFactory.getLogger(Tapestry5Plugin.PRODUCT_PREFIX);

	public void process(ClassPool cp, ClassLoader classLoader, final CtClass ctClass) throws Exception {
		// Imported so the injected source can name Resource, Logger and LoggerFactory without
		// package names.
		cp.importPackage("org.apache.tapestry5.ioc.Resource");
		cp.importPackage("org.zeroturnaround.javarebel");

		// Add logger field
		CtField fld = CtField.make("Logger _log = LoggerFactory.getLogger(\"" + Tapestry5Plugin.PRODUCT_PREFIX + "\");", ctClass);
		// Every snippet injected below refers to _log, so this field must exist before any method
		// is instrumented.
		ctClass.addField(fld);

		// Inject template addition tracking
		if (log.isTraceEnabled()) {
			// The trace level is checked once, when the class is rewritten, so turning trace on
			// later adds no template logging to a class that is already loaded.
			CtMethod[] methods = ctClass.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				if ("getTemplate".equals(methods[i].getName())) {
					addResourceLogging(methods[i]);
				}
			}
		}
		// Inject containsChanges result handling in checkForUpdates
		CtMethod checkForUpdates = ctClass.getDeclaredMethod("checkForUpdates");
		checkForUpdates.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				if ("containsChanges".equals(m.getMethodName())) {
					// With FORCE the original call is skipped and the result is always true; $0 is
					// the object containsChanges was called on. A change is logged at info, and so
					// is an unchanged result when trace is enabled.
					String format = "$_ = " + (Tapestry5Plugin.FORCE ? "true;" : "$proceed($$);")
							+ "if ($_ || _log.isTraceEnabled()) {  _log.info(\"Update check for '{}' = {}\", new Object[] {$0, Boolean.valueOf($_)});}";
					m.replace(format);
				}
			}
		});
	}

	private void addResourceLogging(CtMethod getTemplate) throws CannotCompileException {
		getTemplate.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				if ("put".equals(m.getMethodName())) {
					// The original put runs first and its result is kept; only a Resource stored
					// as the second argument with a non-null URL is logged.
					String format = "$_ = $proceed($$);"
							+ "if ($2 instanceof Resource) {"
							+ "  java.net.URL _url = ((Resource)$2).toURL();"
							+ "  if (_url != null) {"
							+ "    String _path = _url.toString();"
							+ "    _log.trace(\"Found template '\" + _path + \"'\");"
							+ "  }" + "}";
					m.replace(format);
				}
			}
		});
	}

}
