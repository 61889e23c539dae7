/*
 * Logs and records the Spring AOP version in use, at most once for as long as the static flag
 * stays set. reportAopInUse runs three checks in order: it returns if the flag is already set, if
 * the bean class is not reloadable, or if no advisor counts as AOP advice. Only after all three
 * pass does it set the flag, read the version from the proxy creator's package and send it to the
 * log and the statistics collector. Any exception along the way is logged and not passed to the
 * caller.
 */
package org.zeroturnaround.javarebel.integration.spring.aop;

import java.lang.reflect.Method;

import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJPointcutAdvisor;
import org.springframework.aop.aspectj.InstantiationModelAwarePointcutAdvisor;
import org.springframework.aop.aspectj.annotation.AspectMetadata;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

public class SpringAopFacade
{
  private static final Logger log = LoggerFactory.getLogger("Spring-AOP");

  /**
   * Shared by all callers. Once it is true, every later reportAopInUse call returns at the first
   * check.
   */
  private static volatile boolean aopUsageReported = false;
  
  public static void reportAopInUse(Class<?> proxyCreatorClass, Class<?> beanClass, Advisor[] advisors) {
    try {
      if (aopUsageReported) {
        return;
      }
      
      if (!ReloaderFactory.getInstance().isReloadableClass(beanClass)) {
        return;
      }
      
      if (!hasAopAdvisors(advisors)) {
        return;
      }

      // The flag is set before the version lookup, so if the lookup throws, the report is still
      // not tried again.
      aopUsageReported = true;
      
      String version = getSpringAopVersion(proxyCreatorClass);
      
      log.info("Spring AOP version in use: " + version);
      StatisticsCollectorFactory.getInstance().addFrameworkStatisticsItem("spring-aop", version);
    } catch (Exception e) {
      log.error("Failed to detect Spring AOP version.", e);
    }
  }
  
  /**
   * Returns true at the first qualifying advisor. An InstantiationModelAwarePointcutAdvisor counts
   * only if its aspect class is reloadable. An AspectJPointcutAdvisor always counts. A null or
   * empty array gives false.
   */
  private static boolean hasAopAdvisors(Advisor[] advisors) {
    if (advisors != null) {
      for (int i = 0; i < advisors.length; i++) {
        Advisor advisor = advisors[i];
        
        if (advisor instanceof InstantiationModelAwarePointcutAdvisor) {
          AspectMetadata metadata = getAspectMetadata(advisor);
          
          if (metadata != null) {
            Class<?> aspectClass = metadata.getAspectClass();
            if (ReloaderFactory.getInstance().isReloadableClass(aspectClass)) {
              return true;
            }
          }
        } else if (advisor instanceof AspectJPointcutAdvisor) {
          return true;
        }
      }
    }
    
    return false;
  }
  
  private static AspectMetadata getAspectMetadata(Advisor advisor) {
    try {
      // Looked up by name on the advisor's runtime class. If the lookup or the call fails, the
      // error is logged and null is returned, and hasAopAdvisors skips that advisor.
      Method method = advisor.getClass().getMethod("getAspectMetadata");
      method.setAccessible(true);
      return (AspectMetadata) method.invoke(advisor);
    } catch (Exception e) {
      log.error("Failed to get aspect metadata", e);
      return null;
    }
  }
  
  private static String getSpringAopVersion(Class<?> proxyCreatorClass) {
    
    String version = null;
    // If the class's package has no implementation version, for example a jar whose manifest lacks
    // that entry, the result is "unidentified".
    Package pkg = proxyCreatorClass.getPackage();
    if (pkg != null) {
      version = pkg.getImplementationVersion();
    }
    
    if (version == null) {
      version = "unidentified";
    }
    
    return version;
  }

}
