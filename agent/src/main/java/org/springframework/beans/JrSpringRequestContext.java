/*
 * Reaches Spring web's RequestContextHolder by reflection, so it loads even when those classes are
 * absent. The static initializer looks up the getter and setter once; if lookup fails,
 * getRequestAttributes returns null and setRequestAttributes does nothing.
 * JrNonSingletonBeanSupport uses the pair to capture attributes at registration and to swap them
 * in around reprocessing.
 */
package org.springframework.beans;

import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class JrSpringRequestContext {

	private static final Logger log = LoggerFactory.getLogger("Spring");

	private static final Method getRequestAttributes;
	private static final Method setRequestAttributes;

	static {
		// Temporaries let each final field be assigned exactly once; if the setter lookup throws
		// after the getter was found, the getter still works and only the setter stays null.
		Method getRequestAttributesTemp = null;
		Method setRequestAttributesTemp = null;

		try {
			Class classRequestContextHolder = Class.forName("org.springframework.web.context.request.RequestContextHolder");

			getRequestAttributesTemp = classRequestContextHolder.getDeclaredMethod("getRequestAttributes");
			setRequestAttributesTemp = getRequestAttributesMethod(classRequestContextHolder);

		} catch (Exception e) {
			log.info("JrSpringRequestContext initialization failed with ", e);
		}

		getRequestAttributes = getRequestAttributesTemp;
		setRequestAttributes = setRequestAttributesTemp;
	}

	public static Object getRequestAttributes() {

		try {
			if (getRequestAttributes == null) {
				return null;
			}
			return getRequestAttributes.invoke(null);
		} catch (Exception e) {
			log.info("Failed getting request attributes", e);
			return null;
		}
	}

	public static void setRequestAttributes(Object requestAttributes) {

		try {
			if (setRequestAttributes == null) {
				return;
			}
			// Static method, so the target is null; the boolean argument passed is false.
			setRequestAttributes.invoke(null, requestAttributes, Boolean.FALSE);
		} catch (Exception e) {
			log.info("Failed setting request attributes", e);
		}
	}

	/**
	 * Tries the AbstractRequestAttributes signature first, then the RequestAttributes one; if
	 * AbstractRequestAttributes cannot be loaded, the ClassNotFoundException propagates and no
	 * setter is found.
	 */
	private static Method getRequestAttributesMethod(Class classRequestContextHolder) throws
			ClassNotFoundException, NoSuchMethodException {

		Class classAbstractRequestAttributes = Class.forName("org.springframework.web.context.request.AbstractRequestAttributes");
		try {
			return classRequestContextHolder.getDeclaredMethod("setRequestAttributes", classAbstractRequestAttributes, boolean.class);
		} catch (NoSuchMethodException e2) {
			Class classRequestAttributes = Class.forName("org.springframework.web.context.request.RequestAttributes");
			return classRequestContextHolder.getDeclaredMethod("setRequestAttributes", classRequestAttributes, boolean.class);
		}
	}
}
