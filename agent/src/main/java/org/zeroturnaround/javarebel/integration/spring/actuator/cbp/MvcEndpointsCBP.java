/*
 * Rewrites an endpoint-collecting class so that changes to Endpoint beans cause a lazy rebuild of
 * its endpoints. The listener method only records that a refresh is pending and passes the changed
 * classes to a shared helper. The next getEndpoints call does the rebuild by clearing endpoints
 * and rerunning afterPropertiesSet, where Endpoint bean lookups are filtered by that helper.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.beans.JrBeanEventListener;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MvcEndpointsCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// These imports let the injected source strings compile with short names such as
		// MvcEndpointUtil, BeanTypeUtil and Endpoint.
		cp.importPackage("java.util");
		cp.importPackage("org.springframework.beans");
		cp.importPackage("org.springframework.boot");
		cp.importPackage("org.springframework.boot.actuate.endpoint");
		cp.importPackage("org.zeroturnaround.javarebel");

		ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
		// Set by the event callback and read in getEndpoints; volatile makes the set visible to
		// whichever thread next asks for the endpoints.
		ctClass.addField(CtField.make("protected volatile boolean __refresh = false;", ctClass));
		// Static, so one helper is shared by every instance of the rewritten class.
		ctClass.addField(CtField.make("protected static final MvcEndpointUtil __helper = new MvcEndpointUtil();", ctClass));

		CtMethod method = ctClass.getDeclaredMethod("afterPropertiesSet");
		method.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				String methodName = m.getMethodName();
				if (methodName.equals("beansOfTypeIncludingAncestors")) {
					// $_ is the returned map and $2 is the call's second argument, the looked-up
					// type. Filtering applies only when that type is Endpoint or a subtype.
					m.replace(
							"$_ = $proceed($$);" +
									"if (org.springframework.boot.actuate.endpoint.Endpoint.class.isAssignableFrom($2)){" +
									"  __helper.filterCollection($_.values());" +
									"}"
					);
				}
			}
		});

		for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
			// Constructors that delegate to this(...) are skipped, so registration runs once per
			// instance.
			if (constructor.callsSuper()) {
				constructor.insertAfter("JrBeanReloader.addSpringBeanEventListener(this);");
			}
		}

		// While a refresh is already pending, later events are dropped, so the helper only
		// receives the classes of the first Endpoint change before getEndpoints runs.
		ctClass.addMethod(CtNewMethod.make("public void beansMayHaveChanged(BeanChangeEvent event) { "
				+ " java.util.Set classes = event.classes; "

				+ " if (__refresh) return; "
				+ " if (BeanTypeUtil.containsType(classes, Endpoint.class)) { "
				+ "   __helper.provideChangedClasses(classes); "
				+ "   __refresh = true; "
				+ " } "
				+ "}", ctClass));

		// The flag is cleared last, so if the rebuild throws, it stays set and the next
		// getEndpoints call retries.
		ctClass.getDeclaredMethod("getEndpoints")
				.insertBefore("if (__refresh) { "
						+ " this.endpoints.clear(); "
						+ " afterPropertiesSet(); "

						+ " BeanTypeUtil.removeIllegal(this.endpoints); "
						+ " __refresh = false; "
						+ "}");
	}
}
