/*
 * Redirects reflective method queries on classes that can be reloaded at runtime to the newest
 * loaded version of each class, and answers them from per-class caches. Three synchronized,
 * weak-keyed maps hold soft references to caches that the make methods build lazily: declared
 * methods merged with a version class, public methods across the class hierarchy, and public
 * declared methods keyed by name and parameter types. Several entry points first look up the
 * class's RebelRuntime. If there is none, they return the caller-supplied original result or
 * rethrow its exception; otherwise they call reloadIfModified before reading a cache. Reflective
 * calls are bracketed by ReentrancyGuard enter/exit pairs, and most entry points time themselves
 * with a MethodProfiler that is stopped in a finally block.
 */
package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Stateless facade: every member is static, and all shared state lives in the three cache maps set
 * up by the static initializer.
 */
public class MethodLookup {

	// maps classes to soft references of their method caches
	static Map globalClassToDeclaredMethodCache;
	/**
	 * Values are SoftReferences to MethodCollection instances holding the public methods of the
	 * whole hierarchy, in the order they were found.
	 */
	static Map globalClassToPublicMethodCache;
	/**
	 * Values are SoftReferences to PublicDeclaredMethodCache instances, keyed by class, that hold
	 * only the public methods the class itself declares.
	 */
	static Map globalClassToPublicDeclaredMethodCache;

	static {
		// The reload listener is registered once, when this class is initialized.
		ReloaderFactory.getInstance().addClassReloadListener(new ClassReloadHandler());

		// Weak keys let an entry go away once its Class is no longer strongly reachable, and soft
		// values let the collector drop a cache under memory pressure. The synchronized wrapper
		// covers each single get or put but not the get-then-put in the getters, so two threads
		// may each build a cache for the same class, and the later put replaces the earlier one.
		globalClassToDeclaredMethodCache = Collections.synchronizedMap(new WeakHashMap());
		globalClassToPublicMethodCache = Collections.synchronizedMap(new WeakHashMap());
		globalClassToPublicDeclaredMethodCache = Collections.synchronizedMap(new WeakHashMap());
	}

	/**
	 * Returns the cached declared-method view of the class, rebuilding it when the map has no
	 * entry or the soft reference has been cleared.
	 */
	private static DeclaredMethodCache getClassDeclaredMethodCache(Class clazz)
					throws ClassNotFoundException {
		SoftReference ref = (SoftReference)globalClassToDeclaredMethodCache.get(clazz);
		DeclaredMethodCache methods = null;

		if (ref != null) {
			// get() returns null once the collector has cleared the reference, so the code below
			// rebuilds the cache and stores a fresh reference.
			methods = (DeclaredMethodCache)ref.get();
		}

		if (methods == null) {
			methods = makeClassDeclaredMethodCache(clazz);
			globalClassToDeclaredMethodCache.put(clazz, new SoftReference(methods));
		}

		return methods;
	}

	/**
	 * Same lookup-or-build pattern as the declared cache, here for the hierarchy-wide public
	 * method collection.
	 */
	private static MethodCollection getClassPublicMethodCache(Class clazz)
					throws ClassNotFoundException {
		SoftReference ref = (SoftReference)globalClassToPublicMethodCache.get(clazz);
		MethodCollection methods = null;

		if (ref != null) {
			methods = (MethodCollection)ref.get();
		}

		if (methods == null) {
			methods = makeClassPublicMethodCache(clazz);
			globalClassToPublicMethodCache.put(clazz, new SoftReference(methods));
		}

		return methods;

	}

	/**
	 * Same lookup-or-build pattern, for the map from name and parameter types to the class's own
	 * public methods.
	 */
	private static PublicDeclaredMethodCache getClassPublicDeclaredMethodCache(Class clazz)
					throws ClassNotFoundException {
		SoftReference ref = (SoftReference)globalClassToPublicDeclaredMethodCache.get(clazz);
		PublicDeclaredMethodCache methods = null;

		if (ref != null) {
			methods = (PublicDeclaredMethodCache)ref.get();
		}

		if (methods == null) {
			methods = makeClassPublicDeclaredMethodCache(clazz);
			globalClassToPublicDeclaredMethodCache.put(clazz, new SoftReference(methods));
		}

		return methods;
	}

