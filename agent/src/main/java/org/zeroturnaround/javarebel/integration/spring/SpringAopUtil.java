package org.zeroturnaround.javarebel.integration.spring;

import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.Advised;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * 
 * Integration to unwrap Advised beans.
 *
 */
public class SpringAopUtil {

    /**
     * Computed once when the class loads. When Spring AOP is absent, beans are returned unchanged.
     */
    private static final boolean ENABLED = isEnabled();
    
    /**
     * @param bean a possibly Advised but otherwise non-initialized bean
     * @return the unwrapped bean, or null if any target source on the way is not static
     */
    public static Object unwrapAdvisedBean(Object bean) {
        if (ENABLED) {
            try {
                //only static target sources can be unwrapped
                while (bean instanceof Advised) {
                    TargetSource ts = ((Advised) bean).getTargetSource();
                    if (!ts.isStatic()) {
                        return null;
                    } else {
                        bean = ts.getTarget();
                    }
                }
            } catch (Exception e) {
                // After an exception, the bean unwrapped so far is returned, and it may still be
                // Advised.
                LoggerFactory.getInstance().error(e);
            }
        }
        return bean;
    }
    
    private static boolean isEnabled() {
        try {
            // A missing class surfaces as NoClassDefFoundError from loadClass and disables
            // unwrapping.
            Class c = loadClass("org.springframework.aop.framework.Advised");
            c.getName();
            return true;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }
    
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
