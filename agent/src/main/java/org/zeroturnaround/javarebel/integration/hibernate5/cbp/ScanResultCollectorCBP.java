/*
 * Adds a condition to Hibernate's scan-result collector. Inside isListedOrDetectable, the result
 * of each canDetectUnlistedClassesInRoot call is ANDed with the negation of
 * PersistenceUnitURLUtil.isActiveScanDisableMonitor(), so unlisted-class detection reads as off
 * while that monitor is active. Classes without isListedOrDetectable are skipped.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.hibernate5.PersistenceUnitURLUtil;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class ScanResultCollectorCBP extends CacheAwareJavassistClassBytecodeProcessor {
    
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
            throws Exception {
        // $proceed($$) still runs the original call first. Because && short-circuits, the monitor
        // is queried only when the original call returns true.
        CBPs.process(cp, ctClass)
        .skipIfNoMethod("isListedOrDetectable")
        .importClass(MonitorUtil.class)
        .instrument("isListedOrDetectable", 
                    new JavassistUtil.MethodCallReplaceEditor("canDetectUnlistedClassesInRoot", 
                                   "{" +
                                   "  $_ = $proceed($$) && !" + PersistenceUnitURLUtil.class.getName() + ".isActiveScanDisableMonitor();" +
                                   "}"));
    }
}
