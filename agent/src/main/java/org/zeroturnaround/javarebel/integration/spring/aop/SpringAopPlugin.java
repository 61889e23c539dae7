/*
 * Plugin that hooks Spring AOP classes as they load. checkDependencies enables it only when the
 * core Spring AOP types can be found and the Grails classes it tests for cannot. preinit first
 * runs AdviceBeanWrapper's static setup. It then maps Spring AOP class names to bytecode
 * processors, registered under this plugin's own class loader, so each processor runs when the
 * named class is loaded. The remaining methods return fixed metadata: an id and a name, with null
 * for description, author and website.
 */
package org.zeroturnaround.javarebel.integration.spring.aop;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.aop.cbp.AbstractAdvisingBeanPostProcessorCBP;
import org.zeroturnaround.javarebel.integration.spring.aop.cbp.AbstractAutoProxyCreatorCBP;
import org.zeroturnaround.javarebel.integration.spring.aop.cbp.AbstractSingletonProxyFactoryBeanCBP;
import org.zeroturnaround.javarebel.integration.spring.aop.cbp.AdvisedSupportCBP;
import org.zeroturnaround.javarebel.integration.spring.aop.cbp.AnnotationAwareAspectJAutoProxyCreatorCBP;
import org.zeroturnaround.javarebel.integration.spring.aop.cbp.AopUtilsCBP;
import org.zeroturnaround.javarebel.integration.spring.aop.cbp.AspectJExpressionPointcutCBP;
import org.zeroturnaround.javarebel.integration.spring.aop.cbp.AutoProxyUtilsCBP;
import org.zeroturnaround.javarebel.integration.spring.aop.cbp.BeanFactoryAspectJAdvisorsBuilderCBP;
import org.zeroturnaround.javarebel.integration.spring.aop.cbp.DynamicAdvisedInterceptorCBP;
import org.zeroturnaround.javarebel.integration.spring.aop.cbp.InfrastructureAdvisorAutoProxyCreatorCBP;

/**
 * SpringAopPlugin integrates with Spring AOP
 *
 */
public class SpringAopPlugin implements Plugin
{
  private static final Logger LOG = LoggerFactory.getInstance().prefix("Spring-AOP");

  public void preinit() {
    // Calling this forces AdviceBeanWrapper's static initializer to run. That initializer
    // registers the shared unwrapper instance and its class loader destruction listener before any
    // processors are registered.
    AdviceBeanWrapper.init();

    Integration integration = IntegrationFactory.getInstance();
    // Every processor below is registered against this loader, the one that loaded the plugin
    // classes.
    ClassLoader cl = SpringAopPlugin.class.getClassLoader();
    integration.addIntegrationProcessor(cl, "org.springframework.aop.framework.AdvisedSupport" , new AdvisedSupportCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.aop.framework.autoproxy.AutoProxyUtils" , new AutoProxyUtilsCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.aop.aspectj.AspectJExpressionPointcut" , new AspectJExpressionPointcutCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.aop.framework.AbstractSingletonProxyFactoryBean", new AbstractSingletonProxyFactoryBeanCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.aop.framework.autoproxy.AbstractAutoProxyCreator", new AbstractAutoProxyCreatorCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.aop.framework.AbstractAdvisingBeanPostProcessor", new AbstractAdvisingBeanPostProcessorCBP());
    // A single processor instance is shared by both auto proxy creator classes in this array.
    integration.addIntegrationProcessor(cl,
      new String[] {
        "org.springframework.aop.framework.autoproxy.InfrastructureAdvisorAutoProxyCreator",
        "org.springframework.aop.aspectj.autoproxy.AspectJAwareAdvisorAutoProxyCreator"
      },
      new InfrastructureAdvisorAutoProxyCreatorCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.aop.aspectj.annotation.AnnotationAwareAspectJAutoProxyCreator", new AnnotationAwareAspectJAutoProxyCreatorCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.aop.aspectj.annotation.BeanFactoryAspectJAdvisorsBuilder", new BeanFactoryAspectJAdvisorsBuilderCBP());
    // A nested class is named in its binary form, with '$' between outer and inner class names.
    integration.addIntegrationProcessor(cl, "org.springframework.aop.framework.CglibAopProxy$DynamicAdvisedInterceptor", new DynamicAdvisedInterceptorCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.aop.support.AopUtils", new AopUtilsCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs)
  {
    // All four conditions must hold. For example, a project with Spring AOP on the class path that
    // also contains the Grails ForkedGrailsProcess class gets false here, and the plugin stays
    // inactive.
    return crs.getClassResource("org.springframework.aop.TargetSource") != null &&
           crs.getClassResource("org.springframework.aop.framework.Advised") != null &&
           crs.getClassResource("org.codehaus.groovy.grails.cli.fork.ForkedGrailsProcess") == null &&
           crs.getClassResource("org.codehaus.groovy.grails.core.io.SpringResource") == null
       ;
  }

  public String getId() {
    // This id is distinct from the display name returned by getName.
    return "spring_plugin";
  }

  public String getName() {
    return "Spring AOP Plugin";
  }

  public String getDescription() {
    // No description is given. Author and website below are null as well.
    return null;
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
