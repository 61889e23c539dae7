/*
 * Holds the reload state of one top-level deployment: phase contexts to replay, state cleaners,
 * servlet reinjectors, per-component interceptor data, component classes, and class files by class
 * name. shouldReload is the gate. After deployment is marked done and at least one phase context
 * and one cleaner are registered, it checks each component class once per check interval. It
 * reports true when registerChangedClass has recorded any changed file. A reload then runs
 * beforeReloading, the external processor replay, reloadProxy and afterReloading, which clears the
 * change sets. All collections are synchronized wrappers, and loops copy them to arrays first.
 */
package org.zeroturnaround.javarebel.jboss7.as.helpers.ejb;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.vfs.VirtualFile;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.jboss7.as.contracts.JrServletReinjector;
import org.zeroturnaround.javarebel.jboss7.as.contracts.JrStateCleaner;

public class DeployedApplication {
  private static final Logger log = LoggerFactory.getLogger("JBoss7-EJB");
  /**
   * Read once when the class initialises, so later changes to the configured interval are not
   * seen.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
  /**
   * Insertion order is kept so phase contexts are replayed in the order they were registered.
   */
  private final Set<DeploymentPhaseContext> phaseContextSet = Collections.synchronizedSet(new LinkedHashSet<DeploymentPhaseContext>());
  private final Map<String,EjbStateHolder> ejbStateMap = Collections.synchronizedMap(new HashMap<String,EjbStateHolder>());
  private final Set<JrStateCleaner> jrStateCleanerSet = Collections.synchronizedSet(new HashSet<JrStateCleaner>());
  private final Set<JrServletReinjector> servlets = Collections.synchronizedSet(new HashSet<JrServletReinjector>());
  private final Set<Class<?>> classes = Collections.synchronizedSet(new HashSet());
  /**
   * Maps class name to its VirtualFile. It is kept across reloads and emptied only by undeploy.
   */
  private final Map classFiles = Collections.synchronizedMap(new HashMap());
  /**
   * Holds the VirtualFile values looked up for changed classes. It can hold null when a changed
   * class had no registered file.
   */
  private final Set changedClassFiles = Collections.synchronizedSet(new HashSet());
  private final Set changedClasses = Collections.synchronizedSet(new HashSet());

  private volatile boolean deploymentDone = false;
  private volatile boolean reloadInProgress = false;
  /**
   * Starts at construction time, so the first class check happens only after one full interval.
   */
  private volatile long lastScan = System.currentTimeMillis();

  /**
   * Example with an interval of 2000 ms and lastScan at 10000: a call at 11500 returns false
   * without checking, and a call at 12001 checks the classes and moves lastScan to the time after
   * the check.
   */
  public boolean shouldReload() {
    if(!deploymentDone || phaseContextSet.isEmpty() || jrStateCleanerSet.isEmpty())
      return false;

    if(lastScan + CHECK_INTERVAL < System.currentTimeMillis()){
      boolean shouldReload = checkAndReloadClasses();
      lastScan = System.currentTimeMillis();
      return  shouldReload;
    }

    return false;
  }

  public void beforeReloading() {
    // The copy lets cleaners run on a snapshot, so a cleaner added during the loop cannot break
    // the iteration.
    for(JrStateCleaner jrStateCleaner:jrStateCleanerSet.toArray(new JrStateCleaner[0])){
      jrStateCleaner.clean();
    }
  }

  /**
   * Resets only the flag and the change sets. Registered components, files and contexts stay for
   * the next cycle.
   */
  public void afterReloading() {
    reloadInProgress = false;
    changedClassFiles.clear();
    changedClasses.clear();
  }

  public void register(DeploymentPhaseContext phaseContext) {
    phaseContextSet.add(phaseContext);
  }

  public void registerStateCleaner(JrStateCleaner eeModuleDescription) {
    jrStateCleanerSet.add(eeModuleDescription);
  }

  public boolean isReload() { return deploymentDone; }
  public void enableEjbReloading() {
    deploymentDone = true;
  }

  public Set<DeploymentPhaseContext> getPhaseContextSet() {
    return phaseContextSet;
  }

