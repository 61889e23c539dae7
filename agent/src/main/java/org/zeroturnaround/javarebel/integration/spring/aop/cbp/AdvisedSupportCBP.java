/*
 * Rewrites the bytecode of a class that declares a methodCache field so its instances register as
 * cache cleaners, keep a bean factory, record themselves through AopUtil when advice is added, and
 * can replace their whole advisor list. A class without that field is left unchanged. Each
 * constructor that calls super registers the new instance once construction finishes. jrClearCache
 * empties methodCache, and clearAndSetAdvisors clears the advisors (and advisorKey when present)
 * before re-adding each given advisor through addAdvisor. The addAdvice hook does nothing until
 * setBeanFactory has stored a factory and the target class is known.
 */
package org.zeroturnaround.javarebel.integration.spring.aop.cbp;

import org.springframework.beans.JrAdvisedSupport;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.spring.aop.AopUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Attach CacheCleaner to AdvisedSupport instances and make them able to use
 * new Advisors and MethodInterceptors after AOP reloading.
 */
public class AdvisedSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// These imports let the injected source strings below use short names such as
		// IntegrationFactory, Advisor and JrDefaultListableBeanFactory.
		cp.importPackage("java.lang.ref");
		cp.importPackage("java.util");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.springframework.aop.Advisor");
		cp.importPackage("org.springframework.aop.framework.AdvisedSupport");
		cp.importPackage("org.springframework.beans.JrDefaultListableBeanFactory");

		try {
			// methodCache serves as the marker: the injected jrClearCache refers to it, so a class
			// without it is returned untouched.
			ctClass.getDeclaredField("methodCache");
		} catch (NotFoundException e) {
			return;
		}

		ctClass.addInterface(cp.get(CacheCleaner.class.getName()));
		ctClass.addInterface(cp.get(JrAdvisedSupport.class.getName()));

		// Add JrDefaultListableBeanFactory as member variable
		ctClass.addField(CtField.make("private JrDefaultListableBeanFactory jrBeanFactory;", ctClass));
		
		// The presence of advisorKey selects the variant that also clears advisorKey in
		// clearAndSetAdvisors and empties reduceToAdvisorKey.
		boolean spring6010 = JavassistUtil.hasDeclaredField(ctClass, "advisorKey");
		
		CtConstructor[] constructors = ctClass.getDeclaredConstructors();
		for (int i = 0; i < constructors.length; i++) {
			CtConstructor c = constructors[i];
			// Only constructors that call super register the instance, so a constructor that
			// delegates to this(...) does not register it a second time.
			if (c.callsSuper()) {
				c.insertAfter("IntegrationFactory.getInstance().addCacheCleaner($0);");
			}
		}

		// The addAdvice hook is woven only when the aopalliance Advice class can be found, because
		// the method lookup needs that parameter type.
		if (JavassistUtil.hasClass(cp, "org.aopalliance.aop.Advice")) {
			CtMethod addAdvice = ctClass.getDeclaredMethod("addAdvice",
					new CtClass[] { cp.get("org.aopalliance.aop.Advice") });
			addAdvice.insertBefore("if (this.getTargetClass() != null && jrBeanFactory != null) {  "
					+ AopUtil.class.getName() + ".registerBeanProxyFactory(jrBeanFactory, this);}");
		}
		
		if (spring6010) {
			CtMethod reduceToAdvisorKey = ctClass.getDeclaredMethod("reduceToAdvisorKey");
			reduceToAdvisorKey.setBody("{}");
		}

		ctClass.addMethod(CtNewMethod.make("public void jrClearCache() {  if (methodCache != null) {    methodCache.clear();  }}", ctClass));

		// Clear advisors and add new ones from newAdvisors
		ctClass.addMethod(CtNewMethod.make("public void clearAndSetAdvisors(Object[] newAdvisors) {  advisors.clear();"
				+ (spring6010 ? "  advisorKey.clear();" : "")
				+ "  Advisor[] advisors = (Advisor[]) newAdvisors;  for (int i = 0; i < advisors.length; i++) {    "
				+ "((AdvisedSupport) this).addAdvisor(advisors[i]);  }}", ctClass));

		// Save JrDefaultListableBeanFactory object reference for later use.
		ctClass.addMethod(CtNewMethod.make("public void setBeanFactory(JrDefaultListableBeanFactory beanFactory) {" +
				"   jrBeanFactory = beanFactory;}", ctClass));
		
		// Get JrDefaultListableBeanFactory
		ctClass.addMethod(CtNewMethod.make("public JrDefaultListableBeanFactory getBeanFactory() {" +
				"  return jrBeanFactory;}", ctClass));
	}

	protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
		// Cached bytes are keyed on the same Advice check, since that flag decides whether the
		// addAdvice hook is woven.
		return CachingPolicy.keyOnFlags(JavassistUtil.hasClass(cp, "org.aopalliance.aop.Advice"));
	}
}