	/**
	 * Builds the declared-method view the runtime reports for a class, plus a second map passed to
	 * the DeclaredMethodCache constructor. When the class entry has versions, the view is the
	 * original methods that still exist in the version class, plus methods that only the version
	 * class declares.
	 */
	private static DeclaredMethodCache makeClassDeclaredMethodCache(Class clazz)
					throws ClassNotFoundException {
		MethodProfiler prof = MethodProfiler.start("makeClassDeclaredMethodCache");
		MethodProfiler.makeCount++;

		try {
			ClassHierarchyUtil.initClass(clazz);
			ClassEntry classInfo = ClassRegistry2.getClassEntry(clazz);
			Method[] methods;
			// The guard brackets the reflective call, and exiting in finally keeps enter and exit
			// balanced even if getDeclaredMethods throws.
			ReentrancyGuard.enter();
			try {
				methods = clazz.getDeclaredMethods();
			} finally {
				ReentrancyGuard.exit();
			}
			// No versions: keep only those reflected methods whose name and descriptor the class
			// entry knows, and leave the second map empty.
			if (!classInfo.hasVersions()) {
				Map otherResult = new HashMap();
				for (int i = 0; i < methods.length; i++) {
					if (classInfo.findMethod(methods[i].getName(),
					                JavaType.describe(methods[i])) != null) {
						otherResult.put(new MethodSignature(methods[i]), methods[i]);
					}
				}
				return new DeclaredMethodCache(otherResult, new HashMap());
			}
			// From here on, the methods of the generated version class stand in for changed or
			// added methods.
			Class versionClass = classInfo.getVersionClass();
			ClassHierarchyUtil.initClass(versionClass);
			Method[] versionMethods;
			ReentrancyGuard.enter();
			try {
				versionMethods = versionClass.getDeclaredMethods();
			} finally {
				ReentrancyGuard.exit();
			}
			Map result = new HashMap();
			Map versionMethodMap = new HashMap();
			for (int i = 0; i < methods.length; i++) {
				result.put(new MethodSignature(methods[i]), methods[i]);
			}
			for (int i = 0; i < versionMethods.length; i++) {
				// Version-class methods whose names appear in ExcludedMethodNames.names are never
				// exposed.
				if (!ExcludedMethodNames.names.contains(versionMethods[i].getName())) {
					versionMethodMap.put(new MethodSignature(versionMethods[i]), versionMethods[i]);
				}
			}
			// The copy keeps every non-excluded version method, because the removeAll below
			// shrinks versionMethodMap.
			HashMap versionMethodMap_before = new HashMap(versionMethodMap);
			// Example: the original declares a() and b(), and the version declares b() and c().
			// retainAll keeps only the original b(), removeAll leaves c(), and putAll yields b()
			// from the original and c() from the version, so a() disappears.
			result.keySet().retainAll(versionMethodMap.keySet());
			versionMethodMap.keySet().removeAll(result.keySet());
			result.putAll(versionMethodMap);
			return new DeclaredMethodCache(result, versionMethodMap_before);

		} finally {

			if (prof != null) {
				prof.stop();
			}
		}
	}

	/**
	 * Builds a map of the public declared methods of the class.
	 */
	private static PublicDeclaredMethodCache makeClassPublicDeclaredMethodCache(
	                Class clazz) {
		// A single pass over getDeclaredMethods, keeping public methods only and keying them by
		// MethodKey.
		MethodProfiler prof = MethodProfiler.start("makeClassPublicDeclaredMethodCache");
		MethodProfiler.makeCount++;

		try {
			Map<MethodKey, Method> result = new HashMap<MethodKey, Method>();

			Method[] methods = clazz.getDeclaredMethods();

			for (int i = 0; i < methods.length; i++) {
				Method m = methods[i];
				MethodKey key = new MethodKey(m);

				if (Modifier.isPublic(m.getModifiers())) {
					// prefer the method with the more specific return type
					Method prev = (Method)result.get(key);

					// isAssignableFrom is true when m's return type equals or is a subtype of
					// prev's. So with two public methods under the same key, one returning Object
					// and one returning String, the String one is kept whichever comes first.
					if (prev == null
					                || prev.getReturnType().isAssignableFrom(m.getReturnType())) {
						result.put(key, m);
					}
				}
			}

			return new PublicDeclaredMethodCache(result);

		} finally {
			if (prof != null) {
				prof.stop();
			}
		}
	}