  static class EjbStateHolder{
    Object postConstructInterceptors;
    Object preDestroyInterceptors;
    Map interceptorFactoryMap;
  }

  /**
   * The put is needed because getOrCreateStateHolder does not store a new holder. A second call
   * with the same name replaces the earlier interceptor data.
   */
  public void registerComponent(String componentName, Class<?> componentClass, Object postConstruct, Object preDestroy, Map interceptorFactoryMap) {
    EjbStateHolder holder = getOrCreateStateHolder(componentName);
    holder.postConstructInterceptors = postConstruct;
    holder.preDestroyInterceptors = preDestroy;
    holder.interceptorFactoryMap = interceptorFactoryMap;
    ejbStateMap.put(componentName,holder);
    classes.add(componentClass);
  }

  /**
   * Returns the stored holder or a new unstored one. The caller must put it into ejbStateMap.
   */
  private EjbStateHolder getOrCreateStateHolder(String componentName) {
    EjbStateHolder holder = ejbStateMap.get(componentName);
    if(holder==null){
      holder = new EjbStateHolder();
    }
    return holder;
  }

  /**
   * Returns null for a name never passed to registerComponent, and logs it at trace level.
   */
  public Object getEjbPostConstructInterceptors(String componentName) {
    EjbStateHolder holder = ejbStateMap.get(componentName);

    if(holder==null){
      log.trace("holder == null {}",componentName);
      return null;
    }
    else
      return holder.postConstructInterceptors;
  }

  public Object getEjbPreDestroyInterceptors(String componentName) {
    EjbStateHolder holder = ejbStateMap.get(componentName);

    if(holder==null){
      return null;
    }
    else
      return holder.preDestroyInterceptors;
  }


  public Map getEjbInterceptorFactoryMap(String componentName) {
      EjbStateHolder holder = ejbStateMap.get(componentName);
      if(holder==null){
        return null;
      }
      else
        return holder.interceptorFactoryMap;
  }

  public void setReloadInProgress(){
    reloadInProgress = true;
  }

  public boolean isReloadInProgress(){
    return reloadInProgress;
  }

  /**
   * Runs each registered reinjector on a snapshot copy of the set.
   */
  public void reloadProxy() {
    for(JrServletReinjector reinjector:servlets.toArray(new JrServletReinjector[0])){
      reinjector.reinject();
    }
  }

  /**
   * Empties every collection but leaves deploymentDone, reloadInProgress and lastScan unchanged.
   */
  public void undeploy() {
    phaseContextSet.clear();
    ejbStateMap.clear();
    jrStateCleanerSet.clear();
    classes.clear();
    classFiles.clear();
    changedClassFiles.clear();
    changedClasses.clear();
    servlets.clear();
  }

  /**
   * If no file was registered for the class, null is added, which still makes the set non-empty
   * and so still makes a reload happen.
   */
  public void registerChangedClass(Class<?> clazz) {
    changedClasses.add(clazz.getName());
    Object virtualFile = classFiles.get(clazz.getName());
    changedClassFiles.add(virtualFile);
    log.trace("detected change in {} class file",virtualFile);
  }

  /**
   * Asks the reloader to check every component class. The result depends only on
   * changedClassFiles, which registerChangedClass fills.
   */
  public boolean checkAndReloadClasses() {
    for(Class<?> clazz:classes.toArray(new Class<?>[0])){
      ReloaderFactory.getInstance().checkAndReload(clazz);
    }
      return !changedClassFiles.isEmpty();
  }

  public void registerClassFile(String className, VirtualFile classFile) {
    classFiles.put(className,classFile);
  }

  /**
   * True for a file marked as changed or for one not among the registered files. For example, a
   * class file added since deployment and not yet registered counts as new.
   */
  public boolean isFileNewOrChanged(VirtualFile classFile) {
    return changedClassFiles.contains(classFile) || !(classFiles.values().contains(classFile));
  }

  public boolean isClassChanged(String className) {
    return changedClasses.contains(className);
  }

  public void registerServletInstance(JrServletReinjector servlet) {
    servlets.add(servlet);
  }
}
