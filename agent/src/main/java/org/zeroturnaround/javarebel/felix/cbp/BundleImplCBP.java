/*
 * Rewrites Felix's bundle class. A version-report hook goes into every leaf constructor; on Felix
 * 1.4 or newer the class also implements JrBundle, and its constructors that call super with
 * arguments hand the new bundle to FelixUtil.monitorBundle. The generated jrUpdate builds a fresh
 * revision, resolves it, and copies its state onto the bundle's first revision.
 */
package org.zeroturnaround.javarebel.felix.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.felix.FelixUtil;
import org.zeroturnaround.javarebel.felix.JrBundle;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class BundleImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports let the injected source name ReflectionUtil and other helpers without
        // package qualification.
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");

        cp.importPackage("org.zeroturnaround.javarebel.util");

        cp.importPackage("org.apache.felix.moduleloader");
        cp.importPackage("org.apache.felix.framework.resolver");

        addMetricsHook(cp, ctClass);

        if (FelixUtil.isFelix14OrNewer(cp)) {
			ctClass.addInterface(cp.get(JrBundle.class.getName()));
			implementJrBundle(cp, ctClass);
			for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
				// insertAfter runs once the object is built, so monitorBundle can already read the
				// bundle's location.
				if (constructor.callsSuper() && constructor.getParameterTypes().length > 0) {
					constructor.insertAfter("" + FelixUtil.class.getName() + ".monitorBundle(this);");
				}
			}
		}
    }

	private void implementJrBundle(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
		ctClass.addMethod(CtNewMethod.make("public String jrGetLocation() {" + "  return _getLocation();" + "}", ctClass));
		CtMethod createRevision = JavassistUtil.getDeclaredMethod(ctClass, "createRevision");
		if (createRevision != null) {
			// A createRevision that takes a boolean shows a signature starting "(Z)"; false is
			// passed then, otherwise no argument.
			boolean takesBool = createRevision.getSignature().startsWith("(Z)");
			ctClass.addMethod(CtNewMethod.make("public void jrUpdate() {" //
					+ "  Object revision = createRevision(" + (takesBool ? "false" : "") + ");" //
					+ "  ReflectionUtil.invoke(getFramework(), \"resolveBundleRevision\", revision);" //
					+ "  Object old = m_revisions.get(0);" //
					+ "  " + FelixUtil.class.getName() + ".copyBundleRevision(revision, old);" //
					+ "}", ctClass));
		} else {
			// Without createRevision the class builds modules instead; the module type comes from
			// createModule's return type, and m_modules may be an array or a list, choosing "[0]"
			// or ".get(0)".
			CtMethod m = ctClass.getDeclaredMethod("createModule");
			String module = m.getReturnType().getName();
			CtField f = ctClass.getDeclaredField("m_modules");
			ctClass.addMethod(CtNewMethod.make("public void jrUpdate() {" //
					+ "  " + module + " revision = createModule();" //
					+ "  getFramework().getResolver().resolve(revision);" //
					+ "  " + module + " old = m_modules" + (f.getType().isArray() ? "[0]" : ".get(0)") + ";" //
					+ "  " + FelixUtil.class.getName() + ".copyBundleRevision(revision, old);" //
					+ "}", ctClass));
		}
	}

    /**
     * Reports the Felix bundle version from the leaf constructors.
     */
    private void addMetricsHook(ClassPool cp, CtClass ctClass) throws CannotCompileException {
        CBPs
            .process(cp, ctClass)
            .insertAfterLeafCtors("VersionStats.reportBundleVersion(\"felix\", getClass());");
    }

    @Override
    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        // Cached bytecode is keyed on the version flag, since each flag value produces a different
        // class.
        return CachingPolicy.keyOnFlags(FelixUtil.isFelix14OrNewer(cp));
    }
}
