/*
 * Static coordinator for reloading EJBs on JBoss 7. While deploying, register(Phase, int,
 * processor) collects accepted deployment unit processors sorted by order, until the first
 * enableEjbReloading call freezes that list. The other register methods store per-application data
 * in a DeployedApplication kept for each top-level deployment unit. The static initializer
 * installs EjbRequesListener, so each request calls reload(context). That call finds the unit
 * registered for the web context and refreshes its module metadata. If the application reports a
 * reload is due, it re-runs the processors phase by phase on the stored phase contexts under one
 * global lock. Nothing reloads until register(JrDeploymentUnitProcessorUtil) has supplied the
 * utility.
 */
package org.zeroturnaround.javarebel.jboss7.as.helpers.ejb;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.DeploymentUnitProcessor;
import org.jboss.as.server.deployment.Phase;
import org.jboss.vfs.VirtualFile;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.jboss7.as.contracts.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss7.as.contracts.JrDeploymentUnitProcessorUtil;
import org.zeroturnaround.javarebel.jboss7.as.contracts.JrModule;
import org.zeroturnaround.javarebel.jboss7.as.contracts.JrServletReinjector;
import org.zeroturnaround.javarebel.jboss7.as.contracts.JrStateCleaner;
import org.zeroturnaround.javarebel.jboss7.as.helpers.service.ServiceInstallListenerHelper;

public class Jboss7EjbReloader {
    private static final Logger log = LoggerFactory.getLogger("JBoss7-EJB");

    /**
     * Serialises doReload across all applications, so only one reload runs at a time.
     */
    private static final Object LOCK = new Object();

    /**
     * Holders are compared only by order, so holders with equal order compare as equal and only
     * the first processor registered with a given order is kept.
     */
    private static SortedSet<DeploymentProcessorHolder> processors = new TreeSet(new Comparator<DeploymentProcessorHolder>() {

        public int compare(DeploymentProcessorHolder h1, DeploymentProcessorHolder h2) {
            return h1.order.compareTo(h2.order);
        }
    });

    static {
        // Runs once when the class is initialised, so the listener is added a single time.
        RequestIntegrationFactory.getInstance().addRequestListener(new EjbRequesListener());
    }

    static class DeploymentProcessorHolder{
      Integer order;
      DeploymentUnitProcessor unitProcessor;
    }

    /**
     * Once set by enableEjbReloading, further processor registrations are ignored for every
     * application.
     */
    private static volatile boolean processorsRegistered = false;


    /**
     * Stays null until register(JrDeploymentUnitProcessorUtil) is called. While it is null, reload
     * returns at once.
     */
    private static JrDeploymentUnitProcessorUtil deploymentUnitProcessorUtil;


    /**
     * Weak keys let an entry go once its top-level unit is no longer strongly reachable.
     */
    private static final Map<JrDeploymentUnit,DeployedApplication> appMap = Collections.synchronizedMap(new WeakHashMap());
    private static final Map<Object,JrDeploymentUnit> webContextMap = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Caches child unit to top unit. Top-level units are not stored, because for them top equals
     * the key.
     */
    private static final Map<JrDeploymentUnit,JrDeploymentUnit> topUnitCahce = Collections.synchronizedMap(new WeakHashMap());

    /**
     * Creates the entry on demand under the map's lock, so two threads asking for the same
     * application share one instance. Getters that go through here therefore also create entries.
     */
    private static DeployedApplication getDeployedApplicationData(JrDeploymentUnit jrDeploymentUnit) {
      StopWatch sw = log.createStopWatch("Jboss7Ejb.getDeployedApplicationData");
      try {
        JrDeploymentUnit top = getTopDeploumentUnit(jrDeploymentUnit);
        synchronized(appMap) {
          DeployedApplication da = (DeployedApplication) appMap.get(top);
          if (da == null) {
            if (log.isTraceEnabled()) {
              log.trace("DeployedApplication is null", top);
            }
            da = new DeployedApplication();
            appMap.put(top, da);
          }
          return da;
        }
      } finally {
        if (sw != null) sw.stop();
      }
    }