	/**
	 * Collects every public method declared anywhere in the hierarchy, with the first method seen
	 * for each MethodSignature taking precedence.
	 */
	private static MethodCollection makeClassPublicMethodCache(Class clazz) {
		MethodProfiler prof = MethodProfiler.start("makeClassPublicMethodCache");
		MethodProfiler.makeCount++;

		try {

			// keeps the order in which the methods were found
			Map<MethodSignature, Method> result =
			        new LinkedHashMap<MethodSignature, Method>();

			// The order of this list decides which declaration shadows which, because later
			// classes cannot replace an existing signature.
			LinkedList deps = ClassHierarchyUtil.getClassHierarchy(clazz);

			while (deps.size() > 0) {
				// The parameter is reused as the loop variable, and the list is consumed as it is
				// walked.
				clazz = (Class)deps.removeFirst();

				// use the declared methods of each class in the hierarchy
				Method[] methods = clazz.getDeclaredMethods();
				for (int i = 0; i < methods.length; i++) {

					if (Modifier.isPublic(methods[i].getModifiers())) {
						// keep the first method found for each signature
						MethodSignature key = new MethodSignature(methods[i]);
						if (!result.containsKey(key)) {
							result.put(key, methods[i]);
						}
					}
				}
			}

			return new MethodCollection((LinkedHashMap) result);

		} finally {
			if (prof != null) {
				prof.stop();
			}
		}
	}

	/**
	 * Returns null when the last-version map of the declaring class's cache has no entry for this
	 * method's signature.
	 */
	private static Method getMethodLastVersion(Method method)
					throws ClassNotFoundException {
		return (Method)getClassDeclaredMethodCache(method.getDeclaringClass()).
		                getLastVersionMap().
		                get(new MethodSignature(method));
	}

	/**
	 * Reads the annotation from the newest version of the method when the declaring class has
	 * versions and that version exists; otherwise it reads it from the method passed in.
	 */
	public static Annotation getAnnotation(Method method, Class annotationClass)
					throws ClassNotFoundException {

		// get hold of RebelRuntime for this class loader and reload it if necessary
		RebelRuntime runtime = ClassRegistry2.getRuntime(method.getDeclaringClass());

		if (runtime == null) {
			// runtime has never been touched
			return getAnnotationInMonitor(method, annotationClass);
		}

		// The reload runs before hasVersions, so the check and the cache lookup below see the
		// current state of the class.
		runtime.reloadIfModified(method.getDeclaringClass());

		if (runtime.getClassInfo(method.getDeclaringClass()).hasVersions()) {
			Method m = getMethodLastVersion(method);
			if (m == null) {
				return getAnnotationInMonitor(method, annotationClass);
			}

			return getAnnotationInMonitor(m, annotationClass);
		}
		return getAnnotationInMonitor(method, annotationClass);

	}

	/**
	 * Plain Method.getAnnotation wrapped in the reentrancy guard.
	 */
	private static Annotation getAnnotationInMonitor(Method method,
	                Class annotationClass) throws ClassNotFoundException {
		try {
			ReentrancyGuard.enter();
			return method.getAnnotation(annotationClass);
		} finally {
			ReentrancyGuard.exit();
		}
	}

	/**
	 * Same version-selection steps as getAnnotation, returning one annotation array per parameter.
	 */
	public static Annotation[][] getParameterAnnotations(Method method)
					throws ClassNotFoundException {

		// get hold of RebelRuntime for this class loader and reload it if necessary
		RebelRuntime runtime = ClassRegistry2.getRuntime(method.getDeclaringClass());

		if (runtime == null) {
			// runtime has never been touched
			return getParameterAnnotationsInMonitor(method);
		}

		runtime.reloadIfModified(method.getDeclaringClass());

		if (runtime.getClassInfo(method.getDeclaringClass()).hasVersions()) {
			Method m = getMethodLastVersion(method);
			if (m == null) {
				return getParameterAnnotationsInMonitor(method);
			}

			return getParameterAnnotationsInMonitor(m);
		}
		return getParameterAnnotationsInMonitor(method);

	}

	private static Annotation[][] getParameterAnnotationsInMonitor(Method method)
					throws ClassNotFoundException {
		try {
			ReentrancyGuard.enter();
			return method.getParameterAnnotations();
		} finally {
			ReentrancyGuard.exit();
		}
	}

	/**
	 * Same version-selection steps as getAnnotation, for the annotations declared directly on the
	 * method.
	 */
	public static Annotation[] getDeclaredAnnotations(Method method)
					throws ClassNotFoundException {

		// get hold of RebelRuntime for this class loader and reload it if necessary
		RebelRuntime runtime = ClassRegistry2.getRuntime(method.getDeclaringClass());

		if (runtime == null) {
			// runtime has never been touched
			return getDeclaredAnnotationsInMonitor(method);
		}

		runtime.reloadIfModified(method.getDeclaringClass());

		if (runtime.getClassInfo(method.getDeclaringClass()).hasVersions()) {
			Method m = getMethodLastVersion(method);
			if (m == null) {
				return getDeclaredAnnotationsInMonitor(method);
			}

			return getDeclaredAnnotationsInMonitor(m);
		}

		return getDeclaredAnnotationsInMonitor(method);

	}

