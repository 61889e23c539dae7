/*
 * Reloads the EJBs of a deployed application by re-running a filtered, order-sorted set of JBoss
 * deployment unit processors against the phase contexts recorded for that application. Processors
 * are collected through register(Phase, int, DeploymentUnitProcessor) until enableEjbReloading
 * sets a global flag that stops further collection. Per-application state lives in a
 * DeployedApplication keyed by the top-most deployment unit, and most public methods just delegate
 * to it. A reload starts lazily from getEjbPostConstructInterceptors or getSingleton, and it is a
 * no-op until a JrDeploymentUnitProcessorUtil has been registered.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.jboss.as.ee.component.Component;
import org.jboss.as.ee.component.ComponentView;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnitProcessor;
import org.jboss.as.server.deployment.Phase;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;

public class Jboss7EjbReloader {

  private final static Logger log = LoggerFactory.getLogger("JBoss7-EJB");

  /**
   * Global monitor held for a whole state clean-up and re-run, so reloads of different
   * applications never overlap.
   */
  private static final Object LOCK = new Object();

  /**
   * Ordered only by the processor's order number, so a holder whose order equals one already
   * present is not added.
   */
  private static SortedSet<DeploymentProcessorHolder> processors = new TreeSet<>(new Comparator<DeploymentProcessorHolder>() {
    public int compare(DeploymentProcessorHolder o1, DeploymentProcessorHolder o2) {
      return o1.order.compareTo(o2.order);
    }
  });

  static class DeploymentProcessorHolder {
    Integer order;
    DeploymentUnitProcessor unitProcessor;
  }

  /**
   * Once true, register(Phase, int, ...) returns at once for every caller; it is set by the first
   * enableEjbReloading call.
   */
  private static volatile boolean processorsRegistered = false;


  /**
   * Stays null until register(JrDeploymentUnitProcessorUtil) runs; while it is null, reload
   * returns without doing anything.
   */
  private static JrDeploymentUnitProcessorUtil deploymentUnitProcessorUtil;

  /**
   * Attachment key removed from the top-most unit before each reload; while it is null, no
   * attachment is removed.
   */
  private static Object jpaKey;

  /**
   * Weak keys let an application's entry disappear once its top-most unit is unreachable.
   */
  private static final Map<JrDeploymentUnit, DeployedApplication> appMap = Collections.synchronizedMap(new WeakHashMap<JrDeploymentUnit, DeployedApplication>());
  /**
   * Maps each non-top-most unit to its top-most ancestor, so the parent walk runs once per unit.
   */
  private static final Map<JrDeploymentUnit, JrDeploymentUnit> topUnitCahce =
      Collections.synchronizedMap(new WeakHashMap<JrDeploymentUnit, JrDeploymentUnit>());
  /**
   * Holds the top-most unit names that have reloading enabled, plus each .ear or .war name with
   * its suffix stripped.
   */
  private static final Set<String> topDeploymentUnitNames = Collections.synchronizedSet(new HashSet<String>());



  /**
   * The lookup and the insert both happen under the appMap lock, so concurrent callers for one
   * application get the same DeployedApplication.
   */
  private static DeployedApplication getDeployedApplicationData(JrDeploymentUnit jrDeploymentUnit) {
    JrDeploymentUnit top = getTopDeploumentUnit(jrDeploymentUnit);

    synchronized (appMap) {
      DeployedApplication da = appMap.get(top);
      if (da == null) {
        if (log.isTraceEnabled()) {
          log.trace("DeployedApplication is null", top);
        }
        da = new DeployedApplication();
        appMap.put(top, da);
      }
      return da;
    }
  }


  /**
   * Follows getParent until it reaches null; every parent must implement JrDeploymentUnit, or the
   * cast fails with ClassCastException.
   */
  public static JrDeploymentUnit getTopDeploumentUnit(JrDeploymentUnit key) {
    JrDeploymentUnit depUnit = topUnitCahce.get(key);
    if (depUnit != null) {
      return depUnit;
    }

    JrDeploymentUnit top = key;
    while (top.getParent() != null) {
      top = (JrDeploymentUnit) top.getParent();
    }

    // Only child units are cached; a top-most key already needs zero loop steps.
    if (top != key) {
      topUnitCahce.put(key, top);
    }
    return top;
  }

  public static void reload(JrDeploymentUnit jrDeploymentUnit) {
    if (deploymentUnitProcessorUtil == null) {
      return;
    }

    final DeployedApplication da = getDeployedApplicationData(jrDeploymentUnit);
    // The flag is checked and set under the application's own monitor, so exactly one caller
    // starts the reload; the others return at once without waiting for it.
    synchronized (da) {
      if (da.isReloadInProgress() || !da.shouldReload()) {
        return;
      }

      da.setReloadInProgress();
    }

    synchronized (LOCK) {
      // The attachment is removed before the processors run again, so they start without it.
      cleanTopMostState(jrDeploymentUnit);

      doRelaod(jrDeploymentUnit, da);
    }

  }

  private static void cleanTopMostState(JrDeploymentUnit deploymentUnit)  {
    if (jpaKey == null) {
      return;
    }
    JrDeploymentUnit top = getTopDeploumentUnit(deploymentUnit);
    top.removeAttachment(jpaKey);

  }


  private static void doRelaod(JrDeploymentUnit jrDeploymentUnit, DeployedApplication da) {
    if (log.isInfoEnabled()) {
      JrDeploymentUnit topDeploumentUnit = getTopDeploumentUnit(jrDeploymentUnit);
      log.info("reloading EJB's in the '{}' application", topDeploumentUnit.getName());
    }

    // While this is enabled, installed service controllers are recorded so that await below can
    // wait for them.
    ServiceInstallListenerHelper.setEnabled(true);
    da.beforeReloading();

    Set<DeploymentPhaseContext> phaseContextSet = da.getPhaseContextSet();
    // Runs five passes. Each pass runs only the processors whose order falls in that pass's band,
    // in ascending order; for example, order 250000 runs in pass 2.
    int phaseId = 1;
    while (phaseId < 6) {
      for (DeploymentProcessorHolder holder : processors) {
        Object deploymentUnitProcessor = holder.unitProcessor;
        if (!isCorrectPhase(phaseId, holder)) {
          continue;
        }
        // Each processor is applied to every recorded phase context. A failure is logged and the
        // loop moves on to the next context.
        for (Object phaseContext : phaseContextSet) {
          try {
            deploymentUnitProcessorUtil.invokeDeploy(deploymentUnitProcessor, phaseContext);
          } catch (Exception e) {
            log.error("can't re-run {}", deploymentUnitProcessor, e);
          }
        }
      }
      phaseId++;
    }
    // Waits for the services started by the re-run before proxies are rebuilt; setEnabled(false)
    // then empties the recorded set.
    ServiceInstallListenerHelper.await();
    da.reloadProxy();
    da.afterReloading();
    ServiceInstallListenerHelper.setEnabled(false);

    if (log.isInfoEnabled()) {
      JrDeploymentUnit topDeploumentUnit = getTopDeploumentUnit(jrDeploymentUnit);
      log.info("finished reloading EJB's in the '{}' application", topDeploumentUnit.getName());
    }
  }

  /**
   * Pass 1 takes any order below 100000, including negatives. Pass n (2–5) takes the range from
   * 10^(n+3) up to but not including 10^(n+4); for example, 5000000 falls in pass 3. Orders of
   * 1000000000 or more fall in no pass.
   */
  private static boolean isCorrectPhase(int phaseId, DeploymentProcessorHolder holder) {
    switch (phaseId) {
      case 1:
        return holder.order < 100000;
      case 2:
        return holder.order >= 100000 && holder.order < 1000000;
      case 3:
        return holder.order >= 1000000 && holder.order < 10000000;
      case 4:
        return holder.order >= 10000000 && holder.order < 100000000;
      case 5:
        return holder.order >= 100000000 && holder.order < 1000000000;
    }

    return false;
  }


  /**
   * Synchronized on the class, so concurrent registrations do not corrupt the TreeSet. The phase
   * argument only appears in the trace message.
   */
  public static synchronized void register(Phase phase, int order, DeploymentUnitProcessor unitProcessor) {
    if (processorsRegistered) {
      return;
    }
    if (!isAcceptable(unitProcessor)) {
      return;
    }

    if (log.isTraceEnabled()) {
      log.trace("register name:{ " + phase + " } phase:{} processor:{}", order, unitProcessor);
    }

    DeploymentProcessorHolder holder = new DeploymentProcessorHolder();
    holder.order = order;
    holder.unitProcessor = unitProcessor;
    processors.add(holder);
  }

  private static boolean isAcceptable(DeploymentUnitProcessor unitProcessor) {
    String name = unitProcessor.getClass().getName();
    // Accepts processors from the EE, EJB3 and JPA packages, plus five Weld, annotation-index and
    // web processors named exactly.
    if (name.startsWith("org.jboss.as.ee")
        || name.startsWith("org.jboss.as.ejb3")
        || name.startsWith("org.jboss.as.jpa")
        || "org.jboss.as.weld.deployment.processors.BeanArchiveProcessor".equals(name)
        || "org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor".equals(name)
        || "org.jboss.as.server.deployment.annotation.CompositeIndexProcessor".equals(name)
        || "org.jboss.as.server.deployment.annotation.AnnotationIndexProcessor".equals(name)
        || "org.jboss.as.web.deployment.component.WebComponentProcessor".equals(name)
    ) {

      // These three EE processors are refused even though their package matches.
      if ("org.jboss.as.ee.component.deployers.EEModuleInitialProcessor".equals(name)
          || "org.jboss.as.ee.naming.ModuleContextProcessor".equals(name)
          || "org.jboss.as.ee.naming.ApplicationContextProcessor".equals(name)
          ) {
        return false;
      }
      return true;
    }
    return false;
  }

  public static void register(JrDeploymentUnitProcessorUtil aDeploymentUnitProcessorUtil) {
    deploymentUnitProcessorUtil = aDeploymentUnitProcessorUtil;
  }


  /**
   * Sets the global flag, so from then on processor registration stops for all applications, not
   * only this one.
   */
  public static void enableEjbReloading(Object key) {
    processorsRegistered = true;
    JrDeploymentUnit jrDeploymentUnit = (JrDeploymentUnit) key;
    getDeployedApplicationData(jrDeploymentUnit).enableEjbReloading();
    recordDeploymentName(jrDeploymentUnit);
  }


  public static void register(Object key, DeploymentPhaseContext phaseContext) {
    getDeployedApplicationData((JrDeploymentUnit) key).register(phaseContext);

  }


  public static void registerEeModuleDescription(Object key, JrStateCleaner eeModuleDescription) {
    getDeployedApplicationData((JrDeploymentUnit) key).registerEeModuleDescription(eeModuleDescription);

  }

  public static boolean isReload(Object key) {
    return getDeployedApplicationData((JrDeploymentUnit) key).isReload();
  }


  public static void registerComponent(Object key, String componentName, Object postConstruct, Object preDestroy, Map interceptorFactoryMap) {
    getDeployedApplicationData((JrDeploymentUnit) key).registerComponent(componentName, postConstruct, preDestroy, interceptorFactoryMap);
  }


  public static void regiterSingletonEjb(Object key, String componentName, Object singleton) {
    getDeployedApplicationData((JrDeploymentUnit) key).regiterSingletonEjb(componentName, singleton);
  }


  /**
   * May re-run the deployment first, so the interceptors returned come from the refreshed
   * DeployedApplication.
   */
  public static Object getEjbPostConstructInterceptors(Object key, String componentName) {
    JrDeploymentUnit jrDeploymentUnit = (JrDeploymentUnit) key;
    reload(jrDeploymentUnit);
    return getDeployedApplicationData(jrDeploymentUnit).getEjbPostConstructInterceptors(componentName);
  }
  public static Object getSingleton(Object key, String componentName) {
    JrDeploymentUnit jrDeploymentUnit = (JrDeploymentUnit) key;
    reload(jrDeploymentUnit);
    return getDeployedApplicationData(jrDeploymentUnit).getSingleton(componentName);
  }
  /**
   * Unlike the post-construct lookup, this does not trigger a reload.
   */
  public static Object getEjbPreDestroyInterceptors(Object key, String componentName) {
    return getDeployedApplicationData((JrDeploymentUnit) key).getEjbPreDestroyInterceptors(componentName);
  }


  public static Map getEjbInterceptorFactoryMap(Object key, String componentName) {
    return getDeployedApplicationData((JrDeploymentUnit) key).getEjbInterceptorFactoryMap(componentName);
  }


  public static void registerDirectory(Object key, RebelSource source) {
    getDeployedApplicationData((JrDeploymentUnit) key).registerDirectory(source);
  }


  public static void registerDirectory(Object key, File dir) {
    getDeployedApplicationData((JrDeploymentUnit) key).registerDirectory(dir);

  }


  /**
   * One key is shared by all applications, and the last call wins.
   */
  public static void registerAttachableKey(Object key) {
    jpaKey = key;
  }


  public static void registerModule(Object key, JrModule jrModule) {
    DeployedApplication da = getDeployedApplicationData((JrDeploymentUnit) key);
    da.registerModule(jrModule);

  }


  public static void registerView(JrDeploymentUnitHolder holder, Class<?> componentClass,
                           org.jboss.as.ee.component.ComponentView view) {

    JrDeploymentUnit du = (JrDeploymentUnit) holder.getDeploymentUnit();
    DeployedApplication da = getDeployedApplicationData(du);
    da.registerView(componentClass, view);
  }


  public static void replaceComponentReferencesInViews(Object key, Class<?> componentClass, org.jboss.as.ee.component.Component component) {
    DeployedApplication da = getDeployedApplicationData((JrDeploymentUnit) key);
    da.replaceComponentReferencesInViews(componentClass, component);
  }


  /**
   * For example, a top-most unit named "app.ear" records both "app.ear" and "app".
   */
  private static void recordDeploymentName(JrDeploymentUnit jrDeploymentUnit) {
    JrDeploymentUnit top = getTopDeploumentUnit(jrDeploymentUnit);
    String name = top.getName();

    topDeploymentUnitNames.add(name);

    if (name.endsWith(".ear") || name.endsWith(".war")) {
      String anotherName = name.substring(0, name.length() - 4);
      topDeploymentUnitNames.add(anotherName);
    }
  }


  /**
   * Matches exact strings only, against the names added by recordDeploymentName.
   */
  public static boolean isSynchronousMode(String moduleName) {
    return topDeploymentUnitNames.contains(moduleName);
  }
}