    /**
     * Walks getParent until null, assuming each parent also implements JrDeploymentUnit. For a war
     * inside an ear, war.getParent() is the ear and the ear's parent is null, so the ear is
     * returned and war to ear is cached.
     */
    private static JrDeploymentUnit getTopDeploumentUnit(JrDeploymentUnit key) {
      StopWatch sw = log.createStopWatch("Jboss7Ejb.getTopDeploumentUnit");
      try {
        synchronized(topUnitCahce) {
          JrDeploymentUnit top = (JrDeploymentUnit) topUnitCahce.get(key);
          if (top == null) {
            top = key;

            while (top.getParent() != null) {
              top = (JrDeploymentUnit) top.getParent();
            }

            if (top != key) {
              topUnitCahce.put(key, top);
            }
          }

          return top;
        }
      } finally {
        if (sw != null) sw.stop();
      }
    }

    /**
     * A context never passed to registerWebContext is logged as a warning and causes no reload.
     */
    public static void reload(Object context) {
      JrDeploymentUnit jrDeploymentUnit = (JrDeploymentUnit)webContextMap.get(context);
      if(jrDeploymentUnit==null){
          log.warn("can't find deploymentUnit for context {}",context);
          return;
      }
      reload(jrDeploymentUnit);
    }
    /**
     * The in-progress check and set happen together under the application's lock, so of several
     * concurrent requests only one goes on to doReload and the rest return.
     */
    private static void reload(JrDeploymentUnit jrDeploymentUnit) {
      if(deploymentUnitProcessorUtil==null || jrDeploymentUnit==null)
          return;
      StopWatch sw = log.createStopWatch("Jboss7Ejb.reload");
      try {
        // Runs on every request before the reload check, whether or not a reload follows.
        refreshModuleMetadata(jrDeploymentUnit);
        DeployedApplication da = getDeployedApplicationData(jrDeploymentUnit);
                synchronized(da) {
                    if(da.isReloadInProgress()) {
                        return;
                    }

                    if(!da.shouldReload()) {
                        return;
                    }
                    else {
                        da.setReloadInProgress();
                    }
                }

                synchronized(LOCK) {
                    doReload(jrDeploymentUnit, da);
                }
            }
            finally {
          if(sw!=null) sw.stop();
            }

        }

        /**
         * Install listening is turned on before the cleaners and processors run. await is called
         * after the processors and before servlets are reinjected, and listening is turned off
         * only after afterReloading.
         */
        private static void doReload(JrDeploymentUnit jrDeploymentUnit, DeployedApplication da) {
            if(log.isInfoEnabled()) {
                JrDeploymentUnit topDeploumentUnit = getTopDeploumentUnit(jrDeploymentUnit);
                log.info("reloading EJB's in the \'{}\' application", topDeploumentUnit.getName());
            }

            ServiceInstallListenerHelper.setEnabled(true);
            da.beforeReloading();
            runDeployProcessors(da);
            ServiceInstallListenerHelper.await();
            da.reloadProxy();
            da.afterReloading();
            ServiceInstallListenerHelper.setEnabled(false);
            if(log.isInfoEnabled()) {
                JrDeploymentUnit topDeploumentUnit = getTopDeploumentUnit(jrDeploymentUnit);
                log.info("finished reloading EJB\'s in the \'{}\' application", topDeploumentUnit.getName());
            }
        }

        /**
         * Processors run in five passes split by order, ascending within each pass, and each
         * processor runs against every stored phase context. For example, order 150000 runs in
         * pass 2, after all orders below 100000. Orders of 1000000000 or more match no pass and
         * are never run. A failing processor is logged and the loop goes on.
         */
        private static void runDeployProcessors(DeployedApplication da) {
            Set<DeploymentPhaseContext> phaseContextSet = da.getPhaseContextSet();
            for (int phaseId = 1; phaseId < 6; phaseId++) {
                for (DeploymentProcessorHolder holder : processors) {
                    Object deploymentUnitProcessor = holder.unitProcessor;
                    if (!isCorrectPhase(phaseId, holder)) continue;
                    for (Object phaseContext : phaseContextSet) {
                        try {
                            deploymentUnitProcessorUtil.invokeDeploy(deploymentUnitProcessor, phaseContext);
                        } catch (Exception e) {
                            log.error("can't re-run {}", deploymentUnitProcessor, e);
                        }
                    }
                }
            }
        }