	private static Annotation[] getDeclaredAnnotationsInMonitor(Method method)
					throws ClassNotFoundException {
		try {
			ReentrancyGuard.enter();
			return method.getDeclaredAnnotations();
		} finally {
			ReentrancyGuard.exit();
		}
	}

	/**
	 * Replaces Class.getMethods. After the hierarchy reload check, the answer comes from the
	 * public method cache rather than from the JVM.
	 */
	public static Method[] getMethods(Class clazz) throws ClassNotFoundException {
		MethodProfiler prof = MethodProfiler.start("getMethods");
		MethodProfiler.lookupCount++;
		try {

			// reload the class hierarchy if necessary
			ClassHierarchyUtil.checkAndReloadClassHierarchy(clazz);

			return getClassPublicMethodCache(clazz).getMethods();

		} finally {
			if (prof != null) {
				prof.stop();
			}
		}
	}

	/**
	 * Override the method lookup code.
	 */
	public static Method[] getDeclaredMethods(Method[] methods, Class clazz)
					throws ClassNotFoundException {
		// methods is the array the JVM already produced. It is returned unchanged when the class
		// has no runtime; otherwise the versioned declared-method cache answers instead.
		MethodProfiler prof = MethodProfiler.start("getDeclaredMethods");
		MethodProfiler.lookupCount++;
		try {

			// proxies get the declared methods of their interfaces merged in
			if (ClassRegistry2.isProxy(clazz)) {
				// For proxy classes the JVM result is merged with the declared methods of each
				// implemented interface.
				return mergeMethods(methods, clazz.getInterfaces());
			}

			RebelRuntime runtime = ClassRegistry2.getRuntime(clazz);

			// runtime has never been touched
			if (runtime == null) {
				return methods;
			}

			// get hold of RebelRuntime for this class loader and reload it if necessary
			runtime.reloadIfModified(clazz);

			return getClassDeclaredMethodCache(clazz).getMethods();

		} finally {
			if (prof != null) {
				prof.stop();
			}
		}
	}

	private static Method[] mergeMethods(Method[] methods, Class clazz) {
		return mergeMethods(methods, new Class[] { clazz });
	}

	/**
	 * Entries are keyed by MethodSignature, and later puts overwrite earlier ones, so an interface
	 * method replaces a same-signature method from the incoming array. The order of the result
	 * comes from a HashMap and is unspecified.
	 */
	private static Method[] mergeMethods(Method[] methods, Class[] clazzes) {
		Map result = new HashMap();
		putMethods(result, methods);
		for (int i = 0; i < clazzes.length; i++) {
			putMethods(result, clazzes[i].getDeclaredMethods());
		}
		return (Method[])result.values().toArray(new Method[result.values().size()]);
	}

	private static void putMethods(Map result, Method[] methods) {
		for (int i = 0; i < methods.length; i++) {
			result.put(new MethodSignature(methods[i]), methods[i]);
		}
	}

	/**
	 * Replaces Class.getMethod. Names that MethodNameUtil.isInit accepts go straight to
	 * reflection; any other name is searched through the hierarchy, and the first class whose
	 * public declared cache holds the key wins.
	 */
	public static Method getMethod(Class clazz, String name, Class[] paramTypes)
					throws NoSuchMethodException, ClassNotFoundException {
		MethodProfiler prof = MethodProfiler.start("getMethod");
		MethodProfiler.lookupCount++;

		try {
			if (MethodNameUtil.isInit(name)) {
				ClassHierarchyUtil.initClass(clazz);
				ReentrancyGuard.enter();
				try {
					return clazz.getMethod(name, paramTypes);
				} finally {
					ReentrancyGuard.exit();
				}
			}

			LinkedList classes = ClassHierarchyUtil.getClassHierarchy(clazz);

			// The key is built once and reused for every class in the hierarchy.
			MethodKey key = new MethodKey(name, paramTypes);

			// try each class in hierarchy
			while (classes.size() > 0) {
				// Each class is prepared for a possible reload before its cache is read, so the
				// lookup reflects its current version.
				clazz = (Class)classes.removeFirst();

				// prepare for reload if necessary
				ClassRegistry2.prepareClass(clazz);
				// get the local method from the cache
				Method m = getClassPublicDeclaredMethodCache(clazz).get(key);

				if (m != null) {
					return m;
				}
			}

			// Reached only when no class in the hierarchy has a public method with this name and
			// these parameter types.
			throw new NoSuchMethodException(clazz.getName() + "." + name
			                + TypeUtil.toParameterString(paramTypes));
		} finally {
			if (prof != null) {
				prof.stop();
			}
		}
	}

