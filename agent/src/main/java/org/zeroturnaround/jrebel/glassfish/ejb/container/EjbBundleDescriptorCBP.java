/*
 * Gives the EJB bundle descriptor the means to re-read its annotations at run time. jrSetArchivist
 * stores an archivist and its data map. jrReinitialize, reached reflectively from the container's
 * jrReinitDescriptor, passes that map to the archivist's rereadAnnotations method, then
 * revalidates the bundle by visiting it with an EjbBundleValidator.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EjbBundleDescriptorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");

    // transient, so the archivist and its data are left out when the descriptor is serialized.
    ctClass.addField(CtField.make("private transient com.sun.enterprise.deployment.archivist.Archivist __archivist;", ctClass));
    ctClass.addField(CtField.make("private transient Map __archivistData;", ctClass));

    ctClass.addMethod(CtNewMethod.make(
            "public void jrSetArchivist("+
            "  com.sun.enterprise.deployment.archivist.Archivist __archivist,"+
            "  Map __archivistData) {"+
            "  this.__archivist = __archivist;"+
            "  this.__archivistData = __archivistData;"+
            "}", ctClass));
    // Does nothing until jrSetArchivist has supplied an archivist. rereadAnnotations is found with
    // getDeclaredMethod, so it must be declared on Archivist itself, not inherited.
    ctClass.addMethod(CtNewMethod.make(
            "public void jrReinitialize() {"+
            "  if (__archivist != null) {"+
            "    Method m = com.sun.enterprise.deployment.archivist.Archivist.class.getDeclaredMethod(\"rereadAnnotations\","+
            "      new Class[] {"+
            "        java.util.Map.class"+
            "      }"+
            "    );"+
            "    m.invoke(__archivist, new Object[] {__archivistData});"+
            "    visit(new com.sun.enterprise.deployment.util.EjbBundleValidator());"+
            "  }"+
            "}", ctClass));
  }
}
