package org.zeroturnaround.javarebel.spring;

import java.util.Set;

/**
 * An auto proxy creator that tells which advice applies to a bean, so a proxy can be built again
 * when the aspects or the bean class change.
 */
public interface JrAbstractAutoProxyCreator {

  Set jrGetAspectJAdviceMethodsForBean(Class beanClass, String beanName);

  Object[] jrGetAdvicesAndAdvisorsForBean(Class beanClass, String beanName);

  Object[] jrBuildAdvisors(String beanName, Object appliedBean);
}
