package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import java.util.Arrays;

import org.springframework.beans.JrComponentScanner;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;

/**
 * The scan of base packages that a web application context ran while loading its bean definitions,
 * run again on rescan so that new components in those packages get registered.
 */
public class ComponentScannerWebApplicationInitializer implements JrComponentScanner {

  private final ClassPathBeanDefinitionScanner scanner;
  private final String[] basePackages;

  public ComponentScannerWebApplicationInitializer(ClassPathBeanDefinitionScanner scanner, String[] basePackages) {
    this.scanner = scanner;
    this.basePackages = basePackages;
  }

  public void scan() {
    AnnotationBeanDefinitionManager.enterScanner((DefaultListableBeanFactory) scanner.getRegistry());
    try {
      scanner.scan(basePackages);
    } finally {
      AnnotationBeanDefinitionManager.exitScanner();
    }
  }

  public Object getSpec() {
    return Arrays.asList(basePackages);
  }
}
