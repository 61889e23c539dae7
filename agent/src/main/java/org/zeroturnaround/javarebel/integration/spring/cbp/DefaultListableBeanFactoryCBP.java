/*
 * Rewrites a Spring bean factory class so bean definitions can be replaced and singletons created
 * again while the application runs. `process` adds an interface, a per-instance data object and
 * accessor methods, then hooks `registerBeanDefinition` to drop an existing definition and report
 * a changed one. It narrows `preInstantiateSingletons` so that, after its first run, it walks only
 * names with no singleton yet. It also puts a reload check at the start of the definition lookup
 * methods. The `jr_preInstantiateSingletonsCalled` flag, set when `preInstantiateSingletons`
 * returns, switches the added code between first-start and reload behaviour. Finally `processLock`
 * counts monitor entries inside two methods so that `isLocked` can report whether either is inside
 * a synchronized block.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.BadBytecode;
import org.zeroturnaround.bundled.javassist.bytecode.Bytecode;
import org.zeroturnaround.bundled.javassist.bytecode.CodeIterator;
import org.zeroturnaround.bundled.javassist.bytecode.ConstPool;
import org.zeroturnaround.bundled.javassist.bytecode.Opcode;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DefaultListableBeanFactoryCBP extends JavassistClassBytecodeProcessor {

  /**
   * Class objects resolved lazily through `loadClass` on first use and then reused by every later
   * `process` call, because the fields are static.
   */
  static Class jrDefaultListableBeanFactoryClass;
  static Class beanFactoryDataClass;
  static Class springBeanReloaderClass;
  static Class listClass;
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    // The interface is looked up in the pool by the name of the loaded Class, so `loadClass`
    // throws `NoClassDefFoundError` here if the agent class cannot be resolved.
    ctClass.addInterface(cp.get((jrDefaultListableBeanFactoryClass==null?(jrDefaultListableBeanFactoryClass=loadClass("org.zeroturnaround.javarebel.integration.spring.JrDefaultListableBeanFactory")):jrDefaultListableBeanFactoryClass).getName()));

    // add field __data of type BeanFactoryData
    ctClass.addField(
      new CtField(cp.get((beanFactoryDataClass==null?(beanFactoryDataClass=loadClass("org.zeroturnaround.javarebel.integration.spring.BeanFactoryData")):beanFactoryDataClass).getName()),
        "__data", ctClass),
      "new "+(beanFactoryDataClass==null?(beanFactoryDataClass=loadClass("org.zeroturnaround.javarebel.integration.spring.BeanFactoryData")):beanFactoryDataClass).getName()+"()");
    // Returns the `__data` object, which the field initialiser above creates anew for every
    // constructed factory instance.
    ctClass.addMethod(CtNewMethod.make(
      "public "+(beanFactoryDataClass==null?(beanFactoryDataClass=loadClass("org.zeroturnaround.javarebel.integration.spring.BeanFactoryData")):beanFactoryDataClass).getName()+" getBeanFactoryData() {" +
      "  return __data;" +
      "}",
      ctClass));

    // add BeanFactoryData change notification
    CtMethod m;
    // The prologue acts only while `SpringBeanReloader` reports reloading; it removes the old
    // entry from both `beanDefinitionMap` and `beanDefinitionNames` before the original body
    // registers `$2`. For example, if name `a` held D1 and D2 arrives with `!D2.equals(D1)`, then
    // `beanDefinitionChanged(this, D2, singletonOfA)` is called; an equal definition or a
    // brand-new name (oldDef null) sends no notification.
    m = ctClass.getDeclaredMethod("registerBeanDefinition");
    m.insertBefore(
      "if ("+(springBeanReloaderClass==null?(springBeanReloaderClass=loadClass("org.zeroturnaround.javarebel.integration.spring.SpringBeanReloader")):springBeanReloaderClass).getName()+".isReloadingBeanDefinitions()) {" +
        "  synchronized(beanDefinitionMap) {" +
        "    Object oldDef = beanDefinitionMap.remove($1);" +
        "    beanDefinitionNames.remove($1);" +
        "    if (oldDef != null && $2 != null && !((Object)$2).equals(oldDef)) {" +
        "      Object bean = getSingleton($1);" +
        "      "+(springBeanReloaderClass==null?(springBeanReloaderClass=loadClass("org.zeroturnaround.javarebel.integration.spring.SpringBeanReloader")):springBeanReloaderClass).getName()+".beanDefinitionChanged(this, $2, bean);" +
        "    }" +
        "  }" +
        "}"
        );

    // add isPreInstantiateSingletonsCalled functionality
    ctClass.addField(CtField.make(
       "private volatile boolean jr_preInstantiateSingletonsCalled;",
       ctClass));
    // The flag is volatile, so a thread calling this sees the value written when another thread's
    // `preInstantiateSingletons` returned.
    ctClass.addMethod(CtNewMethod.make(
       "public boolean isPreInstantiateSingletonsCalled() {" +
       "  return jr_preInstantiateSingletonsCalled;" +
       "}",
       ctClass));

    // add reInstantiateSingletons support
    CtMethod jr_reInstantiateSingletons = CtNewMethod.make(
       "public void jr_reInstantiateSingletons() " +
       " throws BeansException {" +
       "    if (!jr_preInstantiateSingletonsCalled) return;" +
       "    preInstantiateSingletons();" +
       "  }",
       ctClass);
    // Does nothing before the first `preInstantiateSingletons` has finished; afterwards it reruns
    // that method, which, as enhanced below, only creates beans returned by `getNewSingletons`.
    ctClass.addMethod(jr_reInstantiateSingletons);

    // Before the first run this returns a copy of all names; afterwards it drops every name whose
    // `getSingleton` is non-null. For example, names [a,b,c] with singletons for a and b give [c].
    // It locks `beanDefinitionMap`, the same lock the `registerBeanDefinition` prologue uses.
    ctClass.addMethod(CtNewMethod.make(
       "public List getNewSingletons() {" +
       "  synchronized(beanDefinitionMap) {" +
       "    if (!jr_preInstantiateSingletonsCalled) {" +
       "      return new ArrayList(beanDefinitionNames);" +
       "    }" +
       "    List result = new ArrayList(beanDefinitionNames);" +
       "    for (java.util.Iterator i = result.iterator(); i.hasNext();) {" +
       "      if (getSingleton((String) i.next()) != null) i.remove();" +
       "    }" +
       "    return result;" +
       "  }" +
       "}",
       ctClass));

    // enhance preInstantiateSingletons
    m = ctClass.getDeclaredMethod("preInstantiateSingletons");
    // The local variable lets the inserted prologue and the replaced field reads below share one
    // list.
    m.addLocalVariable("newBeanNames", cp.get((listClass==null?(listClass=loadClass("java.util.List")):listClass).getName()));
    // On a rerun with no new names the method returns at once, so existing singletons are not
    // walked again.
    m.insertBefore(
          "newBeanNames = getNewSingletons();" +
          "if (jr_preInstantiateSingletonsCalled && newBeanNames.isEmpty()) {" +
          "  return;" +
          "}");

    // Each read of `beanDefinitionNames` in this method is replaced by `newBeanNames`, so its loop
    // covers only the computed list. Each `isInfoEnabled` result is ANDed with "not yet run", so
    // info logging happens on the first pass only.
    m.instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.getFieldName().equals("beanDefinitionNames")) {
          f.replace("{  $_ = newBeanNames;}");
        }
      }
      public void edit(MethodCall m) throws CannotCompileException {
        if ("isInfoEnabled".equals(m.getMethodName())) {
          m.replace("{  $_ = $proceed($$) && !jr_preInstantiateSingletonsCalled;}");
        }
      }
    });
    // The flag is set only on a normal return, so a first run that throws leaves later calls
    // behaving as a first start.
    m.insertAfter("jr_preInstantiateSingletonsCalled = true;");

    // call checkAndReloadBeanDefinitions for access methods
    String chekcAndReload = "{  if (jr_preInstantiateSingletonsCalled)" +
          "    "+(springBeanReloaderClass==null?(springBeanReloaderClass=loadClass("org.zeroturnaround.javarebel.integration.spring.SpringBeanReloader")):springBeanReloaderClass).getName()+".checkAndReloadBeanDefinitions(this);"+
          "}";
    // Each lookup method gets the same prologue, which after startup asks `SpringBeanReloader` to
    // check for changed definitions. Methods missing from the processed class throw
    // `NotFoundException` and are skipped.
    try {
      m = ctClass.getDeclaredMethod("getBeanDefinition");
      m.insertBefore(chekcAndReload);
    } catch (NotFoundException e) {}
    try {
      m = ctClass.getDeclaredMethod("containsBeanDefinition");
      m.insertBefore(chekcAndReload);
    } catch (NotFoundException e) {}
    try {
      m = ctClass.getDeclaredMethod("getBeanDefinitionNames");
      m.insertBefore(chekcAndReload);
    } catch (NotFoundException e) {}
    try {
      m = ctClass.getDeclaredMethod("getBeanDefinitionCount");
      m.insertBefore(chekcAndReload);
    } catch (NotFoundException e) {}
    try {
      m = ctClass.getDeclaredMethod("isBeanNameInUse");
      m.insertBefore(chekcAndReload);
    } catch (NotFoundException e) {}

    // add thread reentrant sync methods
    ctClass.addMethod(CtNewMethod.make(
      "public Object getBeanFactoryLock() { " +
      " return beanDefinitionMap; " +
      "} "
      , ctClass));
    // `__lockCount` is changed only by the synchronized `__enterLock`/`__exitLock` pair, which
    // lock the factory instance, not `beanDefinitionMap`.
    ctClass.addField(new CtField(CtClass.intType, "__lockCount", ctClass));
    ctClass.addMethod(CtNewMethod.make(
          "private synchronized void __enterLock() { " +
          " __lockCount++; " +
          "} "
          , ctClass));
    ctClass.addMethod(CtNewMethod.make(
          "private synchronized void __exitLock() { " +
          " __lockCount--; " +
          "} "
          , ctClass));
    ctClass.addMethod(CtNewMethod.make(
          "public synchronized boolean isLocked() { " +
          " return __lockCount != 0; " +
          "} "
          , ctClass));

    // add lock caclulation for preInstantiateSingletons/registerBeanDefinition
    processLock(ctClass, ctClass.getDeclaredMethod("preInstantiateSingletons"));
    processLock(ctClass, ctClass.getDeclaredMethod("registerBeanDefinition"));
  }

  /**
   * Scans the method's bytecode and inserts `this.__enterLock()` just after every `monitorenter`
   * and `this.__exitLock()` just after every `monitorexit`, so the count rises and falls with each
   * synchronized block in the method. Because it runs after the `insertBefore` above, the added
   * `synchronized(beanDefinitionMap)` in `registerBeanDefinition` is counted too.
   */
  private void processLock(CtClass ctClass, CtMethod m) throws NotFoundException, BadBytecode {
    ConstPool constPool = m.getMethodInfo().getConstPool();
    CodeIterator ci = m.getMethodInfo().getCodeAttribute().iterator();
    while (ci.hasNext()) {
      int op = ci.byteAt(ci.next());
      if (op == Opcode.MONITORENTER) {
        Bytecode b = new Bytecode(constPool);
        b.addAload(0);
        b.addInvokespecial(ctClass, "__enterLock", "()V");
        ci.insert(b.get());
      } else if (op == Opcode.MONITOREXIT) {
        Bytecode b = new Bytecode(constPool);
        b.addAload(0);
        b.addInvokespecial(ctClass, "__exitLock", "()V");
        ci.insert(b.get());
      }
    }
    // The inserted `aload_0` pushes an extra operand, so the maximum stack depth is recomputed
    // after the edits.
    m.getMethodInfo().getCodeAttribute().computeMaxStack();
  }

    /**
     * Resolves the name with `Class.forName` against this class's loader and turns
     * `ClassNotFoundException` into a `NoClassDefFoundError` that carries it as the cause.
     */
    static Class loadClass(String className) {
    try {
        return Class.forName(className);
    } catch (ClassNotFoundException e) {
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
