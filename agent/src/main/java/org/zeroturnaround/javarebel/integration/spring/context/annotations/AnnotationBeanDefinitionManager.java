package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import java.io.File;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.ScannedClassManager;
import org.springframework.core.annotation.JrScannerManager;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;

/**
 * Ties a component scan of a bean factory to that factory: the directories the scan visits on this
 * thread are watched by the factory's scanned-files monitor, so a class added or changed there makes
 * the next reload check rescan.
 */
public class AnnotationBeanDefinitionManager extends JrScannerManager {

  public static void enterScanner(DefaultListableBeanFactory beanFactory) {
    final FileMonitorAdapter monitor = ((JrDefaultListableBeanFactory) beanFactory).getBeanFactoryData().getScannedFilesMonitor();
    enterScanner(new ScannedClassManager() {
      public synchronized void scannedNewDir(File dir) {
        monitor.addRecursiveDir(dir);
      }
    });
  }

  public static void exitScanner() {
    JrScannerManager.exitScanner();
  }
}