        /**
         * Modules that do not implement JrModule are logged with their identity and skipped.
         */
        private static void refreshModuleMetadata(JrDeploymentUnit jrDeploymentUnit) {
            Set<Object> modules = deploymentUnitProcessorUtil.getAllDeploymentModules(jrDeploymentUnit);
            for(Object module:modules) {
                if(module instanceof JrModule){
                    JrModule jrModule = (JrModule) module;
                    jrModule.refreshClassLoaderMetadata();

                } else {
                    log.warn("won't refresh metadata in module {}:{}", MiscUtil.identityToString(module), module);
                }
            }
        }

    /**
     * Resolves to the top-level unit, so undeploying any child clears the whole application's
     * data. Unknown units are ignored.
     */
    public static void undeploy(Object key) {
      JrDeploymentUnit jrDeploymentUnit = (JrDeploymentUnit)key;
      jrDeploymentUnit = getTopDeploumentUnit(jrDeploymentUnit);
      DeployedApplication da = (DeployedApplication)appMap.get(jrDeploymentUnit);
      if(da==null)
        return;

      da.undeploy();
      appMap.remove(jrDeploymentUnit);
    }
    
    /**
     * Buckets are powers of ten: under 100000, then up to each next tenfold bound, ending below
     * 1000000000. Negative orders fall in pass 1.
     */
    private static boolean isCorrectPhase(int phaseId, DeploymentProcessorHolder holder) {
        switch (phaseId) {
            case 1:
                return holder.order.intValue() < 100_000;
            case 2:
                return holder.order.intValue() >= 100_000 && holder.order.intValue() < 1_000_000;
            case 3:
                return holder.order.intValue() >= 1_000_000 && holder.order.intValue() < 10_000_000;
            case 4:
                return holder.order.intValue() >= 10_000_000 && holder.order.intValue() < 100_000_000;
            case 5:
                return holder.order.intValue() >= 100_000_000 && holder.order.intValue() < 1_000_000_000;
            default:
                return false;
        }
    }

    /**
     * Synchronized on the class, so concurrent registrations do not corrupt the TreeSet. The phase
     * is used only in the trace message.
     */
    public static synchronized void register(Phase _phase, int order, DeploymentUnitProcessor unitProcessor) {
      if(processorsRegistered || !isAcceptable(unitProcessor))
        return;
      if(log.isTraceEnabled()){
        log.trace("register name:{ "+_phase+" } phase:{} processor:{}",order,unitProcessor);
      }
      DeploymentProcessorHolder holder = new DeploymentProcessorHolder();
      holder.order = order;
      holder.unitProcessor = unitProcessor;
      processors.add(holder);
    }

    /**
     * Accepts classes in the ee and ejb3 packages plus the listed JPA, Weld, annotation index and
     * web component processors. The five named ee processors are excluded.
     */
    private static boolean isAcceptable(DeploymentUnitProcessor unitProcessor) {
      String name = unitProcessor.getClass().getName();
        if ((
                name.startsWith("org.jboss.as.ee")
                        || name.startsWith("org.jboss.as.ejb3")
                        || "org.jboss.as.jpa.processor.JPAInterceptorProcessor".equals(name)
                        || "org.jboss.as.jpa.processor.JPAAnnotationProcessor".equals(name)
                        || "org.jboss.as.jpa.processor.JPAAnnotationParseProcessor".equals(name)
                        || "org.jboss.as.weld.deployment.processors.BeanArchiveProcessor".equals(name)
                        || "org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor".equals(name)
                        || "org.jboss.as.server.deployment.annotation.CompositeIndexProcessor".equals(name)
                        || "org.jboss.as.server.deployment.annotation.AnnotationIndexProcessor".equals(name)
                        || "org.jboss.as.web.deployment.component.WebComponentProcessor".equals(name)
                        || "org.wildfly.extension.undertow.deployment.WebComponentProcessor".equals(name)
        )
        && !(
                "org.jboss.as.ee.component.deployers.EEModuleInitialProcessor".equals(name)
                        || "org.jboss.as.ee.naming.ModuleContextProcessor".equals(name)
                        || "org.jboss.as.ee.naming.ApplicationContextProcessor".equals(name)
                        || "org.jboss.as.ee.concurrent.deployers.EEConcurrentContextProcessor".equals(name)
                        || "org.jboss.as.ee.structure.EarStructureProcessor".equals(name)

        )
                ){
                    return true;
        }
      return false;
    }