	/**
	 * ret is the JVM's own result. It is returned as-is when the class has no runtime, and also
	 * for init names the cache does not hold; any other miss becomes NoSuchMethodException.
	 */
	public static Method getDeclaredMethod(Method ret, Class clazz, String name,
	                Class[] paramTypes) throws NoSuchMethodException, ClassNotFoundException {
		MethodProfiler prof = MethodProfiler.start("getDeclaredMethod");
		MethodProfiler.lookupCount++;
		try {

			RebelRuntime runtime = ClassRegistry2.getRuntime(clazz);

			// runtime has never been touched
			if (runtime == null) {
				return ret;
			}

			// get hold of RebelRuntime for this class loader and reload it if necessary
			runtime.reloadIfModified(clazz);

			Method m = getClassDeclaredMethodCache(clazz).findByKey(new MethodKey(name, paramTypes));
			if (m == null) {
				if (MethodNameUtil.isInit(name)) {
					// init methods fall back to the original result
					return ret;
				}
				throw new NoSuchMethodException(clazz.getName() + "." + name +
				                TypeUtil.toParameterString(paramTypes));
			}

			return m;

		} finally {
			if (prof != null) {
				prof.stop();
			}
		}
	}

	/**
	 * Called after the JVM lookup has already failed with notFound, which is rethrown whenever
	 * neither the proxy interfaces nor the versioned cache yield a method.
	 */
	public static Method getDeclaredMethod(NoSuchMethodException notFound,
	                Class clazz, String name, Class[] paramTypes)
					throws NoSuchMethodException, ClassNotFoundException {
		MethodProfiler prof = MethodProfiler.start("getDeclaredMethod");
		MethodProfiler.lookupCount++;
		try {

			// proxies look for the method in their interfaces
			if (ClassRegistry2.isProxy(clazz)) {
				Class[] intfs = clazz.getInterfaces();
				for (int i = 0; i < intfs.length; i++) {
					try {
						// The first interface that declares a matching method wins; a miss moves
						// on to the next interface.
						return intfs[i].getDeclaredMethod(name, paramTypes);
					} catch (NoSuchMethodException e) {
						// continue
					}
				}
				// we didn't find method, fallback to original exception
				throw notFound;
			}

			RebelRuntime runtime = ClassRegistry2.getRuntime(clazz);

			// runtime has never been touched
			if (runtime == null) {
				throw notFound;
			}

			// get hold of RebelRuntime for this class loader and reload it if necessary
			runtime.reloadIfModified(clazz);

			// classes without versions keep the original exception
			if (!runtime.getClassInfo(clazz).hasVersions()) {
				// A class with no versions cannot have gained methods, so the JVM's failure
				// stands.
				throw notFound;
			}

			Method m = getClassDeclaredMethodCache(clazz).findByKey(new MethodKey(name, paramTypes));
			if (m == null) {
				throw notFound;
			}
			return m;

		} finally {
			if (prof != null) {
				prof.stop();
			}
		}
	}

	/**
	 * Looks up the descriptor of the method in its class entry, or returns null if there is none.
	 */
	public static MethodDescriptor getDescriptor(Method m)
					throws ClassNotFoundException {
		// Builds a descriptor string of the form "(" + parameter descriptors + ")" + return
		// descriptor from the reflected method. It finds the class entry by internal
		// slash-separated name and asks that entry for the method.
		MethodProfiler prof = MethodProfiler.start("getMethodDescriptor");
		try {
			ReentrancyGuard.enter();
			ClassEntry entry;
			String desc;
			String name;
			try {
				boolean isSuperCall = isVersioned(m);
				Class clazz = m.getDeclaringClass();
				RebelRuntime runtime = ClassRegistry2.findRuntime(clazz);
				if (runtime == null) {
					return null;
				}
				String className;
				if (isSuperCall) {
					// A versioned declaring class has the original class name before the "$$M$"
					// marker. For example, p.Foo$$M$x is reduced to p/Foo.
					int i = clazz.getName().indexOf("$$M$");
					className = clazz.getName().substring(0, i).replace('.', '/');
				} else {
					className = clazz.getName().replace('.', '/');
				}
				entry = runtime.getEntry(className);
				if (entry == null) {
					return null;
				}
				Class[] parms = m.getParameterTypes();
				// For instance methods of a version class other than the two selectors, the first
				// parameter is skipped. A version method with parameters (Foo, int), for instance,
				// is looked up with the descriptor of int alone.
				boolean isInstanceImplCall = isSuperCall
				                && !MethodNameUtil.isSelector(m.getName())
				                && !MethodNameUtil.isStaticSelector(m.getName());
				// versioned non-selector methods take an extra first parameter, which is skipped
				int offset = isInstanceImplCall ? 1 : 0;
				StringBuffer sb = new StringBuffer("(");
				for (int i = offset; i < parms.length; i++) {
					sb.append(JavaType.typeDescriptor(parms[i]));
				}
				sb.append(')');
				sb.append(JavaType.typeDescriptor(m.getReturnType()));
				desc = sb.toString();
				name = m.getName();
			} finally {
				ReentrancyGuard.exit();
			}
			// Versioned entries answer through their MethodEntry, and unversioned ones through
			// findMethod; a miss in either gives null.
			if (entry.hasVersions()) {
				MethodEntry entryM = entry.getMethodEntry(name, desc);
				if (entryM == null) {
					return null;
				}
				return entryM.toDescriptor();
			} else {
				return entry.findMethod(name, desc);
			}

		} finally {
			if (prof != null) {
				prof.stop();
			}
		}

	}

