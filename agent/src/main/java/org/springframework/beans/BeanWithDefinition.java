/*
 * Pairs a bean with its root definition and lazily caches the bean's unwrapped form from
 * JrBeanWrapper.
 */
package org.springframework.beans;

import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.JrBeanWrapper;

public class BeanWithDefinition {

  private RootBeanDefinition bd;
  private final Object bean;
  /**
   * The value this means "not yet computed", so a null result from unwrap is cached too and unwrap
   * runs at most once.
   */
  private Object unwrapBean = this;

  public BeanWithDefinition(RootBeanDefinition bd, Object bean) {
    this.bd = bd;
    this.bean = bean;
  }

  public RootBeanDefinition getBeanDefinition() {
    return bd;
  }

  public void setBeanDefinition(RootBeanDefinition bd) {
    this.bd = bd;
  }
  
  public Object getBean() {
    return bean;
  }
  
  public Object getUnwrapBean() {
    if (unwrapBean == this) {
      unwrapBean = JrBeanWrapper.unwrap(bean);
    }
    return unwrapBean;
  }

}
