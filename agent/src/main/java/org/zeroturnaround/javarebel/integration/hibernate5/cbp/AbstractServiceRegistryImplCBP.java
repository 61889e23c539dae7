/*
 * Instruments Hibernate's abstract service registry so that a registry built during a reload can
 * take over services from the registry it replaces and point registry-aware services at itself.
 * process adds a logger, then, when rebel.hibernate.track is set, stack-traced logging of registry
 * creation, binding, lookup and destroy plus a finalize leak report, then the lending mechanism,
 * then reinjection. During a reload getService borrows cache, region factory and connection
 * provider services from the old registry held by ReloadContext. jrReinjectServices later
 * reinjects the new registry, merges helpers and registers the lent services in the new registry.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.hibernate.JrAbstractServiceRegistry;
import org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext;
import org.zeroturnaround.javarebel.integration.hibernate5.ServiceRegistryHelper;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AbstractServiceRegistryImplCBP extends CacheAwareJavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception
  {
    cp.importPackage("java.util");
    cp.importPackage("org.hibernate.hibernate");
    cp.importPackage("org.hibernate.hibernate.jpa");
    cp.importPackage("org.hibernate.service");
    cp.importPackage("org.hibernate.service.spi");
    cp.importPackage("org.hibernate.service.internal");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.hibernate5");

    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Hibernate5\");", ctClass));

    // Read while processing, so the flag decides the generated bytecode; getCachingPolicy keys the
    // cache on the same flag.
    if (ConfigurationFactory.getInstance().getBoolean("rebel.hibernate.track")) {
      trackRegistryRequests(ctClass);
      reportRegistryLeaks(ctClass);
    }

    // First, as jrReinjectServices calls its jrTakeLentServices.
    preserveServicesThroughReload(cp, ctClass);

    reinjectRegistryIntoServices(cp, ctClass);
  }

  private void reportRegistryLeaks(CtClass ctClass) throws CannotCompileException {
    // Runs when the registry object is finalized; if bindings remain in serviceBindingList it logs
    // an error with the remaining binding map.
    ctClass.addMethod(CtMethod.make("protected void finalize() throws Throwable {  if (!serviceBindingList.isEmpty()) {    jrLog.error(\"ServiceRegistry {} was not closed properly, remaining services: {}\", new Object[] {this, serviceBindingMap});  }}", ctClass));
  }

  private void reinjectRegistryIntoServices(ClassPool cp, CtClass ctClass)
    throws CannotCompileException, NotFoundException
  {
    ctClass.addInterface(cp.get(JrAbstractServiceRegistry.class.getName()));

    cp.importPackage(ServiceRegistryHelper.class.getName());
    // Each registry instance owns its own helper, which collects the services this registry
    // injected itself into.
    ctClass.addField(CtField.make("public ServiceRegistryHelper jrServiceRegistryHelper = new ServiceRegistryHelper();", ctClass));

    // In the replacement, $0 is the object injectServices was called on, so each service given
    // this registry is recorded for later reinjection.
    ctClass.getDeclaredMethod("injectDependencies").instrument(new JavassistUtil.MethodCallReplaceEditor("injectServices", "$proceed($$);jrServiceRegistryHelper.addRegistryAwareService($0);"));

    // Reinjects first, then merges this helper into the new registry's helper. A later reload of
    // the new registry then reaches these services as well. The new registry, whose build has
    // succeeded, then takes over the services it was lent (see preserveServicesThroughReload).
    ctClass.addMethod(CtMethod.make("public void jrReinjectServices(Object newServiceRegistry) {  jrServiceRegistryHelper.reinjectServiceRegistry((ServiceRegistryImplementor) newServiceRegistry);  ((AbstractServiceRegistryImpl) newServiceRegistry).jrServiceRegistryHelper.merge(this.jrServiceRegistryHelper);  ((AbstractServiceRegistryImpl) newServiceRegistry).jrTakeLentServices();}", ctClass));
  }

  private void trackRegistryRequests(CtClass ctClass) throws CannotCompileException {
    // Only constructors that call super log, so a constructor delegating through this() logs once
    // per instance.
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      if (constructors[i].callsSuper()) {
        constructors[i].insertAfter("jrLog.info(\"Registry on: \" + MiscUtil.identityToString($0), new Throwable());");
      }

    }

    // Matching is by name, so every overload of createServiceBinding, getService and destroy is
    // traced; the new Throwable carries the caller's stack into the log.
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if ("createServiceBinding".equals(methods[i].getName())) {
        methods[i].insertBefore("jrLog.info(\"Registry.createServiceBinding on: \" + MiscUtil.identityToString($0), new Throwable());");
      }
      else if ("getService".equals(methods[i].getName())) {
        methods[i].insertBefore("jrLog.info(\"Registry.Service on: \" + MiscUtil.identityToString($0) + \" with \" + MiscUtil.identityToString($1), new Throwable());");
      }
      else if ("destroy".equals(methods[i].getName()))
        methods[i].insertBefore("jrLog.info(\"Registry.destroy on: \" + MiscUtil.identityToString($0), new Throwable());");
    }
  }

  private void preserveServicesThroughReload(ClassPool cp, CtClass ctClass)
    throws CannotCompileException, NotFoundException
  {
    cp.importPackage(ReloadContext.class.getName());

    // Requires the old registry to have a binding for the same role. The service instance is only
    // lent to the new registry: the old binding keeps it, and the new registry, which never stops
    // it (a failed build stops the services of its registry), takes it over (registers it, clears
    // the old binding) once the build has succeeded.
    ctClass.addField(CtField.make("public Map jrLentServices = new IdentityHashMap();", ctClass));
    // $1 is the binding; skipping lent bindings keeps the instance running while the old
    // registry's binding still holds it.
    ctClass.getDeclaredMethod("stopService").insertBefore("if (jrLentServices.containsKey($1)) return;");
    // Copies the old binding's service into the new binding and records new-to-old in the new
    // registry's jrLentServices, which compares bindings by identity.
    ctClass.addMethod(CtMethod.make("public void jrMoveServiceTo(AbstractServiceRegistryImpl newRegistry, ServiceBinding newBinding) {    ServiceBinding oldBinding = locateServiceBinding(newBinding.getServiceRole());    newBinding.setService(oldBinding.getService());    newRegistry.jrLentServices.put(newBinding, oldBinding);}", ctClass));
    // Runs from jrReinjectServices after reinjection; clearing the map at the end means
    // stopService no longer skips these bindings.
    ctClass.addMethod(CtMethod.make("public void jrTakeLentServices() {  for (Iterator i = jrLentServices.keySet().iterator(); i.hasNext();) {    ServiceBinding newBinding = (ServiceBinding) i.next();    ((ServiceBinding) jrLentServices.get(newBinding)).setService(null);    registerService(newBinding, (Service) newBinding.getService());  }  jrLentServices.clear();}", ctClass));

    ctClass.getDeclaredMethod("getService").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("initializeService")) {
          // Replaces each initializeService call: during a reload, a binding for one of these four
          // roles gets the old registry's instance without initialization, while other roles, and
          // every call outside a reload, initialize as before. Example: a reload asks for
          // RegionFactory, jrMoveServiceTo copies the old instance into $1, and $_ returns it.
          String code = "String serviceClassName = $1.getServiceRole().getName();if (ReloadContext.isReloading() && (" + 
            "    serviceClassName.equals(\"org.hibernate.engine.spi.CacheImplementor\") ||" + 
            "    serviceClassName.equals(\"org.hibernate.cache.spi.CacheImplementor\") ||" + 
            "    serviceClassName.equals(\"org.hibernate.cache.spi.RegionFactory\") ||" + 
            "    serviceClassName.equals(\"org.hibernate.engine.jdbc.connections.spi.ConnectionProvider\"))) {" + 
            "  AbstractServiceRegistryImpl oldRegistry = (AbstractServiceRegistryImpl) ReloadContext.current().getServiceRegistry();" + 
            "  jrLog.info(\"Keeping service {} alive and moving from {} to {}\", new Object[]{serviceClassName, oldRegistry, this});" + 
            "  oldRegistry.jrMoveServiceTo(this, $1);" + 
            "  $_ = $1.getService();" + 
            "} else {" + 
            "  $_ = $proceed($$);" + 
            "}";

          m.replace(code);
        }
      }
    });
  }

  /**
   * The bytecode cache is keyed on the tracking flag, since process emits different code with
   * tracking on or off.
   */
  protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl)
  {
    return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnFlags(ConfigurationFactory.getInstance().getBoolean("rebel.hibernate.track"));
  }
}