	/**
	 * Decided only from the declaring class's name, through MethodNameUtil.isVersionedName.
	 */
	public static boolean isVersioned(Method method) {
		ReentrancyGuard.enter();
		try {
			return MethodNameUtil.isVersionedName(method.getDeclaringClass().getName());
		} finally {
			ReentrancyGuard.exit();
		}
	}

	public static boolean isAbstract(Method method) {
		return Modifier.isAbstract(method.getModifiers());
	}

	/**
	 * Applies member access rules for methods of reloadable classes, throwing
	 * IllegalAccessException on a violation. Otherwise it marks the method accessible, so later
	 * calls return early at the isAccessible check.
	 */
	public static void checkAndSetAccessibility(Method m, Object invokee)
					throws Throwable {
		Class declaringClass = m.getDeclaringClass();

		// only reloadable classes are checked here
		if (!ClassRegistry2.isReloadable(declaringClass)) {
			return;
		}

		// if the method is already accessible we don't have anything todo
		if (m.isAccessible()) {
			return;
		}

		// skip check if the member is public and the class is public
		int modifiers = m.getModifiers();
		if (Modifier.isPublic(modifiers)
		                && Modifier.isPublic(declaringClass.getModifiers())) {
			return;
		}

		// Find out callerClass
		Class callerClass = ClassHierarchyUtil.
		                getCaller(3, declaringClass.getClassLoader());
		// no caller found, skip the check
		if (callerClass == null) {
			return;
		}

		// check if we can access the class
		if (!ClassHierarchyUtil.isAccessibleClass(callerClass, declaringClass)) {
			throw new IllegalAccessException("Class " + callerClass.getName()
			                + " can not access " + declaringClass.getName() + "!");
		}

		// Example: a protected instance method called from a subclass in another package passes
		// only if invokee is non-null and an instance of the caller. A private method passes only
		// when the caller is the declaring class itself.
		if (!Modifier.isPublic(modifiers)) {
			if (Modifier.isPrivate(modifiers) && callerClass != declaringClass) {
				throw new IllegalAccessException("Class "
				                + callerClass.getName()
				                + " can not access the member '" + m.getName()
				                + "' of class " + declaringClass.getName()
				                + " with modifiers \"private\"!");
			}
			if (!Modifier.isProtected(modifiers)
			                && !AccessUtil.isSamePackage(callerClass, declaringClass)) {
				throw new IllegalAccessException("Class "
				                + callerClass.getName()
				                + " can not access the member '" + m.getName()
				                + "' of class " + declaringClass.getName()
				                + " with modifiers \"package\"!");
			}
			if (Modifier.isProtected(modifiers)
			                && !AccessUtil.isSamePackage(callerClass, declaringClass)) {
				if (!declaringClass.isAssignableFrom(callerClass)) {
					throw new IllegalAccessException("Class "
					                + callerClass.getName()
					                + " can not access the member '" + m.getName()
					                + "' of class " + declaringClass.getName()
					                + " with modifiers \"protected\"!");
				}
				if (!Modifier.isStatic(modifiers)
				                && (invokee == null || !callerClass.isInstance(invokee))) {
					throw new IllegalAccessException("Class "
					                + callerClass.getName()
					                + " can not access the member '" + m.getName()
					                + "' of class " + declaringClass.getName()
					                + " with modifiers \"protected\"!");

				}
			}
		}
		m.setAccessible(true);
	}

