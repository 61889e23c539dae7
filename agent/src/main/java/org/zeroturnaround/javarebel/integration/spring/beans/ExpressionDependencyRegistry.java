package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Remembers which beans reference other beans by name inside expressions (#{someBean.value}).
 * Spring does not record such references as dependencies, so a bean whose expression named a
 * destroyed bean would keep the old value.
 */
public class ExpressionDependencyRegistry {

  /**
   * The bean being populated on this thread.
   */
  private final ThreadLocal<String> activeBeanName = new ThreadLocal<String>();

  /**
   * Referenced bean name to the names of the beans whose expressions reference it.
   */
  private final Map<String, Set<String>> dependents = new HashMap<String, Set<String>>();

  public void setActiveBeanName(String beanName) {
    if (beanName == null) {
      activeBeanName.remove();
    } else {
      activeBeanName.set(beanName);
    }
  }

  /**
   * Records the active bean of this thread as depending on the referenced bean.
   */
  public void registerBeanNameAsDependencyToActiveBean(String referencedName) {
    String active = activeBeanName.get();
    if (active == null || referencedName == null || active.equals(referencedName)) {
      return;
    }
    synchronized (dependents) {
      Set<String> names = dependents.get(referencedName);
      if (names == null) {
        names = new LinkedHashSet<String>();
        dependents.put(referencedName, names);
      }
      names.add(active);
    }
  }

  /**
   * Adds to the list the beans whose expressions reference the bean, each once.
   */
  public void populateList(String beanName, List dependent) {
    synchronized (dependents) {
      Set<String> names = dependents.get(beanName);
      if (names == null) {
        return;
      }
      for (String name : names) {
        if (!dependent.contains(name)) {
          dependent.add(name);
        }
      }
    }
  }

  /**
   * Forgets the bean, both as a referenced bean and as a referencing one.
   */
  public void unregisterBeanName(String beanName) {
    synchronized (dependents) {
      dependents.remove(beanName);
      for (Iterator<Set<String>> it = dependents.values().iterator(); it.hasNext();) {
        Set<String> names = it.next();
        names.remove(beanName);
        if (names.isEmpty()) {
          it.remove();
        }
      }
    }
  }
}
