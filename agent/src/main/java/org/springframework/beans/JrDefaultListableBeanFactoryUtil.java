/*
 * Resolves a JrDefaultListableBeanFactory from a parser context, a bean definition reader or a
 * registry, and returns null whenever the resolved object is not one. Readers go through
 * getRegistry when BeanDefinitionReader declares it, and otherwise through a reflective
 * getBeanFactory call.
 */
package org.springframework.beans;

import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.ParserContext;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class JrDefaultListableBeanFactoryUtil {

	private static final Logger LOG = LoggerFactory.getInstance().prefix("Spring");

	/**
	 * Computed once at class initialization, so the reflective method check is not repeated on
	 * each lookup.
	 */
	private static final boolean hasGetRegistryMethod = hasGetRegistryMethod();

	public static JrDefaultListableBeanFactory getBeanFactory(ParserContext parserContext) {
		return getBeanFactory(parserContext.getRegistry());
	}

	public static JrDefaultListableBeanFactory getBeanFactory(BeanDefinitionReader bdr) {
		if (hasGetRegistryMethod) {
			return getBeanFactory(bdr.getRegistry());
		} else {
			return getBeanFactoryByGetBeanFactory(bdr);
		}
	}

	/**
	 * A JrGenericApplicationContext is unwrapped to its default factory first; any other registry
	 * must itself implement the interface.
	 */
	public static JrDefaultListableBeanFactory getBeanFactory(BeanDefinitionRegistry registry) {
		Object o = registry;
		if (o instanceof JrGenericApplicationContext) {
			o = ((JrGenericApplicationContext) o).getDefaultListableBeanFactory();
		}
		if (o instanceof JrDefaultListableBeanFactory) {
			return (JrDefaultListableBeanFactory) o;
		} else {
			return null;
		}
	}

	private static JrDefaultListableBeanFactory getBeanFactoryByGetBeanFactory(BeanDefinitionReader bdr) {
		try {
			// getMethod finds only public methods on the reader's runtime class; any reflection
			// failure is logged and yields null.
			Object beanFactory = bdr.getClass().getMethod("getBeanFactory").invoke(bdr);
			if (!(beanFactory instanceof JrDefaultListableBeanFactory)) {
				return null;
			}
			return (JrDefaultListableBeanFactory) beanFactory;
		} catch (Exception e) {
			LOG.error(e);
			return null;
		}
	}

	private static boolean hasGetRegistryMethod() {
		try {
			// Both a missing method and a SecurityException count as absent, which selects the
			// getBeanFactory fallback.
			BeanDefinitionReader.class.getMethod("getRegistry");
			return true;
		} catch (SecurityException e) {
			return false;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}
}
