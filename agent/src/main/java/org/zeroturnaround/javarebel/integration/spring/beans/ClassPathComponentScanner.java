package org.zeroturnaround.javarebel.integration.spring.beans;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.springframework.beans.JrComponentScanner;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.JrScannerContext;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;

/**
 * The component scan of a ClassPathBeanDefinitionScanner (a &lt;context:component-scan&gt; or @ComponentScan) over its
 * base packages, kept by the factory it scans into so that BeansRescanner runs it again; the directories that the
 * scan visits go to the factory's scanned files monitor, whose changes start that rescan.
 */
public class ClassPathComponentScanner implements JrComponentScanner {

  private static final Logger LOG = LoggerFactory.getLogger("Spring");

  private final ClassPathBeanDefinitionScanner scanner;
  private final String[] basePackages;

  public ClassPathComponentScanner(ClassPathBeanDefinitionScanner scanner, String[] basePackages) {
    this.scanner = scanner;
    this.basePackages = basePackages;
  }

  /**
   * Before doScan: a first scan (not a rescan) is kept by the factory; the directories scanned are collected.
   */
  public static void enter(Object registry, ClassPathBeanDefinitionScanner scanner, String[] basePackages) {
    if (registry instanceof JrDefaultListableBeanFactory && !BeansRescanner.isScanning()) {
      ((JrDefaultListableBeanFactory) registry).getBeanFactoryData().addComponentScanner(new ClassPathComponentScanner(scanner, basePackages));
    }
    JrScannerContext.enter();
  }

  /**
   * After doScan: the directories scanned are watched for new and changed classes.
   */
  public static void exit(Object registry) {
    Collection dirs = JrScannerContext.exit();
    if (dirs == null || !(registry instanceof JrDefaultListableBeanFactory)) {
      return;
    }
    FileMonitorAdapter monitor = ((JrDefaultListableBeanFactory) registry).getBeanFactoryData().getScannedFilesMonitor();
    for (Iterator i = dirs.iterator(); i.hasNext();) {
      File dir = (File) i.next();
      LOG.info("Watching scanned directory {}", dir);
      monitor.addRecursiveDir(dir);
    }
  }

  public void scan() {
    scanner.scan(basePackages);
  }

  public Object getSpec() {
    return Arrays.asList(basePackages);
  }
}
