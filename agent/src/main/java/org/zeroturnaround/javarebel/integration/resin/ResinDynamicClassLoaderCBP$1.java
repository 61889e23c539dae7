/*
 * Expression editor that removes every call to com.caucho.util.TimedCache.put in the instrumented
 * code, so nothing is stored in that cache.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ResinDynamicClassLoaderCBP$1 extends ExprEditor
{

	ResinDynamicClassLoaderCBP$1(ResinDynamicClassLoaderCBP outer) throws CannotCompileException {
		super();
		cbp = outer;
	}

	public void edit(MethodCall m) throws CannotCompileException {
		// The replacement performs no call and only sets the expression result to null.
		if(m.getClassName().equals("com.caucho.util.TimedCache") && m.getMethodName().equals("put"))
			m.replace("{ $_ = null; }");
	}

	private final ResinDynamicClassLoaderCBP cbp;
}
