/*
 * Contract for replacing an object's advisors wholesale and linking it to a
 * JrDefaultListableBeanFactory.
 */
package org.springframework.beans;

public interface JrAdvisedSupport {

  void clearAndSetAdvisors(Object[] array);

  void setBeanFactory(JrDefaultListableBeanFactory beanFactory);

  JrDefaultListableBeanFactory getBeanFactory();

}
