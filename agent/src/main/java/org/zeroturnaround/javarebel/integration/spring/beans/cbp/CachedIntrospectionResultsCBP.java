/*
 * Turns the loaded introspection-cache class into a class-reload listener. It gains a priority
 * method and an onClassEvent method that empties its class-cache fields. It also gets a
 * no-argument constructor that registers a weakly wrapped instance with the reloader, plus a
 * static field created through that constructor. forClass asks the reloader to check its class
 * argument before each lookup, so a reloaded class is noticed before cached results are read.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CachedIntrospectionResultsCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

		// A missing classCache field selects the layout with strongClassCache and softClassCache,
		// and the flag decides which fields onClassEvent clears.
		boolean isSpring406 = false;
		try {
			ctClass.getDeclaredField("classCache");
		} catch (NotFoundException e) {
			isSpring406 = true;
		}
		ctClass.addMethod(CtNewMethod.make("public int priority() {" +
				"  return PRIORITY_CORE + 9999;" +
				"}", ctClass));
		ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class beanClass) {" +
				(isSpring406 ? "  strongClassCache.clear();" +
						"  softClassCache.clear();" : "  classCache.clear();") +
				"}", ctClass));
		CtConstructor c = new CtConstructor(new CtClass[0], ctClass);
		CtField[] cs = ctClass.getDeclaredFields();
		StringBuffer sb = new StringBuffer();
		// The new constructor assigns null to each non-static final field, and the loop builds
		// those assignments as source text. For example, fields a and b give "a = null;b = null;".
		for (int i = 0; i < cs.length; i++) {
			if (!Modifier.isStatic(cs[i].getModifiers()) && Modifier.isFinal(cs[i].getModifiers())) {
				sb.append(cs[i].getName()).append(" = null;");
			}
		}
		c.setBody("{" +
				"  super();" +
				"  " + sb.toString() +
				"  ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));" +
				"}");
		ctClass.addConstructor(c);

		// Use hard ref but overall behaviour will be weak as soon as listener reference will be lost
		ctClass.addField(CtField.make("private static final ClassEventListener hardCel = new " + ctClass.getName() + "();", ctClass));

		// Check for class reloads before each forClass lookup
		ctClass.getDeclaredMethod("forClass").insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");

	}
}
