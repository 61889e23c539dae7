/*
 * Rewrites an EJB container base class with Javassist so that a running container follows reloads
 * of its bean class and interfaces. The constructors collect the reloadable interfaces and
 * register the container as a reload listener. initializeInvocationInfo then installs a MethodMap
 * proxy whose target can be swapped, and authorize returns true for methods missing from the first
 * method snapshot. onClassEvent rebuilds the invocation info and security metadata, then marks the
 * container dirty. Each invocation entry point calls jrReinitialize, which redoes environment
 * setup and injection when the container is dirty. __interfaces is non-null only when tracking is
 * active, and it gates both the proxy and the authorization bypass.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.integration.generic.RedirectMethodHandler;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ClassReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.glassfish.GlassFishPlugin;

public class BaseContainerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The package imports let the injected source strings use short names such as Logger, Set,
    // MiscUtil and BaseContainer, so they must come before any CtField.make or CtNewMethod.make
    // call compiles those strings.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.ejb.containers");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // add ClassEventListener interface - regardless whether used or not
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));


    // add proxy support fields
    String fieldMethodMapProxyFactory = "__proxyFactory";
    // One factory is shared by all instances and built once in the static initializer below; it
    // makes subclasses of MethodMap.
    ctClass.addField(CtField.make("private static "+ProxyFactory.class.getName()+" "+fieldMethodMapProxyFactory+";", ctClass));
    String fieldMethodMapProxyHandler = "__methodHandler";
    // Each container has its own handler, created when the proxy is first built; later
    // re-initialisations only call setTarget on it.
    ctClass.addField(CtField.make("private "+RedirectMethodHandler.class.getName()+" "+fieldMethodMapProxyHandler+";", ctClass));

    String fieldInterfaces = "__interfaces";
    // Weak set of the reloadable classes found in the constructor; it stays null when none were
    // found, which turns off both the proxy and the authorization bypass.
    ctClass.addField(CtField.make("private Set " + fieldInterfaces + ";", ctClass));
    String fieldOriginalMethods = "__originalMethods";
    // Snapshot of the invocationInfoMap keys taken when the proxy is first installed; authorize
    // compares each call's method against it.
    ctClass.addField(CtField.make("private Set " + fieldOriginalMethods + ";", ctClass));

    // static constructor
    ctClass.getClassInitializer().insertAfter(
            "{"+
            "  try {"+
            "    "+fieldMethodMapProxyFactory+" = new "+ProxyFactory.class.getName()+"();"+
            "    "+fieldMethodMapProxyFactory+".setSuperclass(com.sun.ejb.containers.util.MethodMap.class);"+
            "  }"+
            "  catch (Throwable t) {"+
            "    LoggerFactory.getInstance().errorEcho(t);"+
            "  }"+
            "}"
    );

    // collect reloadable interfaces and register for class reloads before invocation info is initialized
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    // In every constructor, the call to initializeInvocationInfo is wrapped so that the interfaces
    // are collected and registered first. The enterprise check runs at instrumentation time, so
    // the remote, home, local and local-home interfaces are added to the source only under that
    // licence. Any Throwable is logged and swallowed, and $proceed($$) still runs the original
    // call, so container construction goes on even when registration fails.
    for (int i = 0; i < cs.length; i++) {
      cs[i].instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("initializeInvocationInfo".equals(m.getMethodName())) {
            m.replace(
                      "{"+
                      "  Logger log = LoggerFactory.getInstance();"+
                      "  try {"+
                      "    Collection ifaces = new ArrayList();"+
                      ((LicensingFactory.getInstance().isEnterprise())?
                      "    ifaces.add(remoteIntf);"+
                      "    ifaces.add(homeIntf);"+
                      "    ifaces.add(localIntf);"+
                      "    ifaces.add(localHomeIntf);":
                        "")+
                      "    if (remoteBusinessIntfInfo != null) {"+
                      "      for (Iterator it = remoteBusinessIntfInfo.values().iterator(); it.hasNext(); )"+
                      "        ifaces.add(((com.sun.ejb.containers.RemoteBusinessIntfInfo) it.next()).remoteBusinessIntf);"+
                      "    }"+
                      "    ifaces.add(remoteBusinessHomeIntf);"+
                      "    ifaces.addAll(localBusinessIntfs);"+
                      "    ifaces.add(localBusinessHomeIntf);"+
                      "    ifaces.add(ejbClass);"+
                      "    ifaces = "+(ReloaderUtil.class.getName())+".getReloadableClassHierarchies(ifaces);"+
                      "    if (log.isEnabled())"+
                      "      log.log(\""+GlassFishPlugin.LOG_PREFIX+"\" + MiscUtil.identityToString(this) + \" found \" + ifaces);"+
                      "    if (!ifaces.isEmpty()) {"+
                      "      "+fieldInterfaces+" = "+(WeakUtil.class.getName())+".createWeakHashSet(ifaces);"+
                      "      log.echoPrefix(\"Watching '\" + ejbClass.getName() + \"' for changes\");"+
                      "      Class[] ifaceArray = (Class[]) ifaces.toArray(new Class[ifaces.size()]);"+
                      "      ReloaderFactory.getInstance().addClassReloadListener(ifaceArray, this);"+
                      "    }"+
                      "    else if (log.isEnabled())"+
                      "      log.log(\""+GlassFishPlugin.LOG_PREFIX+"Skipping '\" + ejbClass.getName() + \"' - \" +"+
                      "        \"no reloadable interfaces \" + "+ClassReflectionUtil.class.getName()+".getClassHierarchies(ifaces));"+
                      "  }"+
                      "  catch (Throwable t) {"+
                      "    log.errorEcho(t);"+
                      "  }"+
                      "  $proceed($$);"+
                      "}");
          }
        }
      });
    }

    // add proxy when method map is initialized
    ctClass.getDeclaredMethod("initializeInvocationInfo").instrument(new ExprEditor() {
      // Inside initializeInvocationInfo, each write to proxyInvocationInfoMap is intercepted. On
      // the first write (field still null), a MethodMap proxy is built over an empty map with a
      // handler that redirects to the real map $1, and the proxy is stored instead of $1. On later
      // writes, which come from onClassEvent, only the handler target changes, so code already
      // holding the proxy sees the new map.
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("proxyInvocationInfoMap".equals(f.getFieldName()) && f.isWriter()) {
          // done stays false when tracking is off or anything throws, so the original assignment
          // of $1 still happens. __originalMethods is taken from whatever invocationInfoMap holds
          // at the first write.
          f.replace(
                    "{"+
                    "  Logger log = LoggerFactory.getInstance();"+
                    "  boolean done = false;"+
                    "  if (__interfaces != null) {"+
                    "    try {"+
                    "      if (proxyInvocationInfoMap == null) {"+
                    "        __methodHandler = new "+(RedirectMethodHandler.class.getName())+"($1);"+
                    "        com.sun.ejb.containers.util.MethodMap proxy = (com.sun.ejb.containers.util.MethodMap) "+fieldMethodMapProxyFactory+".create(new Class[] {Map.class}, new Object[] {Collections.EMPTY_MAP}, "+fieldMethodMapProxyHandler+");"+
                    "        if (log.isTraceEnabled())"+
                    "          log.trace(\""+GlassFishPlugin.LOG_PREFIX+"Created proxy \" + MiscUtil.identityToString(proxy) + \" with target \" + MiscUtil.identityToString($1));"+
                    "        $proceed(proxy);"+
                    "        "+fieldOriginalMethods+" = "+(WeakUtil.class.getName())+".createWeakHashSet(invocationInfoMap.keySet());"+
                    "      }"+
                    "      else {"+
                    "        "+fieldMethodMapProxyHandler+".setTarget($1);"+
                    "        if (log.isTraceEnabled())"+
                    "          log.trace(\""+GlassFishPlugin.LOG_PREFIX+"Changed proxy \" + MiscUtil.identityToString(proxyInvocationInfoMap) + \" target \" + MiscUtil.identityToString($1));"+
                    "      }"+
                    "      done = true;"+
                    "    }"+
                    "    catch (Throwable t) {"+
                    "      log.errorEcho(t);"+
                    "    }"+
                    "  }"+
                    "  if (!done)"+
                    "    $proceed($1);"+
                    "}");
        }
      }
    });

    // skip authorization for methods that were not present originally
    ctClass.getDeclaredMethod("authorize").insertBefore(
            "{"+
            "  if ("+fieldInterfaces+" != null && !"+fieldOriginalMethods+".contains($1.method)) {"+
            "    Logger log = LoggerFactory.getInstance();"+
            "    if (log.isTraceEnabled())"+
            "      log.trace(\""+GlassFishPlugin.LOG_PREFIX+"Skipping authorization for new method [\" + $1.method + \"]\");"+
            "    return true;"+
            "  }"+
            "}"
    );

    // setInterceptorChain is not defined in every container
    boolean setInterceptorChainExists = false;
    // getDeclaredMethod throws NotFoundException when the method is absent; the flag then drops
    // the interceptor-chain loops from onClassEvent, which would otherwise fail to compile.
    try {
      ctClass.getDeclaredMethod("setInterceptorChain");
      setInterceptorChainExists = true;
    }
    catch (NotFoundException e) {
      // ignore
    }

    // Must run before onClassEvent is added, because that body refers to __dirty,
    // __reloadingContainers and jrReinitMetadata, and Javassist compiles it against the members
    // present at that moment.
    processInjection(cp, ctClass);

    // add class listener
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));
    // onClassEvent rebuilds the invocation info, which reaches the proxy retarget above, and
    // reapplies the interceptor chains. Security metadata is then reinitialised once per bundle
    // descriptor: the container that finds the monitor inactive stores a one-element list under
    // the descriptor, enters the monitor and runs jrReinitMetadata. While that monitor is active,
    // other containers only append themselves to the list. The finally block exits the monitor and
    // removes the entry. Setting __dirty last defers environment setup and reinjection to the next
    // invocation.
    ctClass.addMethod(CtNewMethod.make(
            "public void onClassEvent(int eventType, Class klass) {"+
            "  LoggerFactory.getInstance().log(\""+GlassFishPlugin.LOG_PREFIX+"Reinitializing \" + MiscUtil.identityToString(this));"+
            "  initializeInvocationInfo();"+
            (setInterceptorChainExists?(
            "  for (Iterator it = invocationInfoMap.values().iterator(); it.hasNext(); )"+
            "     setInterceptorChain((com.sun.ejb.InvocationInfo) it.next());"+
            "  for (Iterator it = webServiceInvocationInfoMap.values().iterator(); it.hasNext(); )"+
            "     setInterceptorChain((com.sun.ejb.InvocationInfo) it.next());"):"")+
            "  String monitorId = \"gfejb-\" + System.identityHashCode(ejbDescriptor.getEjbBundleDescriptor());"+
            "  if (!MonitorUtil.isActive(monitorId)) {"+
            "    Map reloading = (Map)__reloadingContainers.get();"+
            "    if (reloading == null) {"+
            "      reloading = new HashMap();"+
            "      __reloadingContainers.set(reloading);"+
            "    }"+
            "    List list = new ArrayList();"+
            "    list.add(this);"+
            "    reloading.put(ejbDescriptor.getEjbBundleDescriptor(), list);"+
            "    MonitorUtil.enter(monitorId);"+
            "    try {"+
            "      jrReinitMetadata();"+
            "    } finally {"+
            "      MonitorUtil.exit(monitorId);"+
            "      reloading.remove(ejbDescriptor.getEjbBundleDescriptor());"+
            "    }"+
            "  } else {"+
            "    ((List)((Map)__reloadingContainers.get()).get(ejbDescriptor.getEjbBundleDescriptor())).add(this);"+
            "  }"+
            "  __dirty = true;"+
            "}", ctClass));
  }

  /**
   * Adds the lazy reinitialisation machinery. jrReinitDescriptor looks up jrReinitialize by name
   * and calls it on every EJB descriptor of the bundle, then on the bundle descriptor itself.
   */
  private void processInjection(final ClassPool cp, final CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage("com.sun.enterprise.deployment");

    // volatile so that a flag set by the thread handling the class event is seen by the threads
    // invoking beans.
    ctClass.addField(CtField.make("private volatile boolean __dirty;", ctClass));
    // Static and per thread: it maps a bundle descriptor to the list of containers reloading under
    // it during one onClassEvent.
    ctClass.addField(CtField.make("private static ThreadLocal __reloadingContainers = new ThreadLocal();", ctClass));

    // reinit descriptor
    ctClass.addMethod(CtNewMethod.make(
            "public void jrReinitDescriptor() {"+
            "  Method m = EjbDescriptor.class.getMethod(\"jrReinitialize\", (Class[]) null);"+
            "  for (Iterator i = ejbDescriptor.getEjbBundleDescriptor().getEjbs().iterator(); i.hasNext(); ) {"+
            "    m.invoke(i.next(), (Object[]) null);"+
            "  }"+
            "  Method m2 = EjbBundleDescriptor.class.getMethod(\"jrReinitialize\", (Class[]) null);"+
            "  m2.invoke(ejbDescriptor.getEjbBundleDescriptor(), (Object[]) null);"+
            "}", ctClass));

    // As added here, jrReinject does nothing.
    ctClass.addMethod(CtNewMethod.make("public void jrReinject() {}", ctClass));

    // injectEjbInstance only exists in GlassFish 3
    try {
      // Whether injectEjbInstance is present selects the jrReinitMetadata variant. The two
      // variants differ only in imports and in the argument passed to getContextID.
      ctClass.getDeclaredMethod("injectEjbInstance");
      processInjectionGf3(cp, ctClass);
    }
    catch (NotFoundException e) {
      processInjectionGf2(cp, ctClass);
    }

    // full reinit
    ctClass.addMethod(CtNewMethod.make(
            "public void jrReinitialize() {"+
            "  ReloaderFactory.getInstance().checkAndReload(ejbClass);"+
            "  if (__dirty) {"+
            "    __dirty = false;"+
            "    setupEnvironment();"+
            "    jrReinject();"+
            "  }"+
            "}", ctClass));

    // Every invocation path first calls jrReinitialize, which checks ejbClass for reload and, if
    // the container is dirty, clears the flag before setupEnvironment and jrReinject. The work
    // therefore runs once per class event rather than on every call.
    ctClass.getDeclaredMethod("invokeBeanMethod").insertBefore("{  jrReinitialize();}");
    ctClass.getDeclaredMethod("invokeTargetBeanMethod").insertBefore("{  jrReinitialize();}");
    ctClass.getDeclaredMethod("intercept").insertBefore("{  jrReinitialize();}");
  }

  /**
   * jrReinitMetadata opens the bundle's JACC policy configuration without removing existing
   * statements and reinitialises the descriptors. It then reflectively calls the non-public
   * EJBSecurityManager.initialize on the securityManager of each container listed for this bundle,
   * and regenerates the policy file. It expects the thread-local list that onClassEvent puts in
   * place.
   */
  private void processInjectionGf2(final ClassPool cp, final CtClass ctClass) throws CannotCompileException {
    cp.importPackage("javax.security.jacc");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.security.application");
    cp.importPackage("com.sun.enterprise.security");

    // reinit metadata
    ctClass.addMethod(CtNewMethod.make(
            "public void jrReinitMetadata() {"+
            "  String polName = EJBSecurityManager.getContextID((EjbBundleDescriptor)ejbDescriptor.getEjbBundleDescriptor());"+
            "  PolicyConfigurationFactory pcf = PolicyConfigurationFactory.getPolicyConfigurationFactory();"+
            "  pcf.getPolicyConfiguration(polName, false);"+
            "  jrReinitDescriptor();"+
            "  Method m = EJBSecurityManager.class.getDeclaredMethod(\"initialize\", (Class[]) null);"+
            "  m.setAccessible(true);"+
            "  for (Iterator i = ((List)((Map)__reloadingContainers.get()).get(ejbDescriptor.getEjbBundleDescriptor())).iterator(); i.hasNext(); ) {"+
            "    BaseContainer bc = (BaseContainer) i.next();"+
            "    m.invoke(bc.securityManager, (Object[]) null);"+
            "  }"+
            "  SecurityUtil.generatePolicyFile(polName);"+
            "}", ctClass));
  }

  /**
   * Same steps as the other variant, except that getContextID takes the EJB descriptor itself and
   * EJBSecurityManager comes from the org.glassfish package.
   */
  private void processInjectionGf3(final ClassPool cp, final CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage("javax.security.jacc");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.security");
    cp.importPackage("org.glassfish.ejb.security.application");

    // reinit metadata
    ctClass.addMethod(CtNewMethod.make(
            "public void jrReinitMetadata() {"+
            "  String polName = EJBSecurityManager.getContextID(ejbDescriptor);"+
            "  PolicyConfigurationFactory pcf = PolicyConfigurationFactory.getPolicyConfigurationFactory();"+
            "  pcf.getPolicyConfiguration(polName, false);"+
            "  jrReinitDescriptor();"+
            "  Method m = EJBSecurityManager.class.getDeclaredMethod(\"initialize\", (Class[]) null);"+
            "  m.setAccessible(true);"+
            "  for (Iterator i = ((List)((Map)__reloadingContainers.get()).get(ejbDescriptor.getEjbBundleDescriptor())).iterator(); i.hasNext(); ) {"+
            "    BaseContainer bc = (BaseContainer) i.next();"+
            "    m.invoke(bc.securityManager, (Object[]) null);"+
            "  }"+
            "  SecurityUtil.generatePolicyFile(polName);"+
            "}", ctClass));
  }
}
