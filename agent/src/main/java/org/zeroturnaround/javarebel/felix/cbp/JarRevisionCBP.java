/*
 * Makes Felix's jar-revision class read manifest headers from a rebel manifest when one exists.
 * Two class shapes are handled: without getMainAttributes, getManifest calls inside
 * getManifestHeader are replaced; with it, that method gains a byte[] argument that, when
 * non-null, takes the place of the jar's manifest entry.
 */
package org.zeroturnaround.javarebel.felix.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.felix.FelixUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JarRevisionCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        if (!FelixUtil.isFelix14OrNewer(cp)) {
            return;
        }
        if (!JavassistUtil.hasDeclaredMethod(ctClass, "getMainAttributes")) {
			ctClass.getDeclaredMethod("getManifestHeader").instrument(new ExprEditor() {
				@Override
				public void edit(MethodCall m) throws CannotCompileException {
					if ("getManifest".equals(m.getMethodName())) {
						// $0 is the call's target and its getName() gives the path looked up; null
						// bytes leave the original call in place.
						m.replace("byte[] bs = " + FelixUtil.class.getName() + ".findAlternativeManifestBytes(new java.io.File($0.getName()));" +
							"if (bs != null) {" +
							"  $_ = new java.util.jar.Manifest(new java.io.ByteArrayInputStream(bs));" +
							"} else {" +
							"  $_ = $proceed($$);" +
							"}");
					}
				}
			});
		} else {
			patchGetMainAttributes(cp, ctClass.getDeclaredMethod("getMainAttributes"));
			ctClass.getDeclaredMethod("getManifestHeader").instrument(new ExprEditor() {
				@Override
				public void edit(MethodCall m) throws CannotCompileException {
					if ("getMainAttributes".equals(m.getMethodName())) {
						// Each call in getManifestHeader gets the extra argument; null, when
						// m_bundleFile has no rebel manifest, keeps the original reading.
						m.replace("$_ = $proceed($$, " + FelixUtil.class.getName() + ".findAlternativeManifestBytes(m_bundleFile));");
					}
				}
			});
		}
	}


	private void patchGetMainAttributes(ClassPool cp, CtMethod getMainAttributes) throws CannotCompileException, NotFoundException {
		// Adding a parameter changes the signature, which is why the calls in getManifestHeader
		// are rewritten to pass the extra argument.
		getMainAttributes.addParameter(cp.get(byte[].class.getName()));
		JavassistUtil.addLocalForParameter(getMainAttributes, getMainAttributes.getParameterTypes().length, "jrEntry");
		getMainAttributes.instrument(new ExprEditor() {

			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				// With alternative bytes, jar access is neutralized: getEntry and getInputStream
				// yield null, getSize and read yield 0, and close installs the alternative bytes
				// as the method's bytes and size, so parsing uses them.
				if ("getEntry".equals(m.getMethodName()) || "getInputStream".equals(m.getMethodName())) {
					m.replace("if (jrEntry == null) {" +
						"  $_ = $proceed($$);" +
						"} else {" +
						"  $_ = null;" +
						"}");
				} else if ("getSize".equals(m.getMethodName()) || "read".equals(m.getMethodName())) {
					m.replace("if (jrEntry == null) {" +
						"  $_ = $proceed($$);" +
						"} else {" +
						"  $_ = 0;" +
						"}");
				} else if ("close".equals(m.getMethodName())) {
					m.replace("if (jrEntry == null) {" +
						"  $_ = $proceed($$);" +
						"} else {" +
						"  bytes = jrEntry;" +
						"  size = jrEntry.length;" +
						"}");
				}
			}
		});
    }

    @Override
    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        return CachingPolicy.keyOnFlags(FelixUtil.isFelix14OrNewer(cp));
    }
}
