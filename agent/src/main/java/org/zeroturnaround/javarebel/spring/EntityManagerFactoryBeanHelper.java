package org.zeroturnaround.javarebel.spring;

/**
 * The entity manager factory bean that is building its factory on this thread, so the Hibernate
 * objects made meanwhile can find it.
 */
public class EntityManagerFactoryBeanHelper {

  private static final ThreadLocal<JrEntityManagerFactoryBean> current = new ThreadLocal<JrEntityManagerFactoryBean>();

  /**
   * null clears it.
   */
  public static void setCurrent(JrEntityManagerFactoryBean bean) {
    if (bean == null)
      current.remove();
    else
      current.set(bean);
  }

  public static JrEntityManagerFactoryBean getCurrent() {
    return current.get();
  }
}
