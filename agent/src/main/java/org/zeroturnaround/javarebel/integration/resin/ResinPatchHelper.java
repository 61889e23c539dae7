/*
 * Builds the patched loader JAR and tracks at runtime whether patched code is active.
 * createResinPatch reads three classes through the given loader, runs each through its processor,
 * and writes the results into a new temporary JAR. The patched SystemClassLoader calls setEnabled
 * from its static initializer. The check that ResinCBP inserts into initMain calls checkEnabled,
 * which prints a banner to standard output if the flag is still false.
 */
package org.zeroturnaround.javarebel.integration.resin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ClassUtil;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

/**
 * The helper class to configure the Resin patching.
 * The patched Resin classes will call these methods at runtime.
 * <p>
 * The patched Resin JAR is created during the Resin integration.
 */
public class ResinPatchHelper {

  public static void setEnabled() {
    enabled = true;
  }

  public static void checkEnabled() {
    if (!isEnabled()) {
      // This only prints; startup continues whether or not the flag is set.
      error();
    }
  }

  private static boolean isEnabled() {
    return enabled;
  }

  private static void error() {
    System.out.println();
    System.out.println("#############################################################");
    System.out.println();
    System.out.println("              JavaRebel Resin installation problem!");
    System.out.println();
    System.out.println(" See http://www.vendor.example/resin-problem/");
    System.out.println(" or consult with the installation manual for correct");
    System.out.println(" JavaRebel installation with Resin server.");
    System.out.println();
    System.out.println("#############################################################");
    System.out.println();
  }

  /**
   * @param cl the classloader where the resin is available
   * @return Resin JAR with updated classes
   * @throws IOException if there is an error while creating the JAR
   */
  public static File createResinPatch(ClassLoader cl) throws IOException {
    // Each call creates a new file with a unique name in the default temporary directory.
    File jar = File.createTempFile("javarebel-resin-patch", ".jar");
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    // The finally block closes the stream even when a class cannot be read or transformed, and the
    // exception still propagates to the caller.
    try {
      transformAndZip(out, cl, "com.caucho.loader.DynamicClassLoader", new ResinDynamicClassLoaderCBP());
      transformAndZip(out, cl, "com.caucho.loader.SystemClassLoader", new ResinSystemClassLoaderCBP());
      transformAndZip(out, cl, "com.caucho.server.webapp.WebApp", new ResinWebAppCBP());
    }
    finally {
      out.close();
    }
    Logger log = LoggerFactory.getInstance();
    if (log.isEnabled()) {
      log.log("Resin patch created: "+jar);
    }
    return jar;
  }

  private static void transformAndZip(JarOutputStream out, ClassLoader cl, String classname, ClassBytecodeProcessor cbp) throws IOException {
    byte[] bytecode = ClassUtil.getBytecode(cl, classname);
    // The bytecode comes from the given loader, so each entry holds that loader's version of the
    // class with the processor's changes applied.
    byte[] transformed = cbp.process(cl, classname, bytecode);

    Logger log = LoggerFactory.getInstance();
    if (log.isEnabled())
    log.log("Class '"+classname+"' processed by '"+cbp.getClass().getName()+"' into JAR.");

    // The entry name is the class's resource path as returned by ClassUtil.getResourecName.
    out.putNextEntry(new ZipEntry(ClassUtil.getResourecName(classname)));
    IoUtil.write(transformed, out);
    out.closeEntry();
  }

  /**
   * This flag is static, so it is shared across the whole process, and it stays false until
   * setEnabled is called.
   */
  private static boolean enabled;
}
