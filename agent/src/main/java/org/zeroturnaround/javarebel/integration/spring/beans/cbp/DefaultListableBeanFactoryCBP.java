/*
 * Patches the bean factory class at load time so bean definitions can be reloaded, removed and
 * re-registered while it runs. process first imports the packages that the inserted source needs.
 * It then wraps the public getBean methods with one retry and adds the
 * JrDefaultListableBeanFactory methods. It hooks registerBeanDefinition and
 * preInstantiateSingletons into JrBeanReloader, adds reload checks to lookup methods, and counts
 * monitor use in two methods. Several helpers probe for a method and add a fallback when it is
 * absent. Added source calls jrLogger and earlier added methods, so the order of steps in process
 * matters.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import java.lang.reflect.Modifier;
import java.util.List;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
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
import org.zeroturnaround.bundled.javassist.bytecode.Descriptor;
import org.zeroturnaround.bundled.javassist.bytecode.Opcode;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class DefaultListableBeanFactoryCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("java.util");
		cp.importPackage("org.springframework.beans");
		cp.importPackage("org.springframework.beans.factory");
		cp.importPackage("org.springframework.beans.factory.config");
		cp.importPackage("org.springframework.beans.factory.support");
		cp.importPackage("org.springframework.beans.factory.support.RootBeanDefinition");
		cp.importPackage("org.zeroturnaround.javarebel");

		// Logger with an appropriate name
		ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Spring\");",
										ctClass));

		// Add retry logic to protect against ConcurrentModificationException when external code iterates beanDefinitionNames and calls getBean* after unregistering beans
		addRetryLogic(ctClass);

		// addRetryLogic has already run, so methods added from here on that start with getBean,
		// such as getBeanFactoryData and getBeanFactoryLock, get no retry wrapper.
		ctClass.addInterface(cp.get(JrDefaultListableBeanFactory.class.getName()));

		// Made on first use: the reloader is built in the super constructor, before field initializers run
		ctClass.addField(CtField.make("private JrBeanFactoryData __data;", ctClass));
		// synchronized lets concurrent first callers share one JrBeanFactoryData instead of each
		// seeing null and creating its own.
		ctClass.addMethod(CtNewMethod.make("public synchronized JrBeanFactoryData getBeanFactoryData() {" +
				"  if (__data == null) __data = new JrBeanFactoryData();" +
				"  return __data;" +
				"}", ctClass));

		overrideRemoveBeanDefinition(cp, ctClass);

		addJrGetMergedBeanDefinition(cp, ctClass);

		// Add hooks to detect removing of bean definitions so we are able to do this ourselves
		patchRegisterBeanDefinition(cp, ctClass);

		// Provide getter for new bean names to have possibility preInstantiateSingletons for added beans only
		addGetNewBeanNames(ctClass);

		// Add possibility preInstantiateSingletons for added beans only
		addParametricPreInstantiateSingletons(cp, ctClass);


		addReloadChecksToMethods(ctClass);


		addGetBeanFactoryLock(ctClass);


		// Must precede the processLock calls, whose emitted invokespecial instructions need
		// __enterLock and __exitLock to exist.
		addLockingMethods(ctClass);


		addFindAnnotationOnBean(ctClass);


		// Each monitorenter and monitorexit in these two methods also moves __lockCount by one, so
		// isLocked is true while monitors entered there are not yet exited.
		processLock(ctClass, ctClass.getDeclaredMethod("preInstantiateSingletons"));
		processLock(ctClass, ctClass.getDeclaredMethod("registerBeanDefinition"));

		// Override lifecycle processor getter
		ctClass.addMethod(CtNewMethod.make("public Object jrGetLifecycleProcessor() {" +
				"  return null;" +
				"}", ctClass));

		ctClass.addMethod(CtNewMethod.make("public Map jrGetBeanDefinitionMap() {" +
				"  return this.beanDefinitionMap;" +
				"}", ctClass));

		ctClass.addMethod(CtNewMethod.make("public void jrPopulateBean(String beanName, RootBeanDefinition mbd, BeanWrapper bw) {" +
				"  populateBean(beanName, mbd, bw);" +
				"}", ctClass));


		processAutowireCandidateResolver(ctClass);
		
		// Resolve bean class
		implementJrResolveBeanClass(cp, ctClass);


		// Determine constructors if determineConstructorsFromBeanPostProcessors(Class, String) is present
		if (JavassistUtil.hasMethod(ctClass,"determineConstructorsFromBeanPostProcessors", "(Ljava/lang/Class;Ljava/lang/String;)[Ljava/lang/reflect/Constructor;")) {

			// Expose method from super class
			ctClass.addMethod(CtNewMethod.make("public java.lang.reflect.Constructor[] jrDetermineConstructorsFromBeanPostProcessors("
					+ "    Class beanClass, String beanName) throws BeansException {" +
					"  Class resolvedBeanClass = jrResolveBeanClass(beanClass, beanName);" +
					"  return determineConstructorsFromBeanPostProcessors(resolvedBeanClass, beanName);" +
					"}", ctClass));

		} else {
			// Without the two-argument determineConstructorsFromBeanPostProcessors, the added
			// method returns an empty array, not null, so callers can always iterate the result.
			ctClass.addMethod(CtNewMethod.make("public java.lang.reflect.Constructor[] jrDetermineConstructorsFromBeanPostProcessors("
					+ "    Class beanClass, String beanName) throws BeansException {" +
					"  return new java.lang.reflect.Constructor[0];" +
					"}", ctClass));
		}

	}

	/**
	 * Adds jrResolveBeanClass in one of two forms. The form depends on whether
	 * resolveBeanClass(RootBeanDefinition, String, Class[]) returning Class is declared here. If
	 * it is, the merged local definition is looked up and resolved with a null typesToMatch array.
	 * Otherwise the given class comes back unchanged.
	 */
	private void implementJrResolveBeanClass(ClassPool cp, CtClass ctClass) throws NotFoundException,
			CannotCompileException {
		//resolveBeanClass(RootBeanDefinition mbd, String beanName, Class...typesToMatch) 
		String[] resolveBeanClassParamTypes = new String[] { RootBeanDefinition.class.getName(),
							     String.class.getName(),
				Class[].class.getName() };
		String descriptorOfSpring3ResolveBeanClassMethod = 
			Descriptor.ofMethod(cp.get(Class.class.getName()),
								cp.get(resolveBeanClassParamTypes));

		if (JavassistUtil.hasMethod(ctClass,"resolveBeanClass", descriptorOfSpring3ResolveBeanClassMethod)) {

			// resolveBeanClass returns Class
			ctClass.addMethod(CtNewMethod.make("private Class jrResolveBeanClass(Class beanClass, String beanName){" +
										  "  RootBeanDefinition mbd = getMergedLocalBeanDefinition(beanName);" +
										  "  return resolveBeanClass(mbd, beanName, (Class[]) null);" +
										  "}", ctClass));
		} else {
			// No matching resolveBeanClass, use the given class
			ctClass.addMethod(CtNewMethod.make("private Class jrResolveBeanClass(Class beanClass, String beanName){" +
										  "  return beanClass;" +
										  "}", ctClass));
		}
	}


	private void addFindAnnotationOnBean(CtClass ctClass) throws CannotCompileException {

		// Default impl will return null if super.findAnnotationOnBean is absent
		String call = "null;";
		try {
			// getDeclaredMethod looks only at this class, so a findAnnotationOnBean inherited from
			// a superclass keeps the null version. Each choice of call carries its own semicolon
			// because it is spliced after "return ".
			ctClass.getDeclaredMethod("findAnnotationOnBean");
			call = "findAnnotationOnBean(beanName, annotationType);";
		}
		catch (NotFoundException e) {}

		ctClass.addMethod(CtNewMethod.make(
						  "public Object jrFindAnnotationOnBean(String beanName, Class annotationType) {" +
						  "  return " + call +
						  "}", ctClass));
	}

	private void overrideRemoveBeanDefinition(ClassPool cp, CtClass ctClass) throws NotFoundException,
			CannotCompileException {
		// If removeBeanDefinition is declared, jrRemoveBeanDefinition returns quietly for a name
		// not in the map. Otherwise it delegates to removeBeanDefinition and logs any exception
		// instead of throwing it. Without removeBeanDefinition, the catch branch removes the
		// entries itself.
		try {
			ctClass.getDeclaredMethod("removeBeanDefinition");
			ctClass.addMethod(CtNewMethod.make(
					"public void jrRemoveBeanDefinition(String beanName) {" +
							"  synchronized (this.beanDefinitionMap) {" +
							"     if (!this.beanDefinitionMap.containsKey(beanName)) {" +
							"      return;" +
							"    }" +
							"    jrLogger.trace(\"Removing bean definition: {}\", beanName);" +
							"  }" +
							"  try {" +
							"    this.removeBeanDefinition(beanName);" +
							"  } catch (Exception e) {" +
							"    jrLogger.warn(\"RemoveBeanDefinition failed for: \" + beanName, e);" +
							"  }" +
							"}", ctClass));

			// Patch "equals" in resetBeanDefinition
			ctClass.getDeclaredMethod("resetBeanDefinition")
					.instrument(new ExprEditor() {
						int count = 0;

						public void edit(MethodCall m) throws CannotCompileException {
							// count grows only on equals call sites, so only the first one is
							// replaced: the first, second and third give 1, 2 and 3. That call's
							// false result becomes true when beanDefinitionMap has no entry for
							// its argument.
							if (m.getMethodName().equals("equals") && ++count == 1) {
								//patch first equals in resetBeanDefinition 
								m.replace("$_ = $proceed($$);" +
										"if ($_ == false) {" +
										"    $_ = (this.beanDefinitionMap.get($1) == null);" +
										"}");
							}
						}
					});
		}
		catch (NotFoundException e) {
			// The superclass gets an empty jrRemoveMergedBeanDefinition so the super call below
			// compiles. In this branch only beanDefinitionMap and beanDefinitionNames actually
			// change.
			CtClass ctSuperclass = ctClass.getSuperclass();
			ctSuperclass.addMethod(CtNewMethod.make("public void jrRemoveMergedBeanDefinition(String beanName) {" +
					"}", ctSuperclass));

			ctClass.addMethod(CtNewMethod.make(
					"public void jrRemoveBeanDefinition(String beanName) {" +
							"  jrLogger.trace(\"Removing bean definition: \" + beanName);" +
							"  synchronized (beanDefinitionMap) {" +
							"    super.jrRemoveMergedBeanDefinition(beanName);" +
							"    beanDefinitionMap.remove(beanName);" +
							"    beanDefinitionNames.remove(beanName);" +
							"  }" +
							"}", ctClass));
		}
	}

	private void addJrGetMergedBeanDefinition(ClassPool cp, CtClass ctClass) throws CannotCompileException {
		String getMergedBeanDefinition = "getMergedBeanDefinition";

		// Only AbstractBeanFactory itself is searched. The chosen name is spliced into
		// jrGetMergedLocalBeanDefinition, so callers use one method whichever variant exists.
		try	{
			CtClass factoryClass = cp.get("org.springframework.beans.factory.support.AbstractBeanFactory");
			factoryClass.getDeclaredMethod("getMergedLocalBeanDefinition");
			getMergedBeanDefinition = "getMergedLocalBeanDefinition";
		} catch (NotFoundException e) {
			// ignore, fall back to getMergedBeanDefinition
		}

		ctClass.addMethod(CtNewMethod.make("public BeanDefinition jrGetMergedLocalBeanDefinition(String name) throws BeansException {" +
				"  return " + getMergedBeanDefinition + "(name);" +
				"}", ctClass));
	}

	private void patchRegisterBeanDefinition(ClassPool cp, CtClass ctClass) throws NotFoundException,
			CannotCompileException {

		CtMethod registerBeanDefinition = ctClass.getDeclaredMethod("registerBeanDefinition");
		// Locals added here are shared by the insertBefore code and the call-site replacements
		// below.
		registerBeanDefinition.addLocalVariable("__existingIndex", CtClass.intType);
		registerBeanDefinition.addLocalVariable("__tmp", cp.get(Object.class.getName()));
		// __existingIndex holds the name's old position only while reloading, and stays -1
		// otherwise or when indexOf finds no entry. A true result from
		// beforeRegisterBeanDefinition returns before the original body runs.
		registerBeanDefinition.insertBefore("__existingIndex = -1;" +
				"__tmp = null;" +
				"if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
				"  __existingIndex = this.beanDefinitionNames.indexOf($1);" +
				"}" +
				"if (JrBeanReloader.beforeRegisterBeanDefinition($0, $1, $2)) {" +
				"  return;" +
				"}");

		registerBeanDefinition.instrument(new ExprEditor() {

			public void edit(MethodCall m) throws CannotCompileException {
				if ("removeSingleton".equals(m.getMethodName())) {
					m.replace("if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
							"  jrLogger.trace(\"Skip removing singleton while registering definition: \" + $1);" +
							"} else $proceed($$);");
				} else if ("addAll".equals(m.getMethodName()) && List.class.getName().equals(m.getClassName())) {
					// If beanDefinitionNames is copied into another list with addAll, that list is
					// remembered in __tmp so the following add on it can also use the old
					// position.
					m.replace("if (__existingIndex != -1 && $1 == this.beanDefinitionNames) {" +
							"  __tmp = $0;" +
							"}" +
							"$_ = $proceed($$);");
				} else if ("add".equals(m.getMethodName()) && List.class.getName().equals(m.getClassName())) {
					// A re-registered name keeps its place: with a list [a, c] and __existingIndex
					// 1, adding b gives [a, b, c]. add(index, e) accepts index equal to size,
					// hence <=. An index of 3 on a list of size 2 appends normally.
					m.replace("if (__existingIndex != -1 && "+
									"__existingIndex <= $0.size() && ($0 == this.beanDefinitionNames || $0 == __tmp)) {" +
							"  $0.add(__existingIndex, $1);" +
							"  $_ = true;" +
							"}" +
							"else {" +
							"  $_ = $proceed($$);" +
							"}");
				}
			}
		});
	}

	private void addParametricPreInstantiateSingletons(ClassPool cp, CtClass ctClass) throws CannotCompileException,
			NotFoundException {
		final CtMethod preInstantiateSingletons = ctClass.getDeclaredMethod("preInstantiateSingletons");
		// The copy takes an extra List and uses it wherever the original reads
		// beanDefinitionNames. Its isInfoEnabled calls yield false, skipping the code they guard,
		// and an empty list returns at once.
		CtMethod parametric = CtNewMethod.copy(preInstantiateSingletons, ctClass, null);
		parametric.addParameter(cp.get(List.class.getName()));
		// Inside a field-access replacement the $ parameters describe the access, not the method,
		// so the list goes into a named local.
		parametric.addLocalVariable("newBeanNames", cp.get(List.class.getName()));
		parametric.insertBefore("newBeanNames = $1;" +
				"if (newBeanNames.isEmpty())" +
				"  return;");
		parametric.instrument(new ExprEditor() {
			public void edit(FieldAccess f) throws CannotCompileException {
				if (f.getFieldName().equals("beanDefinitionNames")) {
					f.replace("$_ = newBeanNames;");
				}
			}

			public void edit(MethodCall m) throws CannotCompileException {
				if ("isInfoEnabled".equals(m.getMethodName())) {
					m.replace("$_ = false;");
				}
			}
		});
		ctClass.addMethod(parametric);

		// Patched after copying, so the parametric overload runs without these calls. With
		// asFinally true, reloading is re-enabled and the reloader notified even if the body
		// throws.
		preInstantiateSingletons.insertBefore("JrBeanReloader.disableReloadingBeanDefinitions();");
		preInstantiateSingletons.insertAfter("JrBeanReloader.enableReloadingBeanDefinitions();" +
				"if (getReloader() != null) getReloader().preInstantiateSingletonsCalled();",
				true);
	}

	private void addGetNewBeanNames(CtClass ctClass) throws CannotCompileException {
		// Returns a fresh list under the map lock. When not reloading it holds all names.
		// Otherwise it keeps only names whose transformed name still has a definition and which
		// checkSkipBeanDefinition does not reject, so names [a, b] with b gone from the map give
		// [a].
		ctClass.addMethod(CtNewMethod.make("public List getNewBeanNames() throws BeansException {" +
		"  synchronized(beanDefinitionMap) {" +
        "    if (!JrBeanReloader.isReloadingBeanDefinitions()) {" +
        "      return new ArrayList(beanDefinitionNames);" +
        "    }" +
        "    List result = new ArrayList(beanDefinitionNames);" +
        "    StringBuffer strb = null;" +
        "    if (jrLogger.isTraceEnabled()) {" +
        "      strb = new StringBuffer();" +
        "    }" +
        "    for (Iterator i = result.iterator(); i.hasNext();) {" +
        "      String name = (String) i.next();" +
        "      String beanName = transformedBeanName(name);" +
        "      if (!beanDefinitionMap.containsKey(beanName)) {" +
        "        i.remove();" +
        "        continue;" +
        "      }" +
        "      BeanDefinition bd = jrGetMergedLocalBeanDefinition(beanName);" +
        "      if (JrBeanReloader.checkSkipBeanDefinition(this, beanName, bd, strb)) {" +
        "        i.remove();" +
        "      }" +
        "    }" +
        "    jrLogger.trace(\"New singletons: \" + result);" +
        "    return result;" +
        "  }" +
        "}", ctClass));
	}

	private void addReloadChecksToMethods(CtClass ctClass) throws CannotCompileException
	{
		// Declare getSingleton in this class so that it can be patched below
		try {
			// Gives the loop below a getSingleton declared here to patch. If adding fails, for
			// example because the signature is already declared, the exception is ignored and the
			// existing method is patched.
			ctClass.addMethod(CtNewMethod.make("protected " +
					"Object getSingleton(String beanName, boolean allowEarlyReference){" +
					"  return super.getSingleton(beanName, allowEarlyReference);" +
					"}", ctClass));
		} catch (CannotCompileException e) {
			// ignore
		}

		// getDeclaredMethod by name returns a single method, so an overloaded name gets the check
		// on just one overload, and names not declared here are skipped.
		String[] methodNames = new String[] {"getBeanDefinition", "containsBeanDefinition", "getBeanDefinitionNames", "getBeanDefinitionCount",
											"isBeanNameInUse", "getSingleton" };
		for (int i = 0; i < methodNames.length; i++) {
			try {
				CtMethod m = ctClass.getDeclaredMethod(methodNames[i]);
				m.insertBefore("JrBeanReloader.checkAndReloadBeanDefinitions(this);");
			}
			catch (NotFoundException e) {
				// ignore missing method
			}
		}
	}


	private void addGetBeanFactoryLock(CtClass ctClass) throws CannotCompileException
	{
		// Returns the same object that jrRemoveBeanDefinition and getNewBeanNames synchronize on,
		// so outside callers can hold that lock too.
		ctClass.addMethod(CtNewMethod.make("public Object getBeanFactoryLock() {" +
										   "  return beanDefinitionMap;" +
										   "}", ctClass));
	}
	
	// Helper methods to track lock nesting inside locking operations
	private void addLockingMethods(CtClass ctClass) throws CannotCompileException {
		// Read and changed only through the synchronized helpers, so it is guarded by the
		// factory's own monitor rather than by beanDefinitionMap.
		ctClass.addField(new CtField(CtClass.intType, "__lockCount", ctClass));
		ctClass.addMethod(CtNewMethod.make("private synchronized void __enterLock() {" +
										   "  __lockCount++;" +
										   "}", ctClass));
		ctClass.addMethod(CtNewMethod.make("private synchronized void __exitLock() {" +
										   "  __lockCount--;" +
										   "}", ctClass));
		ctClass.addMethod(CtNewMethod.make("public synchronized boolean isLocked() {" +
										   "  return __lockCount != 0;" +
										   "}", ctClass));

	}

	// Patch monitorenter/monitorexit in locking operations
	private void processLock(CtClass ctClass, CtMethod m) throws NotFoundException, BadBytecode
	{
		// Each monitor instruction gets an aload_0 and an invokespecial of the matching helper
		// inserted beside it. Monitor exits on exception paths are counted too. The extra push of
		// this needs stack space, hence the recompute.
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
		m.getMethodInfo().getCodeAttribute().computeMaxStack();
	}

	private void processAutowireCandidateResolver(CtClass ctClass) throws CannotCompileException
	{
		CtMethod m;
		try {
			m = ctClass.getDeclaredMethod("setAutowireCandidateResolver");
		} catch (NotFoundException e) {
			return;
		}
		// Skip setting the autowire candidate resolver again while reloading bean definitions
		ctClass.addField(CtField.make("private volatile boolean autowireCandidateResolverSet = false;", ctClass));
		// The first call always goes through and sets the flag. Later calls return early only
		// while definitions are being reloaded, so calls outside reloading still replace the
		// resolver.
		m.insertBefore("if (JrBeanReloader.isReloadingBeanDefinitions() && autowireCandidateResolverSet) {" +
				"  jrLogger.info(\"Skip setAutowireCandidateResolver: \" + $1);" +
				"  return;" +
				"}" +
				"autowireCandidateResolverSet = true;");
	}


	private void addRetryLogic(CtClass ctClass) throws CannotCompileException
	{
		// The array is taken before copies are added, so the _jrOrig copies are not wrapped again.
		// Each public method starting with getBean is copied to name_jrOrig, and overloads share
		// that name with different parameters. The original now calls the copy and retries once
		// after a ConcurrentModificationException, so a second one propagates.
		CtMethod[] declaredMethods = ctClass.getDeclaredMethods();
		for (int i = 0; i < declaredMethods.length; i++) {
			CtMethod declaredMethod = declaredMethods[i];
			String methodName = declaredMethod.getName();
			if (Modifier.isPublic(declaredMethod.getModifiers()) && methodName.startsWith("getBean")) {
				String originalMethodName = methodName + "_jrOrig";
				ctClass.addMethod(CtNewMethod.copy(declaredMethod, originalMethodName, ctClass, null));
				declaredMethod.setBody("{" +
							"  try {" +
							"    return " + originalMethodName + "($$);" +
							"  } catch (java.util.ConcurrentModificationException e) {" +
							"    jrLogger.debug(\"Retry for ConcurrentModificationException: \", e);" +
							"    return " + originalMethodName + "($$);" +
							"  }" +
							"}");
			}
		}
	}
}
