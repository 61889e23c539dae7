/*
 * When the rebel.log.weblogic.jdt system property is set, instruments every declared method named
 * compile, including overloads. Inside them, each write to a field named result first logs the
 * value being stored to the JavaRebel logger.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CompilerForJDTCBP extends JavassistClassBytecodeProcessor {
	/**
	 * Read once when the class loads; any value of the property, even an empty one, turns the
	 * logging on.
	 */
	private static final boolean ENABLED = System.getProperty("rebel.log.weblogic.jdt") != null;

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		if(!ENABLED) {
			return;
		}

		doProcess(cp, ctClass);
	}

	private void doProcess(ClassPool cp, CtClass ctClass) throws CannotCompileException {
		cp.importPackage("org.zeroturnaround.javarebel");
		CtMethod[] m = ctClass.getDeclaredMethods();

		for (int i = 0; i < m.length; i++) {
			CtMethod ctMethod = m[i];
			if("compile".equals(ctMethod.getName())) {
              // The editor visits each field access in the method body; reads of result and
              // accesses to other fields are left as they are.
              ctMethod.instrument(new ExprEditor() {
                public void edit(FieldAccess f) throws CannotCompileException {
                  if("result".equals(f.getFieldName()) && f.isWriter()) {
                    // $1 is the value being assigned; $proceed($1) then performs the original
                    // field write, so the stored value is unchanged.
                    f.replace(
                     "{  LoggerFactory.getInstance().log(\"<Weblogic-CompilerForJDT>: \" + $1);  $proceed($1);}"
                     );
                  }
                }
              });

			}
		}
	}


}
