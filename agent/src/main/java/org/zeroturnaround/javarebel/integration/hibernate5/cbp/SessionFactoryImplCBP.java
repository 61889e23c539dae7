/*
 * Rewrites a Hibernate session factory class with Javassist so it can rebuild itself when the
 * mapped model changes. Added fields and accessors hold a builder, an up-to-date checker and a
 * listener, and generated copy(), reload() and checkReload() methods do the rebuild. Each public
 * non-static method except close() first calls checkReload(), which at most once per check
 * interval asks the checker and rebuilds through the builder inside a ReloadContext. Constructors
 * register every instance with a shared ReloadContext, and close() unregisters the other
 * instances. Schema creation and dropping are suppressed during reload, and schema export runs
 * with the current JTA transaction suspended.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.hibernate.JrEntityManagerFactory;
import org.zeroturnaround.javarebel.integration.hibernate5.JrHibernateUpToDate;
import org.zeroturnaround.javarebel.hibernate.JrSessionFactory;
import org.zeroturnaround.javarebel.hibernate.JrSessionFactoryListener;
import org.zeroturnaround.javarebel.hibernate.JrWrappableSessionFactory;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.hibernate.WatcherUtil;
import org.zeroturnaround.javarebel.integration.hibernate5.HibernatePlugin;
import org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext;
import org.zeroturnaround.javarebel.integration.hibernate5.ReloadInfo;
import org.zeroturnaround.javarebel.integration.hibernate5.StartContext;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

/**
 * This class instruments SessionFactoryImpl so it reloads on model changes
 */
