package org.zeroturnaround.javarebel.integration.spring.aop;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.aopalliance.aop.Advice;
import org.springframework.aop.Advisor;
import org.springframework.aop.TargetSource;
import org.springframework.aop.aspectj.AbstractAspectJAdvice;
import org.springframework.aop.framework.AdvisedSupport;
import org.springframework.beans.JrAdvisedSupport;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class AopUtil {
	
	private static final org.zeroturnaround.javarebel.Logger LOG = LoggerFactory.getLogger("Spring-AOP");

	/**
	 * Saves the proxy factory in the reloader's map of proxy factories, keyed by target class name.
	 */
	public static void registerBeanProxyFactory(Object beanFactory, AdvisedSupport factory) {
		// Other factory or bean-factory types are ignored without error, as are bean factories
		// without a reloader.
		if (beanFactory instanceof JrDefaultListableBeanFactory 
				&& factory instanceof JrAdvisedSupport) {
			// The stopwatch is stopped in finally, so the timing closes even when a lookup below
			// throws.
			StopWatch sw = LOG.createStopWatch("AopUtil#registerBeanProxyFactory");
			try {
				JrDefaultListableBeanFactory dbf = (JrDefaultListableBeanFactory) beanFactory;
				JrBeanReloader reloader = dbf.getReloader();
				if (reloader != null && factory.getTargetSource().getTargetClass() != null) {
					Map<String, Set<Object>> proxyFactoryMap = reloader.getBeanProxyFactories();
					// A factory whose target class is unknown is not registered. Factories whose
					// targets share a class name share one entry.
					String className = factory.getTargetSource().getTargetClass().getName();
					if (proxyFactoryMap.containsKey(className)) {
						proxyFactoryMap.get(className).add(factory);
					} else {
						// The set is created for a class name on its first registration; later
						// factories for that class are added to it.
						Set<Object> factorySet = WeakUtil.createWeakIdentityHashSet();
						factorySet.add(factory);
						proxyFactoryMap.put(className, factorySet);
					}
				}
			} finally {
				sw.stop();
			}
		}
	}
	
	/**
	 * Finds suitable proxy factory if available.
	 * 
	 * @return Return found proxy factory. If no factory is available then null.
	 */
	public static AdvisedSupport findSuitableProxyFactory(AdvisedSupport advised) {
    	StopWatch sw = LOG.createStopWatch("AopUtil#findSuitableProxyFactory");
		try {
			TargetSource source = advised.getTargetSource();
			if (source != null && source.getTargetClass() != null && advised instanceof JrAdvisedSupport) {
				JrDefaultListableBeanFactory beanFactory = ((JrAdvisedSupport) advised).getBeanFactory();
				if (beanFactory != null && beanFactory.getReloader() != null) {
					// try to find if we can return saved factory
					Set<Object> proxyFactories = beanFactory.getReloader().getBeanProxyFactories()
							.get(source.getTargetClass().getName());
					if (proxyFactories != null) {
						for (Object factory : proxyFactories) {
							AdvisedSupport support = (AdvisedSupport) factory;
							// This compares by reference, so only a factory holding this exact
							// target source object matches; an equal but distinct source does not.
							if (support.getTargetSource() == source) {
								return support;
							}
						}
					}	
				}	
			}
			// Null is also returned when advised has no target source, is not a JrAdvisedSupport,
			// or lacks a bean factory or reloader.
			return null;
		} finally {
			sw.stop();
		}
	}
	
	/**
	 * Associate the Spring bean name with its set of AspectJ advice methods.
	 * 
	 * @param beanFactory
	 *            Instance of JrDefaultListableBeanFactory.
	 * @param beanName
	 *            spring bean name.
	 * @param specificInterceptors
	 *            the advisors of the bean.
	 */
	public static void registerAspectJAdviceMethods(Object beanFactory, String beanName, Object[] specificInterceptors) {
		JrBeanReloader.registerAspectJAdviceMethods(beanFactory, beanName, getAspectJAdviceMethods(specificInterceptors));
	}
	
	/**
	 * Get the AspectJ advice methods of the Spring bean.
	 * 
	 * @param specificInterceptors
	 *            the advisors of the bean.
	 * @return the set of AspectJ advice methods of the Spring bean.
	 */
	public static Set<Method> getAspectJAdviceMethods(Object[] specificInterceptors) {
		if (specificInterceptors == null) {
			// A null array yields the shared empty set, which callers must not modify.
			return Collections.emptySet();
		}
		// A HashSet keeps one entry when several advisors use the same advice method.
		Set<Method> result = new HashSet<Method>();
		for (Object advisor : specificInterceptors) {
			// Entries that are not Advisors, or whose advice is not AspectJ advice, add nothing.
			if (advisor instanceof Advisor) {
				Advice advice = ((Advisor) advisor).getAdvice();
				if (advice instanceof AbstractAspectJAdvice) {
					AbstractAspectJAdvice aa = (AbstractAspectJAdvice) advice;
					Method m = aa.getAspectJAdviceMethod();
					result.add(m);
				}
			}
		}
		return result;
	}
}
