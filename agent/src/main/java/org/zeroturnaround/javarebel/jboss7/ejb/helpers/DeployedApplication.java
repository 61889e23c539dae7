/*
 * Holds the reload state of one application: phase contexts, state cleaners, modules, archive
 * sources, saved EJB interceptor and singleton state, a proxy registry, and a FileMonitor over the
 * watched directories. During the first deployment, directories get change listeners and archive
 * sources are recorded. enableEjbReloading marks deployment as done. After that, shouldReload
 * refreshes the archives and asks the monitor for changes. afterReloading resets the monitor
 * baseline and clears the flag set by setReloadInProgress. The collections are synchronized
 * wrappers, and all except phaseContextSet are weak, so their entries can vanish once their
 * referents are collected.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.jboss.as.ee.component.Component;
import org.jboss.as.ee.component.ComponentView;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.UpdatableRebelSource;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

@SuppressWarnings("unchecked")
public class DeployedApplication {
  private static final Logger log = LoggerFactory.getLogger("JBoss7-EJB");
  /**
   * This is a strong LinkedHashSet, so phase contexts stay referenced and keep their registration
   * order.
   */
  private final Set<DeploymentPhaseContext> phaseContextSet = Collections.synchronizedSet(new LinkedHashSet<DeploymentPhaseContext>());
  /**
   * WeakHashMap holds its String keys weakly. An entry can disappear once no other reference to
   * that exact String object remains, and lookups then return null, as they do for an unknown
   * component.
   */
  private final Map<String, EjbStateHolder> ejbStateMap = Collections.synchronizedMap(new WeakHashMap<String, EjbStateHolder>());
  private final Set<UpdatableRebelSource> jarRebelSourceSet = Collections.synchronizedSet((Set<UpdatableRebelSource>) WeakUtil.createWeakHashSet());
  private final Set<JrStateCleaner> jrStateCleanerSet = Collections.synchronizedSet((Set<JrStateCleaner>) WeakUtil.createWeakHashSet());
  private final Set<JrModule> modules = Collections.synchronizedSet((Set<JrModule>) WeakUtil.createWeakHashSet());
  private final ProxyRegistry proxyRegistry = new ProxyRegistry();
  private final FileMonitor fileMonitor = new FileMonitor();
  /**
   * This flag also answers isReload. Once it is true, registerDirectory only snapshots timestamps;
   * it adds no listeners and no archive sources.
   */
  private volatile boolean deploymentDone = false;
  private volatile boolean reloadInProgress = false;

  static class EjbStateHolder {
    Object postConstructInterceptors, preDestroyInterceptors;
    Map interceptorFactoryMap;
    Object singleton;
  }

  public boolean shouldReload() {
    // Once the deploymentDone is set and the phaseContextSet is filled  EE-application is ready to be reloaded
    if (deploymentDone && !phaseContextSet.isEmpty() && !jrStateCleanerSet.isEmpty()) {
      updateArchives();
      if (fileMonitor.isDirty()) {
        return true;
      }
      return false;
    } else {
      return false;
    }
  }

  private void updateArchives() {
    for (UpdatableRebelSource jarRebelSource : jarRebelSourceSet) {
      jarRebelSource.checkAndReplace();
    }
  }

  public void beforeReloading() {
    // State cleaners run before the modules refresh their class loader metadata.
    cleanState();
    for (JrModule module : modules) {
      module.refreshClassLoaderMetadata();
    }
  }

  private void cleanState() {
    for (JrStateCleaner jrStateCleaner : jrStateCleanerSet) {
      jrStateCleaner.clean();
    }
  }

  public void afterReloading() {
    // Clearing dirty and moving the scan time forward means changes already reported do not
    // trigger another reload. isDirty also returns false until the check interval has passed.
    fileMonitor.reset();
    reloadInProgress = false;
  }

  public void registerDirectory(RebelSource rebelSource) {
    File dir = rebelSource.getDir();
    // For a missing directory this scan records nothing, but the call to registerDirectory(dir)
    // below then throws JrException. In that case the archive source has already been checked and
    // added to the set.
    fileMonitor.addRecursiveDir(dir);
    if (!isReload() && rebelSource instanceof UpdatableRebelSource) {
      UpdatableRebelSource jarRebelSource = (UpdatableRebelSource) rebelSource;
      jarRebelSource.checkAndReplace();
      jarRebelSourceSet.add(jarRebelSource);
    }
    registerDirectory(dir);
  }

  public void registerDirectory(File dir) {
    if (!dir.exists() || !dir.isDirectory()) {
      // JrException is the type that the injected class-path code catches before falling back to
      // the original children.
      throw new JrException("Dir '" + dir + "' not exists or not a directory");
    }
    fileMonitor.addRecursiveDir(dir);
    // Listeners are added only during the first deployment. During a reload, only timestamps are
    // snapshotted.
    if (!isReload()) {
      fileMonitor.addDirListener(dir);
      if (log.isTraceEnabled())
        log.trace("Listening {} for changes", dir.getAbsolutePath());
    }
  }

  public void register(DeploymentPhaseContext phaseContext) {
    phaseContextSet.add(phaseContext);
  }

  public void registerEeModuleDescription(JrStateCleaner eeModuleDescription) {
    jrStateCleanerSet.add(eeModuleDescription);
  }

  public boolean isReload() {
    return deploymentDone;
  }

  public void enableEjbReloading() {
    fileMonitor.reset();
    deploymentDone = true;
  }

  public Set<DeploymentPhaseContext> getPhaseContextSet() {
    return phaseContextSet;
  }

  public void registerComponent(String componentName, Object postConstruct, Object preDestroy, Map interceptorFactoryMap) {
    EjbStateHolder holder = getOrCreateStateHolder(componentName);
    holder.postConstructInterceptors = postConstruct;
    holder.preDestroyInterceptors = preDestroy;
    holder.interceptorFactoryMap = interceptorFactoryMap;
    // Any singleton saved earlier under this name is cleared here. A singleton therefore survives
    // only if regiterSingletonEjb is called after registerComponent.
    holder.singleton = null;

    ejbStateMap.put(componentName, holder);
  }

  public void regiterSingletonEjb(String componentName, Object singleton) {
    EjbStateHolder holder = getOrCreateStateHolder(componentName);
    holder.singleton = singleton;
    ejbStateMap.put(componentName, holder);
  }

  private EjbStateHolder getOrCreateStateHolder(String componentName) {
    EjbStateHolder holder = ejbStateMap.get(componentName);
    // A newly created holder is not stored here. Each caller puts it into the map after filling it
    // in.
    if (holder == null) {
      holder = new EjbStateHolder();
    }
    return holder;
  }

  /**
   * Returns null both for an unknown component and for a holder whose interceptors were never set.
   */
  public Object getEjbPostConstructInterceptors(String componentName) {
    EjbStateHolder holder = ejbStateMap.get(componentName);
    if (holder == null) {
      log.trace("holder == null {}", componentName);
      return null;
    }
    Object obj = holder.postConstructInterceptors;
    log.trace("postConstructInterceptors == {}", obj);
    return obj;
  }

  public Object getEjbPreDestroyInterceptors(String componentName) {
    EjbStateHolder holder = ejbStateMap.get(componentName);
    if (holder == null) {
      return null;
    }
    return holder.preDestroyInterceptors;
  }

  public Object getSingleton(String componentName) {
    EjbStateHolder holder = ejbStateMap.get(componentName);
    if (holder == null) {
      return null;
    }
    return holder.singleton;
  }

  public Map getEjbInterceptorFactoryMap(String componentName) {
    EjbStateHolder holder = ejbStateMap.get(componentName);
    if (holder == null) {
      return null;
    }
    return holder.interceptorFactoryMap;
  }

  public void setReloadInProgress() {
    reloadInProgress = true;
  }

  public boolean isReloadInProgress() {
    return reloadInProgress;
  }

  public void registerView(Class<?> componentClass, ComponentView view) {
    proxyRegistry.registerView(componentClass, view);
  }

  public void registerModule(JrModule jrModule) {
    modules.add(jrModule);
  }

  public void replaceComponentReferencesInViews(Class<?> componentClass, Component component) {
    proxyRegistry.replaceComponentReferencesInViews(componentClass, component);
  }

  public void reloadProxy() {
    proxyRegistry.doReload();
  }
}
