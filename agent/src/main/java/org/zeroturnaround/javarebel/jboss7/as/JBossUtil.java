/*
 * Static helpers that probe the server version through a Javassist ClassPool and prepare that pool
 * for compiling code that uses the plugin's helper packages. Both probes read only class metadata
 * and treat NotFoundException as absence.
 */
package org.zeroturnaround.javarebel.jboss7.as;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;

public class JBossUtil {

    /**
     * The value from get is discarded; only whether the lookup succeeds matters.
     */
    public static boolean isJboss700(ClassPool classPool) {
        try {
            classPool.get("org.jboss.as.server.deployment.annotation.ResourceRootIndexer");
            return false;
        } catch (NotFoundException nfe) {
            return true;
        }

    }

    /**
     * True only when Linkage declares a constructor taking Dependency[], Linkage$State, Map, Map.
     * Any missing class or signature gives false.
     */
    public static boolean isJboss71(ClassPool classPool) {
        try {
            CtClass linkageClass = classPool.get("org.jboss.modules.Linkage");

            linkageClass.getDeclaredConstructor(new CtClass[]{
                    classPool.get("org.jboss.modules.Dependency[]"),
                    classPool.get("org.jboss.modules.Linkage$State"),
                    classPool.get("java.util.Map"),
                    classPool.get("java.util.Map")
            });

            return true;


        } catch (NotFoundException nfe) {
            return false;
        }
    }






    /**
     * Lets Javassist-compiled source name classes from these packages without their package
     * prefix.
     */
    public static void importPluginPackages(ClassPool classPool) {
        classPool.importPackage("org.zeroturnaround.javarebel.jboss7.as.helpers.ejb");
        classPool.importPackage("org.zeroturnaround.javarebel.jboss7.as.helpers.proxy");
        classPool.importPackage("org.zeroturnaround.javarebel.jboss7.as.helpers.service");
        classPool.importPackage("org.zeroturnaround.javarebel.jboss7.as.helpers.cpscanner");

        classPool.importPackage("org.zeroturnaround.javarebel.jboss7.as.contracts");

    }
}
