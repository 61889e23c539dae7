package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.SpringReloadInfo;

/**
 * Makes ServletRequestAttributes.getSession return the last known session while Spring is reloading.
 */
public class ServletRequestAttributesCBP extends CacheAwareJavassistClassBytecodeProcessor {
	
	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("javax.servlet.http");
		cp.importPackage("org.springframework.beans");
		
		// cache the session reference when not reloading, use the cached reference when reloading
		try {
			CtMethod getSessionMethod = ctClass.getDeclaredMethod("getSession");
			// The original body is kept as _getSession, so the new getSession can delegate to it
			// with the same arguments via $$.
			ctClass.addMethod(CtNewMethod.copy(getSessionMethod, "_getSession", ctClass, null));
			// Only non-null results are stored, so a null result keeps the previous session. While
			// reloading, a stored session is returned without calling the original method,
			// whatever the arguments.
			ctClass.addField(CtField.make("HttpSession _session = null;", ctClass));
			// cache the current session
			getSessionMethod.setBody("" +
					"{" +
					"  if (" + SpringReloadInfo.class.getName() + ".isReloading()) {" +
					  "    if (_session != null) {" +
					  "      return _session;" +
					  "    }" +
					  "  }" +
					"  HttpSession newSession = _getSession($$);" +
					"  if (newSession != null) {" +
					"    this._session = newSession;" +
					"  }" +
					"  return newSession;" +
					"}");
			
		} catch (NotFoundException e) {
			// no getSession method: leave the class unchanged
		}
	}
	
}
