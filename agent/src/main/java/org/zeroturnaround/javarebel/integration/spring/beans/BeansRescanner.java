/*
 * Re-runs the component scanners registered with a bean factory. This happens either on demand
 * through rescan or, through checkRescan, only when the scanned-class manager is dirty or the
 * SPRING_MUST_RELOAD monitor is active. A per-factory flag lets one thread scan at a time; a
 * thread that finds a scan running skips it rather than waiting. The inherited isScanning holder
 * is set for the duration of the scanners' run.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrComponentScanner;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.annotation.JrScannerManager;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.support.AtomicBoolean;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class BeansRescanner extends JrScannerManager {

  private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Spring");

  public static void checkRescan(ConfigurableListableBeanFactory bf) {
    // The cast requires the JrDefaultListableBeanFactory subclass; a factory without data is
    // skipped without logging.
    JrDefaultListableBeanFactory jrbf = (JrDefaultListableBeanFactory) bf;
    JrBeanFactoryData bfd = jrbf.getBeanFactoryData();

    if (bfd != null && (bfd.getScannedClassManager().isDirty() || MonitorUtil.isActive("SPRING_MUST_RELOAD"))) {
      rescan(jrbf);
      // The reset runs once rescan returns, including when a scan already in progress made this
      // call skip.
      bfd.getScannedClassManager().reset();
    } else if (bfd != null) {
      LOG.info("Skipped with {}", bfd.getScannedClassManager());
    }
  }

  public static void rescan(JrDefaultListableBeanFactory bf) {
    String threadName = null;

    // The thread name is fetched only for the trace messages, and only when logging is enabled.
    if (LOG.isEnabled()) {
      threadName = Thread.currentThread().getName();
    }

    AtomicBoolean scanInProgress = bf.getBeanFactoryData().getScanInProgress();

    // compareAndSet checks and claims the flag in one atomic step; the finally block releases it
    // even if scanning throws.
    if (scanInProgress.compareAndSet(false, true)) {

      LOG.trace("Starting to scan annotations <{}>", threadName);

      try {
        doRescan(bf);
      } finally {
        scanInProgress.set(false);
        LOG.trace("Finished scanning annotations <{}>", threadName);
      }
    } else {
      LOG.trace("Skipped scan <{}>", threadName);
    }
  }

  private static void doRescan(JrDefaultListableBeanFactory bf) {
    StopWatch sw = LOG.createStopWatch("BeansRescanner.doRescan");
    isScanning.set(Boolean.TRUE);

    try {
      // Iterating over an array copy keeps the loop independent of later changes to the scanner
      // collection.
      Object[] scanners = bf.getBeanFactoryData().getComponentScanners().toArray();
      for (int i = 0; i < scanners.length; i++) {
        ((JrComponentScanner) scanners[i]).scan();
      }

    } catch (Throwable e) {
      // Errors propagate, while other exceptions are logged; either one stops the loop at the
      // failing scanner.
      if (e instanceof Error) {
        throw (Error) e;
      }
      LOG.error(e);
    } finally {
      isScanning.set(Boolean.FALSE);
      sw.stop();
    }
  }

}