    /**
     * The last call wins. Calling this is what lets reload and refreshModuleMetadata run.
     */
    public static void register(JrDeploymentUnitProcessorUtil deploymentUnitProcessorUtil) {
        Jboss7EjbReloader.deploymentUnitProcessorUtil = deploymentUnitProcessorUtil;
    }

    /**
     * The unit must implement JrDeploymentUnit, or the cast throws ClassCastException.
     */
    public static void registerWebContext(Object context, DeploymentUnit deploymentUnit) {
      webContextMap.put(context, (JrDeploymentUnit)deploymentUnit);
    }

    /**
     * Freezes the processor list for all applications and marks only this application's deployment
     * as done.
     */
    public static void enableEjbReloading(Object key) {
        processorsRegistered = true;
        JrDeploymentUnit jrDeploymentUnit = (JrDeploymentUnit)key;
        getDeployedApplicationData(jrDeploymentUnit).enableEjbReloading();
    }

    /**
     * This and the delegating methods below cast the key to JrDeploymentUnit and act on the
     * top-level application's data, creating it if absent.
     */
    public static void register(Object key, DeploymentPhaseContext phaseContext) {
      getDeployedApplicationData((JrDeploymentUnit)key).register(phaseContext);
    }

    public static void registerStateCleaner(Object key, JrStateCleaner eeModuleDescription) {
      getDeployedApplicationData((JrDeploymentUnit)key).registerStateCleaner(eeModuleDescription);
    }

    public static void registerComponent(Object key, String componentName, Class<?> componentCLass, Object postConstruct, Object preDestroy, Map interceptorFactoryMap) {
      getDeployedApplicationData((JrDeploymentUnit)key).registerComponent(componentName,componentCLass, postConstruct, preDestroy, interceptorFactoryMap);
    }

    public static void registerServletInstance(Object key, Object servlet) {
      getDeployedApplicationData((JrDeploymentUnit)key).registerServletInstance((JrServletReinjector)servlet);
    }

    public static void registerChangedClass(Object key, Class<?> clazz) {
      getDeployedApplicationData((JrDeploymentUnit)key).registerChangedClass(clazz);
    }

  /**
   * Returns null when the component was never registered, but still creates the application entry
   * as a side effect.
   */
  public static Object getEjbPostConstructInterceptors(Object key, String componentName) {
    JrDeploymentUnit jrDeploymentUnit = (JrDeploymentUnit)key;
    return getDeployedApplicationData(jrDeploymentUnit).getEjbPostConstructInterceptors(componentName);
  }

  public static Object getEjbPreDestroyInterceptors(Object key, String componentName) {
    return getDeployedApplicationData((JrDeploymentUnit)key).getEjbPreDestroyInterceptors(componentName);
  }

public static Map getEjbInterceptorFactoryMap(Object key, String componentName) {
    return getDeployedApplicationData((JrDeploymentUnit)key).getEjbInterceptorFactoryMap(componentName);
  }

  /**
   * Records the file under the class name, so later isFileNewOrChanged calls treat it as known.
   */
  public static void registerClassFile(Object key, String className, VirtualFile classFile) {
    StopWatch sw = log.createStopWatch("Jboss7Ejb.registerDirectory");
    try {
        getDeployedApplicationData((JrDeploymentUnit)key).registerClassFile(className, classFile);
    } finally {
      if(sw!=null) sw.stop();
    }
  }

  /**
   * True once enableEjbReloading has run for this application, and it stays true even after
   * undeploy.
   */
  public static boolean isReload(Object key) {
    StopWatch sw = log.createStopWatch("Jboss7Ejb.isReload");
    try {
      return getDeployedApplicationData((JrDeploymentUnit)key).isReload();
    } finally {
      if(sw!=null) sw.stop();
    }
  }


  /**
   * Delegates to the application's check, so an unregistered file counts as new.
   */
  public static boolean isFileNewOrChanged(Object key, VirtualFile file) {
      return getDeployedApplicationData((JrDeploymentUnit)key).isFileNewOrChanged(file);
  }

  /**
   * True only for names whose classes were reported through registerChangedClass since the last
   * completed reload.
   */
  public static boolean isComponentChanged(Object key, String componentClassName) {
      return getDeployedApplicationData((JrDeploymentUnit)key).isClassChanged(componentClassName);
  }

}
