/*
 * Rewrites a class's bytecode with Javassist so its instances become Spring bean-change listeners
 * that hold the bean factory. When a reload event includes a class assignable to InfoContributor,
 * the infoContributors collection is rebuilt from the factory's current beans.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.beans.BeanChangeEvent;
import org.springframework.beans.JrBeanEventListener;
import org.springframework.beans.JrBeanReloader;
import org.springframework.boot.JrBeanFactoryAware;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InfoEndpointCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// Each new instance registers itself with JrBeanReloader from its constructors. Events are
		// ignored until jrSetBeanFactory supplies a factory, because __beanFactory starts null.
		// For example, with event classes {A, MyInfoContributor}, the loop stops at the second
		// class. infoContributors is then cleared and refilled with every InfoContributor bean
		// from the factory. Clearing before addAll keeps old contributor instances from staying
		// next to the new ones.
		CBPs.process(cp, ctClass)
			.importPackage("java.util")
			.importPackage("org.springframework.beans.factory.config")
			.importClass(JrBeanReloader.class)
			.importClass(BeanChangeEvent.class)
			.addLoggerField("jrLogger", "Spring-Boot-Actuator")
			.addInterface(JrBeanEventListener.class)
			.addInterface(JrBeanFactoryAware.class)
			.addField("private volatile ConfigurableListableBeanFactory __beanFactory;")
			.addMethod("public void jrSetBeanFactory(ConfigurableListableBeanFactory beanFactory) { "
					+ " __beanFactory = beanFactory;"
					+ "}")
			.insertAfterLeafCtors("{ "
					+ " JrBeanReloader.addSpringBeanEventListener(this);"
					+ "}")
			.addMethod("public void beansMayHaveChanged(BeanChangeEvent event) { "
					+ " java.util.Set classes = event.classes; "

					+ " if (__beanFactory == null)"
					+ "   return; "

					+ " Class contributorClass = org.springframework.boot.actuate.info.InfoContributor.class; "

					+ " boolean contributorsChanged = false; "
					+ " for (Iterator iter = classes.iterator(); iter.hasNext(); ) { "
					+ "   Class klass = (Class)iter.next(); "
					+ "   if (contributorClass.isAssignableFrom(klass)) { "
					+ "     contributorsChanged = true; "
					+ "     break; "
					+ "    } "
					+ " } "

					+ " if (contributorsChanged) { "
					+ "   jrLogger.info(\"Reloading info contributors\"); "

					+ "   infoContributors.clear();"
					+ "   infoContributors.addAll(__beanFactory.getBeansOfType(contributorClass).values());"
					+ " } "
					+ "}");
	}
}
