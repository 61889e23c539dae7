/*
 * Rewrites the bytecode of a Hibernate persistence-unit descriptor class with Javassist so that it
 * can hold and report a second root URL. The class gains the JrParsedPersistenceXmlDescriptor
 * interface, a private URL field and a setter for that field. Reads of persistenceUnitRootUrl
 * inside getPersistenceUnitRootUrl return the stored URL whenever
 * PersistenceUnitURLUtil.isActiveOriginalURLMonitor() is true. The setter is called by code that
 * PersistenceXmlParserCBP injects into the parser; until then the field holds Java's default null.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.hibernate.jpa.boot.internal.JrParsedPersistenceXmlDescriptor;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.hibernate5.PersistenceUnitURLUtil;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class ParsedPersistenceXmlDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {
    
    @Override
    public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass)
            throws Exception {
        CBPs.process(cp, ctClass)
            .importPackage("java.net")
            .importClass(MonitorUtil.class)
            .addInterface(JrParsedPersistenceXmlDescriptor.class)
            .addField("private java.net.URL _originalPersistenceUnitRootUrl;")
            .addMethod("public void jrSetOriginalPersistenceUnitRootUrl(URL url) {  _originalPersistenceUnitRootUrl = url;}")
            .instrument("getPersistenceUnitRootUrl", new ExprEditor() {
                @Override
                public void edit(FieldAccess f) throws CannotCompileException {
                    // Only reads are redirected. The editor is applied to
                    // getPersistenceUnitRootUrl alone, so field accesses elsewhere in the class,
                    // including writes, are left untouched.
                    if ("persistenceUnitRootUrl".equals(f.getFieldName()) && f.isReader()){
                        // $_ receives the value the read yields, and $proceed($$) performs the
                        // original field read. With the monitor off, the getter therefore behaves
                        // exactly as before.
                        f.replace(
                            "{  if (" + PersistenceUnitURLUtil.class.getName() + ".isActiveOriginalURLMonitor()) {" +
                            "    $_ = _originalPersistenceUnitRootUrl;" +
                            "  } else {" +
                            "    $_ = $proceed($$);" +
                            "  }" +
                            "}");
                    }
                }
        });
    }
}