	public static NoSuchMethodError resolveSelectorError(
	                NoSuchMethodError ret, final String descriptor,
	                final int selector) {
		// The integer selector is mapped back to a method name through SymbolPool before building
		// the error.
		final String methodName = SymbolPool.getFirst(new Integer(
		                selector));
		return resolveSelectorError(ret, descriptor, methodName);
	}

	/**
	 * Replaces the error with a new one whose message is descriptor + "." + methodName when the
	 * message is null, mentions any selector method name, or already equals that text. For
	 * example, "p/Foo" and "bar" give "p/Foo.bar". Any other error is returned unchanged.
	 */
	public static NoSuchMethodError resolveSelectorError(
	                NoSuchMethodError ret, final String descriptor,
	                final String methodName) {
		String name = descriptor + '.' + methodName;
		if (ret.getMessage() == null
		                || ret.getMessage().indexOf("__jr_selector__") != -1
		                || ret.getMessage().indexOf("__jr_static_selector__") != -1
		                || ret.getMessage().indexOf("__jr_init_selector__") != -1
		                || ret.getMessage().indexOf("__jr_super_selector__") != -1
		                || ret.getMessage().equals(name)) {

			ret = new NoSuchMethodError(name);
		}
		return ret;
	}

	/**
	 * Searches upward from the receiver's runtime class, or from the declaring class when obj is
	 * null, for a method matching name, parameter types and return type, and invokes the first
	 * match. Only a NoSuchMethodException moves the search to the superclass.
	 */
	public static Object invoke(Method ret, Object obj, Object[] args) throws Throwable {
		MethodProfiler prof = MethodProfiler.start("invoke");
		try {

			RebelRuntime runtime = ClassRegistry2.findRuntime(ret.getDeclaringClass());

			Class clazz = ret.getDeclaringClass();
			Class[] parms = ret.getParameterTypes();
			Class returntype = ret.getReturnType();
			boolean isstatic = Modifier.isStatic(ret.getModifiers());
			String methodname = ret.getName();
			String descriptor = JavaType.describe(ret);
			Class inClass = obj == null ? clazz : obj.getClass(); // class which should be used to start looking up method that should be invoked

			while (inClass != null) {
				try {
					ReentrancyGuard.enter();
					Method found;
					try {
						found = AccessUtil.findMethod(inClass,
						                methodname, parms, returntype);
					} finally {
						ReentrancyGuard.exit();
					}
					if (prof != null) {
						prof.stop();
					}
					// The invocation runs under the separate enterInvoke/exitInvoke pair after the
					// lookup guard has been exited.
					ReentrancyGuard.enterInvoke();
					try {
						return found.invoke(obj, args);
					} finally {
						ReentrancyGuard.exitInvoke();
					}
				} catch (NoSuchMethodException e) {
					inClass = inClass.getSuperclass();
				}

			}

			// no matching method in the hierarchy, dispatch through the selector method
			ReentrancyGuard.enter();
			// With no match anywhere in the hierarchy, the call is routed through the static or
			// instance selector of the declaring class, chosen by the original method's static
			// modifier.
			String selectormethods = isstatic ?
			                "__jr_static_selector__" : "__jr_selector__";
			Method selectormethod;
			try {
				selectormethod = clazz.
				                getDeclaredMethod(selectormethods,
				                TypeUtil.loadClasses(JavaType.argumentTypes("(I[Ljava/lang/Object;)Ljava/lang/Object;"),
				                runtime.getClassLoader()));
			} finally {
				ReentrancyGuard.exit();
			}
			if (prof != null) {
				prof.stop();
			}
			// The selector receives the interned symbol for the method's name and descriptor, plus
			// the original argument array.
			return selectormethod.invoke(obj, new Object[] { SymbolPool.
			                intern(methodname, descriptor), args });
		} finally {
			if (prof != null) {
				prof.stop();
			}
		}

	}

	/**
	 * Prefers the modifiers recorded in the class entry's descriptor, and falls back to reflection
	 * when getDescriptor returns null.
	 */
	public static int getModifiers(Method method) throws ClassNotFoundException {
		MethodDescriptor desc = getDescriptor(method);
		if (desc == null) {
			try {
				ReentrancyGuard.enter();
				return method.getModifiers();
			} finally {
				ReentrancyGuard.exit();
			}
		}
		return desc.getModifiers();
	}

