/*
 * Declares the factory contract that the reloading support in this package relies on. On top of
 * Spring's ConfigurableListableBeanFactory and BeanDefinitionRegistry, it exposes internal state:
 * the definition map, singletons, post-processors, embedded value resolvers and a lock object. It
 * also adds jr-prefixed operations for removing, destroying, populating and autowiring individual
 * beans. JrDefaultListableBeanFactoryUtil hands out instances of it from registries, readers and
 * parser contexts, or null when the underlying object does not implement it.
 */
package org.springframework.beans;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.util.StringValueResolver;
import org.springframework.beans.BeanWithDefinition;

/**
 * Wrapper for DefaultListableBeanFactory.
 */
public interface JrDefaultListableBeanFactory extends ConfigurableListableBeanFactory, BeanDefinitionRegistry {

	void preInstantiateSingletons(final List<String> newBeanNames) throws BeansException;

	List<String> getNewBeanNames() throws BeansException;

	JrBeanFactoryData getBeanFactoryData();

	Object getBeanFactoryLock();

	boolean isLocked();

	void jrRemoveBeanDefinition(String beanName);

	void jrRemoveMergedBeanDefinition(String beanName);

	void jrDestroySingleton(String beanName);

	boolean hasSingletonClass(Class<?> klass);

	boolean containsSingleton(String beanName);

	List<BeanPostProcessor> getBeanPostProcessors();

	/**
	 * Returns a JrBeanReloader, the type to which JrNonSingletonBeanSupport delegates
	 * queueClassChanged and reprocessBean.
	 */
	JrBeanReloader getReloader();

	Object jrGetLifecycleProcessor();

	Map<String, BeanDefinition> jrGetBeanDefinitionMap();

	Map<String, BeanWithDefinition> jrGetSingletons();

	void jrPopulateBean(String beanName, RootBeanDefinition beanDefinition, BeanWrapper beanWrapper);

	Object jrFindAnnotationOnBean(String beanName, Class<?> annotationType);

	void jrAutowire(String beanName, Object newBean, RootBeanDefinition mbd);

	Constructor<?>[] jrDetermineConstructorsFromBeanPostProcessors(final Class<?> beanClass,
			final String beanName) throws BeansException;

	BeanDefinition jrGetMergedLocalBeanDefinition(final String beanName) throws BeansException;

	List<StringValueResolver> getEmbeddedValueResolvers();

}
