package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.JrBeanPostProcessor;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrBeanWrapper;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class BeanPostProcessorUtil {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  /**
   * Clear all registered JavaRebel-aware post processors for the given bean
   * 
   * @param bf
   *          bean factory
   * @param beanName
   *          the name of the bean whose processor list is to be cleared
   */
  public static void clearPostProcessors(JrDefaultListableBeanFactory bf, String beanName) {
    JrBeanReloader reloader = bf.getReloader();
    if (reloader == null) {
      return;
    }

    reloader.clearPostProcessors(beanName);
  }

  /**
   * Reset post-processors to fresh state
   * 
   * @param bf
   *          bean factory
   * @param beanProcessor
   *          the processor about to process this bean
   */
  public static void beforePostProcessorRun(JrDefaultListableBeanFactory bf, BeanPostProcessor beanProcessor) {
    // Only JavaRebel-aware processors are reset, and only when the factory has a reloader.
    if (!(beanProcessor instanceof JrBeanPostProcessor) || bf.getReloader() == null) {
      return;
    }

    JrBeanPostProcessor jbpp = (JrBeanPostProcessor) beanProcessor;
    jbpp.jrReset();
  }

  /**
   * Register (JavaRebel-aware) post-processor
   * 
   * @param bf
   *          bean factory
   * @param beanName
   *          bean name
   * @param beanProcessor
   *          the processor to register
   */
  public static void afterPostProcessorRun(JrDefaultListableBeanFactory bf, String beanName, BeanPostProcessor beanProcessor) {
    JrBeanReloader reloader = bf.getReloader();
    if (!(beanProcessor instanceof JrBeanPostProcessor) || reloader == null) {
      return;
    }

    JrBeanPostProcessor jbpp = (JrBeanPostProcessor) beanProcessor;

    // Registered only if the processor reports it applied to this bean, then reset so the next
    // bean starts clean.
    if (jbpp.jrWasEligible()) {
      reloader.registerPostProcessor(beanName, jbpp);
      jbpp.jrReset();
    }
  }

  /**
   * @return true if the set of post processors applicable to this bean has changed
   */
  public static boolean postProcessorsChanged(JrDefaultListableBeanFactory bf, String beanName, Object bean) {
    // Recomputes which JavaRebel-aware processors are eligible now and compares them with those
    // registered for the bean; set equality ignores order. No reloader or a null unwrapped bean
    // counts as unchanged.
    JrBeanReloader reloader = bf.getReloader();
    if (reloader == null)
      return false;

    Object unwrapped = JrBeanWrapper.unwrap(bean);
    if (unwrapped == null)
      return false;

    Class<?> beanClass = unwrapped.getClass();

    Set<JrBeanPostProcessor> jrProcessors = new HashSet<JrBeanPostProcessor>();

    List<BeanPostProcessor> postProcessors = bf.getBeanPostProcessors();
    for (BeanPostProcessor bpp : postProcessors) {
      if (!(bpp instanceof JrBeanPostProcessor)) {
        continue;
      }

      JrBeanPostProcessor jbpp = (JrBeanPostProcessor) bpp;
      // Eligibility is checked against the unwrapped class, but the original bean object is
      // passed.
      if (jbpp.jrIsEligible(beanClass, bean, beanName)) {
        jrProcessors.add(jbpp);
      }
    }

    Set<JrBeanPostProcessor> applied = reloader.getPostProcessors(beanName);
    boolean changed = !applied.equals(jrProcessors);
    if (changed) {
      log.info("Post processors changed for bean: " + beanName);
      log.info("old: " + toIdentity(applied));
      log.info("new: " + toIdentity(jrProcessors));
    }

    return changed;
  }

  /**
   * Identity strings keep the log independent of each processor's own toString.
   */
  private static List<String> toIdentity(Collection<?> objects) {
    List<String> list = new ArrayList<String>(objects.size());
    for (Object o : objects) {
      list.add(MiscUtil.identityToString(o));
    }
    return list;
  }
}
