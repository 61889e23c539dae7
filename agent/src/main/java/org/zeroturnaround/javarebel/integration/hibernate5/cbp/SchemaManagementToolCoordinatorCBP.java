/*
 * Instruments Hibernate's schema management coordinator so that, during a reload, destructive
 * schema actions become UPDATE. Each performDatabaseAction call in process, or in lambda bodies
 * compiled from process, is wrapped. When ReloadContext.isReloading() is true and the action is
 * CREATE, CREATE_DROP, DROP or CREATE_ONLY, the first argument is set to Action.UPDATE and the
 * change is logged through an added static logger. If no such call is found, processing throws.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SchemaManagementToolCoordinatorCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.hibernate.tool.schema");
        cp.importPackage(ReloadContext.class.getName());
        
        ctClass.addField(CtField.make("private static Logger jrLog = LoggerFactory.getLogger(\"Hibernate5\");", ctClass));
        // The AtomicBoolean serves only as a mutable flag the anonymous editor can set, because
        // captured locals must be effectively final.
        final AtomicBoolean patched = new AtomicBoolean(false);
        for (CtMethod method : getProcessMethod(ctClass)) {
            method.instrument(new ExprEditor() {
                public void edit(MethodCall m) throws CannotCompileException {
                    if ("performDatabaseAction".equals(m.getMethodName())) {
                        // $1 is the action argument. Reassigning it before $proceed($$) makes the
                        // original call receive UPDATE, while any other action passes through
                        // unchanged.
                        m.replace(
                                "if (ReloadContext.isReloading() && ($1 == Action.CREATE || $1 == Action.CREATE_DROP || $1 == Action.DROP || $1 == Action.CREATE_ONLY )) {" +
                                "  jrLog.info(\"Setting database schema action to UPDATE, was {}\", $1);" +
                                "  $1 = Action.UPDATE;" +
                                "}" +
                                "$_ = $proceed($$);");
                        patched.set(true);
                    }
                }
            });
        }
        
        // Throws when neither process nor any lambda$process$ method contained the call, rather
        // than leaving the class unchanged without notice.
        if (!patched.get()) {
            throw new CannotCompileException("cannot find method call to performDatabaseAction");
        }
    }
    /**
     * Collects every method named process, plus the synthetic lambda$process$N methods in which
     * javac places lambda bodies written inside process.
     */
    private List<CtMethod> getProcessMethod(CtClass ctClass) {
        List<CtMethod> result = new ArrayList<CtMethod>();
        for (CtMethod method : ctClass.getDeclaredMethods()) {
            if (("process".equals(method.getName())) || (method.getName().startsWith("lambda$process$"))) {
                result.add(method);
            }
        }
        return result;
    }
    
}