public class SessionFactoryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Logger for messages written while patching, as opposed to jrLogger, which is used by the
   * patched class at run time.
   */
  private static final Logger log = LoggerFactory.getLogger("Hibernate5");

  /**
   * The steps run in order because later ones depend on earlier ones: copy() must see the fields
   * already added, and addReloadChecks must see reload and checkReload.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(ctClass.getPackageName());
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(ReloadContext.class.getName());
    cp.importPackage(ReloadInfo.class.getName());
    cp.importPackage(WatchableBuilder.class.getName());
    cp.importPackage(JrSessionFactory.class.getName());
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.hibernate.boot.spi");
    cp.importPackage("org.hibernate.service");
    cp.importPackage("org.hibernate.service.spi");
    cp.importPackage("org.hibernate.service.internal");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.hibernate5");
    cp.importPackage("java.util.concurrent.atomic");
    cp.importPackage("java.util");
    cp.importPackage("org.hibernate.service.jta.platform.spi");
    cp.importPackage("org.hibernate.engine.transaction.jta.platform.spi");
    cp.importPackage("org.hibernate.mapping");

    // CHECK_INTERVAL is read once, when the patched class is initialised, and lastReload starts at
    // construction time, so the first check waits a full interval.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Hibernate5\");", ctClass));
    ctClass.addField(CtField.make("private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();", ctClass));
    ctClass.addField(CtField.make("private long lastReload = System.currentTimeMillis();", ctClass));
    ctClass.addField(CtField.make("private final transient ReloadContext jrReloader = ReloadContext.getSessionFactoryReloadContext();", ctClass));

    // The builder, upToDate and listener fields must exist before genCopyMethod, so that copy()
    // carries them over to the new instance.
    implementReloadableSessionFactory(cp, ctClass);
    addEntityManagerMethods(cp, ctClass);
    preserveValidator(cp, ctClass);
    suspendTransactionOnSchemaExport(cp, ctClass);
    preventSchemaDropOnReload(cp, ctClass);
    genCopyMethod(ctClass);
    genReloadMethod(cp, ctClass);
    addReloadChecks(ctClass);
    cleanUpOnClose(cp, ctClass);
    addMetrics(cp, ctClass);

    // Priming of second-level cache regions is skipped while a reload is in progress. Classes
    // without that method are left as they are.
    CtMethod primeSecondLevelCacheRegions = JavassistUtil.getDeclaredMethod(ctClass, "primeSecondLevelCacheRegions");
    if (primeSecondLevelCacheRegions != null) {
      primeSecondLevelCacheRegions.insertBefore("if (ReloadContext.isReloading()) {" +
        "    return;" +
      "}");
    }

    // jrMappedClasss is added after genCopyMethod, so copy() does not transfer it.
    ctClass.addField(CtField.make("private HashSet jrMappedClasss = new HashSet();", ctClass));
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      // Every constructor parameter whose simple type name is MetadataImplementor gets the loop.
      // Javassist numbers parameters from 1, so a parameter at index 0 is referenced as $1.
      for (int i = 0; i < c.getParameterTypes().length; i++) {
        if ("MetadataImplementor".equals(c.getParameterTypes()[i].getSimpleName())) {
          // Collects the mapped class of each entity binding into jrMappedClasss for later use by
          // wrap().
          c.insertBeforeBody("for (Iterator iterator = $" + (i + 1) + ".getEntityBindings().iterator(); iterator.hasNext();) {" +
            "  PersistentClass ps = (PersistentClass) iterator.next();" +
            "  jrMappedClasss.add(ps.getMappedClass());" +
          "}");
        }
      }
    }

    ctClass.addInterface(cp.get(JrWrappableSessionFactory.class.getName()));
    // Passes the collected mapped classes to WatcherUtil together with the builder, then drops the
    // set. This method is added after addReloadChecks, so it gets no reload check.
    ctClass.addMethod(CtMethod.make("public Object wrap(WatchableBuilder builder) {" +
      "  " + WatcherUtil.class.getName() + ".setBuilder(builder, this, jrMappedClasss);" +
      "  jrMappedClasss = null;" +
      "  return this;" +
    "}", ctClass));
  }

  private void addMetrics(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // Adds a call to VersionStats.reportPackageImplVersion with "hibernate-orm" and the runtime
    // class of the instance.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"hibernate-orm\", getClass());");
  }

  private void addEntityManagerMethods(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // Forwards entity manager factories to the shared reload context.
    ctClass.addMethod(CtMethod.make("public void addEntityManagerFactory(" + JrEntityManagerFactory.class.getName() +
        " emf) {" +
        "  jrReloader.addEntityManagerFactory(emf);" +
        "}", ctClass));
  }

  /**
   * Makes the class implement JrSessionFactory and adds the builder, upToDate and listener
   * fields with their accessors.
   */
  private void implementReloadableSessionFactory(ClassPool cp, CtClass ctClass)
      throws Exception {
    // Each field added below is transient and has a public getter and setter that synchronise on
    // jrReloader.
    ctClass.addInterface(cp.get(JrSessionFactory.class.getName()));

    addFieldWithSetter(cp, ctClass, WatchableBuilder.class, "builder");
    addFieldWithSetter(cp, ctClass, JrHibernateUpToDate.class, "upToDate");
    addFieldWithSetter(cp, ctClass, JrSessionFactoryListener.class, "listener");
  }

  /**
   * Registers every new instance with the reload context and marks the construction phase
   * with StartContext.
   */
  private void preserveValidator(ClassPool cp, CtClass ctClass)
      throws CannotCompileException {
    cp.importPackage(StartContext.class.getName());
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();

    for (CtConstructor c : constructors) {
      // insertBeforeBody places this after the super or this call, so `this` can already be
      // registered with the reload context.
      c.insertBeforeBody(
          "StartContext.enter(jrReloader);" +
          "jrReloader.newInstance(this);");
      // Passing true makes the exit run as a finally block, so StartContext stays balanced even
      // when the constructor throws.
      c.insertAfter("StartContext.exit();", true);
    }
  }

  /**
   * Remove stale session factory from jr reloader so that its name/jndi parameters can be reused.
   * org.hibernate.internal.SessionFactoryRegistry.INSTANCE.removeSessionFactory() needs
   * to be called for all instances.
   */
  private void cleanUpOnClose(ClassPool cp, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    // getDeclaredMethod throws NotFoundException if the class declares no close(), which aborts
    // the whole processing.
    CtMethod close = ctClass.getDeclaredMethod("close");
    close.insertBefore(
      "{jrLogger.info(\"closing session factory\");}"
    );

    // The third argument to removeSessionFactory is the instance's jndiName field when the class
    // has one, and the literal false otherwise.
    String jndiArg = "false";
    if (JavassistUtil.hasDeclaredField(ctClass, "jndiName")) {
      jndiArg = "sf.jndiName";
    }
    // Without asFinally this runs only when close() returns normally. Every other registered
    // instance is removed from SessionFactoryRegistry by its uuid and name, the closing instance
    // is skipped, and then the context is cleaned up.
    close.insertAfter(
      "" + (HibernatePlugin.CHECK_CLASS_STRUCTURE ?
             "ReloaderFactory.getInstance().removeClassReloadListener(__cel);"
            : "") +
      "if (jrReloader != null) {" +
      "  for (Iterator i = jrReloader.getInstances().iterator(); i.hasNext(); ) {" +
      "    SessionFactoryImpl sf = (SessionFactoryImpl) i.next();" +
      "    if (sf == this)" +
      "      continue;" +
      "    org.hibernate.internal.SessionFactoryRegistry.INSTANCE.removeSessionFactory("
            + "sf.uuid, sf.name, " + jndiArg + ", null);" +
      "  }" +
      "  jrReloader.cleanup();" +
      "}");
  }

  /**
   * Suspend current transaction during schema export, and restore it after it finishes.
   */
  private void suspendTransactionOnSchemaExport(ClassPool cp, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    // Nothing is patched when the JtaPlatform type cannot be found or does not declare
    // retrieveTransactionManager.
    final CtClass jtaPlatform =
        cp.getOrNull("org.hibernate.engine.transaction.jta.platform.spi.JtaPlatform");

    CtMethod retrieveTransactionManager =
      jtaPlatform != null ? JavassistUtil.getDeclaredMethod(jtaPlatform, "retrieveTransactionManager") : null;
    if (retrieveTransactionManager == null) {
      return;
    }
    // Imports the packages used in the method's signature, so the generated code below can refer
    // to TransactionManager and Transaction by simple name.
    JavassistUtil.importSignatureUsedPackage(cp, retrieveTransactionManager);

    log.info("Added SessionFactoryImpl.getJrTransactionManager()");
    // Returns Object, with null when the service lookup or retrieval throws, so callers skip
    // suspending.
    ctClass.addMethod(CtMethod.make(
          "private Object getJrTransactionManager() {" +
          "  try {" +
          "    return ((JtaPlatform) serviceRegistry.getService(JtaPlatform.class)).retrieveTransactionManager();" +
          "  } catch (Exception e) {" +
          "    return null;" +
          "  }" +
          "}", ctClass
        ));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor c : constructors) {
      // Only constructors that call super() rather than this() are edited.
      if (c.callsSuper()) {
        c.instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            // The calls matched are SchemaExport.create and SchemaUpdate.execute.
            if (("create".equals(m.getMethodName()) && "org.hibernate.tool.hbm2ddl.SchemaExport".equals(m.getClassName()))
                  ||
                ("execute".equals(m.getMethodName()) && "org.hibernate.tool.hbm2ddl.SchemaUpdate".equals(m.getClassName()))
            ) {
              log.info("Patching " + m.getClassName() + "." + m.getMethodName() + " to suspend transaction during schema export");
              // $proceed($$) runs the original call with its arguments. The transaction is resumed
              // only when suspend returned one; if suspend throws UnsupportedOperationException,
              // the exception is logged, __tx stays null and no resume follows.
              m.replace(
                "TransactionManager __manager = (TransactionManager)getJrTransactionManager();" +
                "jrLogger.info(\"TransactionManager: {}\", __manager);" +
                "Object __tx = null;" +
                "if (__manager != null) {" +
                  "jrLogger.info(\"Suspending transaction\");" +
                  "try {" +
                    "__tx = __manager.suspend();" +
                    "jrLogger.info(\"Suspended transaction: {}\", __tx);" +
                  "} catch (UnsupportedOperationException ex) {" +
                    "jrLogger.info(\"TransactionManager suspending not allowed for : {}\", __manager);" +
                  "}" +
                "}" +
                "$proceed($$);" +
                "if (__manager != null && __tx != null) {" +
                  "jrLogger.info(\"Resuming transaction\");" +
                  "__manager.resume((Transaction)__tx);" +
                  "jrLogger.info(\"Resumed transaction\");" +
                "}"
              );
            }
          }
        });
      }
    }
  }

  /**
   * Prevents schema creation in constructors and schema dropping at close during a reload.
   */
  private void preventSchemaDropOnReload(ClassPool cp, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    ExprEditor updateSchema = new ExprEditor() {
      @Override public void edit(MethodCall m) throws CannotCompileException {
        if ("org.hibernate.cfg.Settings".equals(m.getClassName())) {
          if ("isAutoCreateSchema".equals(m.getMethodName())) {
            // While reloading, isAutoCreateSchema reports false, so a rebuilt factory does not
            // recreate the schema.
            m.replace(
              "if (ReloadContext.isReloading()) {" +
              "  $_ = false;" +
              "}else {" +
              "  $_ = $proceed($$);" +
              "}"
            );
          } else if ("isAutoUpdateSchema".equals(m.getMethodName())) {
            // While reloading, isAutoUpdateSchema also becomes true when auto-create is set ($0 is
            // the Settings object). A create setting therefore turns into an update instead of
            // being silently dropped.
            m.replace(
              "if (ReloadContext.isReloading()) {" +
              "  $_ = $proceed($$) || $0.isAutoCreateSchema();" +
              "}else {" +
              "  $_ = $proceed($$);" +
              "}"
            );
          }
        }
      }
    };
    CtConstructor[] ctConstructors = ctClass.getConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      ctConstructors[i].instrument(updateSchema);
    }

    // While reloading, close() sees isAutoDropSchema as false, so closing the replaced factory
    // does not drop the schema.
    ctClass.getDeclaredMethod("close").instrument(new ExprEditor() {
      @Override public void edit(MethodCall m) throws CannotCompileException {
        if ("org.hibernate.cfg.Settings".equals(m.getClassName()) &&
            "isAutoDropSchema".equals(m.getMethodName())) {
          m.replace(
            "if (ReloadContext.isReloading()) {" +
            "  $_ = false;" +
            "}else {" +
            "  $_ = $proceed($$);" +
            "}"
          );
        }
      }
    });
  }

  private void addFieldWithSetter(ClassPool cp, CtClass ctClass, Class<?> fieldClass, String fieldName)
      throws CannotCompileException, NotFoundException {
    String fieldClassName = fieldClass.getName();

    CtField ctField = new CtField(cp.get(fieldClassName), fieldName, ctClass);
    // The field is marked transient, so it is left out of default Java serialisation.
    ctField.setModifiers(ctField.getModifiers() | Modifier.TRANSIENT);
    ctClass.addField(ctField);

    // For example, "upToDate" becomes "UpToDate", which gives setUpToDate and getUpToDate.
    String baseName = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    // The accessors lock on jrReloader, the same monitor checkReload holds while reloading, so
    // they never see a half-finished swap.
    ctClass.addMethod(CtNewMethod.make(
                      "public void set" + baseName + "(" + fieldClassName + " value) {" +
                      "  synchronized(jrReloader) {" +
                      "    $0." + fieldName + " = value;" +
                      "  }" +
                      "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
                      "public " + fieldClassName + " get" + baseName + "() {" +
                      "  synchronized(jrReloader) {" +
                      "    return " + fieldName + ";" +
                      "  }" +
                      "}", ctClass));
  }

  /**
   * Generates copy(Object), which copies all non-static fields except name and uuid
   * from another instance.
   */
  private void genCopyMethod(CtClass ctClass)
      throws CannotCompileException {
    // Returns false for contexts whose simple class name is SpringSessionContext or
    // GrailsSessionContext.
    ctClass.addMethod(CtNewMethod.make(
        "private boolean isReloadableSessionContext(Object context) {" +
        "  String simpleName = context.getClass().getSimpleName();" +
        "  return " +
        " !\"SpringSessionContext\".equals(simpleName) && !\"GrailsSessionContext\".equals(simpleName);" +
        "};",
        ctClass));

    CtField[] fields = ctClass.getDeclaredFields();
    List<String> copyFields = new ArrayList<String>(fields.length);
    for (int i = 0; i < fields.length; i++) {
      CtField f = fields[i];
      // Static fields are shared already, and name and uuid keep their own per-instance values, so
      // these are skipped.
      if (Modifier.isStatic(f.getModifiers())) {
        continue;
      } else if ("name".equals(f.getName()) || "uuid".equals(f.getName())) {
        continue;
      // drop final so that copy() can assign the field
      } else if (Modifier.isFinal(f.getModifiers())) {
        // copy() assigns every listed field, including jrReloader, which is declared final, so the
        // final modifier is removed first.
        f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
      }
      copyFields.add(f.getName());
    }
    StringBuilder sb = new StringBuilder(1024);
    sb.append("SessionFactoryImpl source = (SessionFactoryImpl) old;");
    for (String fieldName : copyFields) {
      // The copy of currentSessionContext is guarded: it is overwritten only when this instance
      // has none or its own is reloadable. For example, a SpringSessionContext held by $0 is kept.
      if ("currentSessionContext".equals(fieldName)) {
        // keep Spring and Grails session contexts
        sb.append("if ($0.currentSessionContext == null || isReloadableSessionContext($0.currentSessionContext))");
      }
      // The copy is a plain reference assignment from source into $0, which is this.
      sb.append("$0." + fieldName + " = source." + fieldName + ";");
    }

    ctClass.addMethod(CtNewMethod.make("public void copy(Object old) {" + sb.toString() + "}", ctClass));
  }

  /**
   * Generate reload() and checkReload() methods.
   */
  private void genReloadMethod(ClassPool cp, CtClass ctClass)
      throws CannotCompileException {
    // Errors in the rebuild are logged and not rethrown, so the calling method goes on with the
    // current state. The finally block always ends the rebuild, exits the context and stops the
    // stop watch.
    ctClass.addMethod(CtNewMethod.make(
        "private void reload() {" +
        "  jrReloader.setServiceRegistry(this.serviceRegistry);" +
        "  StopWatch sw = jrLogger.createStopWatch(\"Hibernate5#reload\");" +
        "  ReloadContext.enter(jrReloader);" +
        "  ReloadInfo.beginRebuild(builder);" +
        "  try {" +
        "    SessionFactoryImpl target = (SessionFactoryImpl) builder.__buildTarget();" +
        "    jrReloader.finalizeReload(target);" +
        "    if (listener != null)" +
        "      listener.__afterSessionFactoryCreation();" +
        "  }" +
        "  catch (Throwable t) {" +
        "    jrLogger.error(t);" +
        "  }" +
        "  finally {" +
        "    ReloadInfo.endRebuild();" +
        "    ReloadContext.exit();" +
        "    sw.stop();" +
        "  }" +
        "}", ctClass));

    // For example, with CHECK_INTERVAL 3000 and lastReload 10000, a call at 12500 returns early
    // (13000 >= 12500), while a call at 13001 goes ahead. lastReload is set before the lock is
    // taken, so concurrent callers within the interval return.
    ctClass.addMethod(CtNewMethod.make(
        "private void checkReload() {" +
        // check at most once per CHECK_INTERVAL
        "  if (jrReloader == null || lastReload + CHECK_INTERVAL >= System.currentTimeMillis()) {" +
        "    return;" +
        "  }" +
        "  lastReload = System.currentTimeMillis();" +

        "  synchronized (jrReloader) {" +
        "    if (!isClosed() && builder != null && upToDate != null) {" +
        "      boolean isUpdated = upToDate.updated();" +
        "      if (isUpdated) {" +
        "        jrLogger.info(\"Reload triggered.\");" +
        "        reload();" +
        "      }" +
        "    }" +
        "  }" +
        "}", ctClass));
  }

  /**
   * Redirects with* methods to the latest instance and adds a reload check to every
   * public non-static method except close().
   */
  private void addReloadChecks(CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    // This list already includes the public methods added earlier (setters, getters, copy,
    // addEntityManagerFactory), so they get reload checks too. The private reload and checkReload
    // do not.
    CtMethod[] origMethods = ctClass.getDeclaredMethods();
    for (int i = 0; i < origMethods.length; i++) {
      CtMethod m = origMethods[i];
      if (m.getName().startsWith("with")) {
        // A with* call on an older instance is forwarded, without arguments, to the same-named
        // method of the latest instance.
        m.insertBefore(
            "if (jrReloader !=null && jrReloader.getLatestInstance() != null && jrReloader.getLatestInstance() != this) {" +
            "  return jrReloader.getLatestInstance()." + m.getName() + "();" +
            "}"
          );
      }
      if (!Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers()) ||
          "close".equals(m.getName())) {
        continue;
      }
      // Code inserted later with insertBefore lands ahead of earlier insertions. For a public
      // with* method, checkReload() therefore runs first, and the forwarding then goes to any
      // instance it has just built.
      m.insertBefore("checkReload();");
    }
  }

  /**
   * The cached bytecode is keyed on which TransactionManager types are present and on
   * CHECK_CLASS_STRUCTURE, since each changes the generated code.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(new boolean[] {
      JavassistUtil.hasClass(cp, "jakarta.transaction.TransactionManager"),
      JavassistUtil.hasClass(cp, "javax.transaction.TransactionManager"),
      HibernatePlugin.CHECK_CLASS_STRUCTURE
    });
  }
}
