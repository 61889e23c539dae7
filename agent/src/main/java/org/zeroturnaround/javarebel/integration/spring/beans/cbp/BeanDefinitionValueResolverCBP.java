/*
 * Rewrites the resolveInnerBean method of the loaded class with Javassist. Inner-bean names are
 * adapted only when the definition is a singleton. Each createBean call first asks
 * InnerBeanTracker for an existing instance, and reports any bean it creates back to the tracker.
 * A class that does not declare resolveInnerBean is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.spring.beans.InnerBeanTracker;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BeanDefinitionValueResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

		// Make InnerBeanTracker resolvable in the inserted code
		cp.importPackage(InnerBeanTracker.class.getName());

		CtMethod method;
		try {
			method = ctClass.getDeclaredMethod("resolveInnerBean");
		}
		catch (NotFoundException e) {
			return;
		}
		method.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				String methodName = m.getMethodName();
				if ("adaptInnerBeanName".equals(methodName)) {
					// Adapt the inner bean name only for singletons, otherwise keep the original name
					m.replace("if (mbd.isSingleton()) {" +
							"  $_ = $proceed($$);" +
							"} else {" +
							"  $_ = $1;" +
							"}");
				}
				// The replacement source names mbd and beanFactory directly, so both must resolve
				// inside resolveInnerBean, as a field or a local the compiler can see. $1 and $2
				// are the first two createBean arguments, and $_ is the value the call site
				// yields.
				if ("createBean".equals(methodName)) {
					// Track created inner beans with InnerBeanTracker and reuse an existing instance if one is returned
					m.replace("Object existing = InnerBeanTracker.beforeBeanCreated(beanFactory, $1, $2);" +
							"if (existing != null) {" +
							"  $_ = existing;" +
							"} else {" +
							"  $_ = $proceed($$);" +
							"  InnerBeanTracker.afterBeanCreated(beanFactory, $1, $2, $_);" +
							"}");
				}
			}
		});

	}

}