	public static boolean isSynthetic(Method method)
					throws ClassNotFoundException {
		// Tests bit 0x00001000 of the modifiers resolved above, so versioned methods are judged by
		// their recorded modifiers.
		return (getModifiers(method) & 0x00001000) != 0;
	}

	/**
	 * Maps a version class back to the original class by loading the name before the "$$M$" marker
	 * with the same class loader; any other class is returned as-is.
	 */
	public static Class getDeclaringClass(Class clazz, Method method)
					throws ClassNotFoundException {
		String fqn = clazz.getName();
		int i = fqn.indexOf("$$M$");
		if (i == -1) {
			return clazz;
		} else {
			return clazz.getClassLoader().loadClass(fqn.substring(0, i));
		}
	}

	public static String getName(String name, Method method)
					throws ClassNotFoundException {
		// For example, "foo__RS__" becomes the interned string "foo"; names without the suffix are
		// returned unchanged.
		if (name.endsWith("__RS__")) {
			return name.substring(0, name.length() - "__RS__".length()).intern();
		} else {
			return name;
		}
	}

	/**
	 * Reports the parameters as the caller should see them. Selector methods, abstract methods and
	 * native methods keep every parameter, and all others lose their first parameter.
	 */
	public static Class[] getParameterTypes(Method method)
					throws ClassNotFoundException {
		Class[] result;
		boolean isStaticSelector;
		boolean isSelector;
		try {
			ReentrancyGuard.enter();
			isStaticSelector = MethodNameUtil.isStaticSelector(method.getName());
			isSelector = MethodNameUtil.isSelector(method.getName());
			result = method.getParameterTypes();
		} finally {
			ReentrancyGuard.exit();
		}
		// The copy below relies on non-selector, concrete methods carrying that extra first
		// parameter; (Foo, int), for example, is reported as (int).
		if (isStaticSelector || isSelector) {
			return result;
		} else {
			// abstract and native methods keep all their parameters
			if (Modifier.isAbstract(method.getModifiers())
			                || Modifier.isNative(method.getModifiers())) {
				return result;
			}

			// drop the extra first parameter
			Class[] parms2 = new Class[result.length - 1];
			System.arraycopy(result, 1, parms2, 0, parms2.length);
			return parms2;
		}
	}

	/**
	 * Formats as masked modifiers, return type, declaring type, name and comma-separated parameter
	 * types, then any thrown types. An exception while formatting yields its text in angle
	 * brackets instead of propagating.
	 */
	public static String toString(Method m) {
		try {
			StringBuffer sb = new StringBuffer();
			int mod = m.getModifiers() & 0x53f;
			if (mod != 0) {
				sb.append(Modifier.toString(mod) + " ");
			}
			sb.append(ClassHierarchyUtil.getTypeName(m.getReturnType()) + " ");
			sb.append(ClassHierarchyUtil.getTypeName(m.getDeclaringClass()) + ".");
			sb.append(m.getName() + "(");
			Class[] params = m.getParameterTypes();
			for (int j = 0; j < params.length; j++) {
				sb.append(ClassHierarchyUtil.getTypeName(params[j]));
				if (j < (params.length - 1)) {
					sb.append(",");
				}
			}
			sb.append(")");
			Class[] exceptions = m.getExceptionTypes();
			if (exceptions.length > 0) {
				sb.append(" throws ");
				for (int j = 0; j < exceptions.length; j++) {
					sb.append(exceptions[j].getName());
					if (j < (exceptions.length - 1)) {
						sb.append(",");
					}
				}
			}
			return sb.toString();
		} catch (Exception e) {
			return "<" + e + ">";
		}
	}

	public static int hashCode(Method m) {
		// Overloads of one method share a hash code. That stays consistent with equals, which
		// requires the same declaring class and name.
		return m.getDeclaringClass().getName().hashCode()
		                ^ m.getName().hashCode();
	}

	/**
	 * Two methods are equal when they have the same declaring class and name (both compared by
	 * reference), an equal return type, and identical parameter classes in the same order.
	 */
	public static boolean equals(Method m, Object other) {
		if (other == null)
		                return false;
		if (!(other instanceof Method))
		                return false;
		Method o = (Method)other;
		if (m.getDeclaringClass() != o.getDeclaringClass()
		                || m.getName() != o.getName())
		                return false;
		if (!m.getReturnType().equals(o.getReturnType()))
		                return false;
		Class[] params1 = m.getParameterTypes();
		Class[] params2 = o.getParameterTypes();
		if (params1.length == params2.length) {
			for (int i = 0; i < params1.length; i++) {
				if (params1[i] != params2[i])
				                return false;
			}
			return true;
		}
		return false;
	}

}
