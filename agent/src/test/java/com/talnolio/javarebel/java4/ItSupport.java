package com.talnolio.javarebel.java4;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a main class of the test classes in a child JVM under the packaged agent, with the given
 * directory and the test class path jars whose paths contain one of the given parts on its class
 * path. Returns its output.
 */
public class ItSupport {

  /**
   * Starts java with the packaged agent (its log in root/agent.log, its base in root/base, no usage
   * reports), the class path and the rest of the arguments; the process is destroyed after two
   * minutes, so that a hanging child cannot hang the build.
   */
  public static Process start(File root, String cp, String[] args) throws Exception {
    List command = new ArrayList(Arrays.asList(new String[] { System.getProperty("java.home") + "/bin/java",
        "-javaagent:" + System.getProperty("agent.jar"), "-Drebel.base=" + new File(root, "base"),
        "-Drebel.log=true", "-Drebel.log.file=" + new File(root, "agent.log"), "-Drebel.metrics=false", "-cp", cp }));
    command.addAll(Arrays.asList(args));
    final Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    Thread watchdog = new Thread() {
      public void run() {
        try {
          Thread.sleep(120000);
        } catch (InterruptedException e) {
          return;
        }
        p.destroy();
      }
    };
    watchdog.setDaemon(true);
    watchdog.start();
    return p;
  }

  public static String run(File root, File dir, String main, String[] jars, String arg) throws Exception {
    StringBuffer path = new StringBuffer(dir + File.pathSeparator + new File("target/test-classes").getAbsolutePath());
    String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
    for (int i = 0; i < cp.length; i++) {
      for (int j = 0; j < jars.length; j++) {
        if (cp[i].indexOf(jars[j]) >= 0) path.append(File.pathSeparator).append(cp[i]);
      }
    }
    ProcessBuilder pb = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java",
        "-javaagent:" + System.getProperty("agent.jar"), "-Drebel.log=true", "-Drebel.log.file=" + new File(root, "agent.log"),
        "-Drebel.base=" + new File(root, "base"), "-Drebel.metrics=false", "-cp", path.toString(), main, arg });
    pb.redirectErrorStream(true);
    Process p = pb.start();
    String out = new String(RuntimeInstall.read(p.getInputStream()), "UTF-8");
    p.waitFor();
    return out;
  }
}
