/*
 * Patches EJBUtils so that, after loadGeneratedRemoteBusinessClasses loads a business interface
 * with a reloadable class hierarchy, the interface and that hierarchy are recorded in two static
 * weak maps. The hook also attaches a reload-check listener to the generated remote interface and
 * wrapper classes, and registers a new EJBUtils instance as a reload listener on every class in
 * the hierarchy. When one of those classes is reloaded, onClassEvent finds the affected business
 * interfaces through the reverse map and regenerates both generated classes for each. Only the
 * hook writes the maps and only onClassEvent reads them, so a business interface must have been
 * loaded once before its regeneration can happen.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.generic.MultiReloadCheckListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.glassfish.GlassFishPlugin;

/**
 * Enhances EJBUtils so that the generated remote interface and wrapper classes
 * of a reloadable business interface are regenerated when any class of its
 * reloadable hierarchy is reloaded.
 * <p>
 * Generation runs inside a "corba" MonitorUtil section.
 */
public class EjbUtilsCBP extends JavassistClassBytecodeProcessor {

  /**
   * Order of work: add fields, append the registration hook, wrap the method in the corba monitor,
   * then add priority and onClassEvent. The generated onClassEvent returns at once for classes
   * that are not in the reverse map. It iterates a toArray copy of busIfaces so the set can change
   * meanwhile, and skips a business interface when ReloaderUtil.isReloadingAnyClass(ifaces, klass)
   * is true. The remote interface and the wrapper are then regenerated in separate try blocks,
   * each inside its own enter/exit pair, so a failure in the first still lets the second run.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // EJBUtils becomes its own listener type; the hook creates listener instances with its
    // no-argument constructor, one per registered business interface.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // adds field mapping business interfaces to their reloadable class hierarchy
    String iBusinessIfacesToIfacesMap = "__businessInterfaceToInterfacesMap";
    // Maps a business interface to a weak set of the classes in its reloadable hierarchy; the
    // hook's containsKey check makes registration happen at most once per business interface.
    ctClass.addField(
        CtField.make(
            "private static Map " + iBusinessIfacesToIfacesMap + " = Collections.synchronizedMap(new WeakHashMap());",
            ctClass
        )
    );

    // adds field mapping interfaces to the business interfaces that use them
    String iIfacesToBusinessIfacesMap = "__interfaceToBusinessInterfacesMap";
    // Reverse map from a hierarchy class to a synchronized weak set of business interfaces. For
    // example, if interfaces A and B both extend a reloadable Base, Base maps to {A, B}, and
    // reloading Base regenerates both.
    ctClass.addField(
        CtField.make(
            "private static Map " + iIfacesToBusinessIfacesMap + " = Collections.synchronizedMap(new WeakHashMap());",
            ctClass
        )
    );

    // enhances businessInterface regeneration to also register class event listener
    CtMethod m = ctClass.getDeclaredMethod("loadGeneratedRemoteBusinessClasses",
        cp.get(new String[] {
            ClassLoader.class.getName(),
            String.class.getName()
        })
    );
    // $1 and $2 are the class loader and the interface name passed to the original method. The
    // get-or-create of each reverse set runs under the map's lock so two threads cannot each store
    // a new set; the add itself relies on the set's own synchronization. Load failures for the
    // generated classes are swallowed, so that class simply gets no check listener. Any Throwable
    // is logged with errorEcho rather than thrown, leaving the original method's result intact.
    m.insertAfter("{" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  try {" +
        "    Class businessInterface = $1.loadClass($2);" +
        "    if (!" + iBusinessIfacesToIfacesMap + ".containsKey(businessInterface) && " +
        "        " + ReloaderUtil.class.getName() + ".isReloadableClassHierarchy(businessInterface)) {" +
        "      Collection ifaces = " + ReloaderUtil.class.getName() + ".getReloadableClassHierarchy(businessInterface);" +
        "      if (log.isEnabled())" +
        "        log.log(\"" + GlassFishPlugin.LOG_PREFIX + "EJBUtils is registering \" + MiscUtil.identityToString(businessInterface));" +
        "      " + iBusinessIfacesToIfacesMap + ".put(businessInterface, " + WeakUtil.class.getName() + ".createWeakHashSet(ifaces));" +
        "      for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
        "        Class iface = (Class) it.next();" +
        "        Set busIfaces;" +
        "        synchronized (" + iIfacesToBusinessIfacesMap + ") {" +
        "          busIfaces = " + iIfacesToBusinessIfacesMap + ".get(iface);" +
        "          if (busIfaces == null) {" +
        "            busIfaces = Collections.synchronizedSet(" + WeakUtil.class.getName() + ".createWeakHashSet());" +
        "            " + iIfacesToBusinessIfacesMap + ".put(iface, busIfaces);" +
        "          }" +
        "        }" +
        "        busIfaces.add(businessInterface);" +
        "      }" +
        "      ClassLoader cl = businessInterface.getClassLoader();" +
        "      String businessInterfaceName = businessInterface.getName();" +
        "      String generatedRemoteIntfName = getGeneratedRemoteIntfName(businessInterfaceName);" +
        "      String wrapperClassName = getGeneratedRemoteWrapperName(businessInterfaceName);" +
        "      Reloader reloader = ReloaderFactory.getInstance();" +
        "      ReloadCheckListener listener = new " + MultiReloadCheckListener.class.getName() + "(ifaces);" +
        "      try {" +
        "        reloader.addReloadCheckListener(cl.loadClass(generatedRemoteIntfName), listener);" +
        "      } catch (Exception e) {}" +
        "      try {" +
        "        reloader.addReloadCheckListener(cl.loadClass(wrapperClassName), listener);" +
        "      } catch (Exception e) {}" +
        "      Class[] classes = (Class[]) ifaces.toArray(new Class[ifaces.size()]);" +
        "      ReloaderFactory.getInstance().addClassReloadListener(classes, new " + ctClass.getName() + "());" +
        "    }" +
        "  }" +
        "  catch (Throwable t) {" +
        "    log.errorEcho(t);" +
        "  }" +
        "}"
    );

    // runs the generation method inside a corba monitor section
    m.insertBefore(MonitorUtil.class.getName() + ".enter(\"" + "corba" + "\");");
    // This exit is inserted last and as a finally block, so it runs after the registration hook
    // and also when the method throws, keeping each enter paired with an exit.
    m.insertAfter(MonitorUtil.class.getName() + ".exit(\"" + "corba" + "\");", true);

    // adds class reload listener priority() method;
    ctClass.addMethod(
        CtNewMethod.make("public int priority() { return 0; }", ctClass)
    );

    // adds class reload listener onClassEvent() method
    ctClass.addMethod(
        CtNewMethod.make(
            "public void onClassEvent(int eventType, Class klass) {" +
                "  Set busIfaces = (Set) " + iIfacesToBusinessIfacesMap + ".get(klass);" +
                "  if (busIfaces == null)" +
                "    return;" +
                "  Logger log = LoggerFactory.getInstance();" +
                "  for (Iterator it = Arrays.asList(busIfaces.toArray()).iterator(); it.hasNext(); ) {" +
                "    Class businessInterface = (Class) it.next();" +
                "    Collection ifaces = (Collection) " + iBusinessIfacesToIfacesMap + ".get(businessInterface);" +
                "    if (" + ReloaderUtil.class.getName() + ".isReloadingAnyClass(ifaces, klass))" +
                "      continue;" +
                "    ClassLoader appClassLoader = businessInterface.getClassLoader();" +
                "    String businessInterfaceName = businessInterface.getName();" +
                "    Class developerClass = businessInterface;" +
                "    String generatedRemoteIntfName = getGeneratedRemoteIntfName(businessInterfaceName);" +
                "    String wrapperClassName = getGeneratedRemoteWrapperName(businessInterfaceName);" +
                "    try {" +
                "      com.sun.ejb.codegen.RemoteGenerator gen = new com.sun.ejb.codegen.RemoteGenerator(appClassLoader, businessInterfaceName);" +
                "      " + MonitorUtil.class.getName() + ".enter(\"" + "corba" + "\");" +
                "      try {" +
                "        Class generatedRemoteIntf = generateAndLoad(gen, generatedRemoteIntfName, appClassLoader, developerClass);" +
                "        log.log(\"" + GlassFishPlugin.LOG_PREFIX + "EJBUtils regenerated \" + MiscUtil.identityToString(generatedRemoteIntf));" +
                "      }" +
                "      finally {" +
                "        " + MonitorUtil.class.getName() + ".exit(\"" + "corba" + "\");" +
                "      }" +
                "    }" +
                "    catch (Throwable t) {" +
                "      log.error(t);" +
                "    }" +
                "    try {" +
                "      com.sun.ejb.codegen.Remote30WrapperGenerator gen = new com.sun.ejb.codegen.Remote30WrapperGenerator(appClassLoader, businessInterfaceName, generatedRemoteIntfName);" +
                "      String generatedRemoteIntfName = getGeneratedRemoteIntfName(businessInterfaceName);" +
                "      " + MonitorUtil.class.getName() + ".enter(\"" + "corba" + "\");" +
                "      try {" +
                "        Class generatedRemoteWrapper = generateAndLoad(gen, wrapperClassName, appClassLoader, developerClass);" +
                "        log.log(\"" + GlassFishPlugin.LOG_PREFIX + "EJBUtils regenerated \" + MiscUtil.identityToString(generatedRemoteWrapper));" +
                "      }" +
                "      finally {" +
                "        " + MonitorUtil.class.getName() + ".exit(\"" + "corba" + "\");" +
                "      }" +
                "    }" +
                "    catch (Throwable t) {" +
                "      log.error(t);" +
                "    }" +
                "  }" +
                "}",
            ctClass
        )
    );
  }
}
