/*
 * Rewrites the infoEndpoint method of the processed class so that an endpoint it returns which
 * implements JrBeanFactoryAware receives a bean factory.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.boot.JrBeanFactoryAware;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/**
 * Sets the bean factory to the actual endpoints when they are created
 */
public class InfoEndpointAutoConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {
	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// The imports let the injected source use short names; $_ is the returned endpoint and $1
		// the first argument, whose this$0 field is read by reflection and cast to
		// ConfigurableListableBeanFactory, while other endpoints pass through untouched.
		CBPs.process(cp, ctClass)
			.importPackage("org.springframework.beans.factory.config")
			.importClass(ReflectionUtil.class)
			.importClass(JrBeanFactoryAware.class)

			.addLoggerField("jrLogger", "Spring-Boot-Actuator")

			.insertAfter("infoEndpoint", "{"
				+ "  if ($_ instanceof JrBeanFactoryAware) {"
				+ "    ConfigurableListableBeanFactory beanFactory = (ConfigurableListableBeanFactory) ReflectionUtil.getFieldValue($1, \"this$0\");"
				+ "    ((JrBeanFactoryAware)$_).jrSetBeanFactory(beanFactory);"
				+ "  }"
				+ "}");
	}
}
