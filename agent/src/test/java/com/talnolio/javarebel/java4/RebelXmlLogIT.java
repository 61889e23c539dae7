package com.talnolio.javarebel.java4;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the example under the packaged agent with -Drebel.log=true and a rebel.xml whose two
 * class path dirs name a system property and a setting of the -Drebel.properties file (itself
 * naming user.home): the agent's log file shows both dirs resolved, and the
 * application class loader gets a reloading runtime. A -Drebel.properties file that is missing
 * is logged there, and the application runs on.
 */
public class RebelXmlLogIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void logFileShowsTheRebelXmlDirsResolved() throws Exception {
    String velocity = velocityJar();
    File root = tmp.getRoot();
    File app = tmp.newFolder("app");
    FileOutputStream xml = new FileOutputStream(new File(app, "rebel.xml"));
    xml.write(("<application><classpath><dir name=\"${it.root}/classes\"/>"
        + "<dir name=\"${a}/more\"/></classpath></application>").getBytes("UTF-8"));
    xml.close();
    File settings = new File(root, "settings.properties");
    FileOutputStream props = new FileOutputStream(settings);
    props.write("a=${user.home}/x\n".getBytes("ISO-8859-1"));
    props.close();
    File log = new File(root, "agent.log");
    String java = System.getProperty("java.home") + "/bin/java";
    ProcessBuilder pb = new ProcessBuilder(Arrays.asList(new String[] { java,
        "-javaagent:" + System.getProperty("agent.jar"), "-Drebel.log=true", "-Drebel.log.file=" + log, "-Drebel.properties=" + settings,
        "-Dit.root=" + root, "-Drebel.base=" + new File(root, "base"), "-cp", app + File.pathSeparator
        + new File("target/test-classes").getAbsolutePath() + File.pathSeparator + velocity, "example.Hello" }));
    pb.redirectErrorStream(true);
    Process p = pb.start();
    String out = new String(RuntimeInstall.read(p.getInputStream()), "UTF-8");
    p.waitFor();

    assertTrue(out, log.isFile());
    String text = new String(RuntimeInstall.read(new FileInputStream(log)), "UTF-8");
    assertTrue(text, text.contains("class path dir: " + new File(root, "classes").getAbsolutePath()));
    assertTrue(text, text.contains("class path dir: " + new File(System.getProperty("user.home"), "x/more").getAbsolutePath()));
    assertTrue(text, text.matches("(?s).*Rebel runtime under '[^']*AppClassLoader[^']*' created.*"));
  }

  @Test
  public void missingSettingsFileIsLoggedNotThrown() throws Exception {
    File root = tmp.getRoot();
    File app = tmp.newFolder("app");
    FileOutputStream xml = new FileOutputStream(new File(app, "rebel.xml"));
    xml.write(("<application><classpath><dir name=\"" + root + "/classes\"/></classpath></application>").getBytes("UTF-8"));
    xml.close();
    File missing = new File(root, "missing.properties");
    Process p = ItSupport.start(root, app + File.pathSeparator + new File("target/test-classes").getAbsolutePath()
        + File.pathSeparator + velocityJar(), new String[] { "-Drebel.properties=" + missing, "example.Hello" });
    String out = new String(RuntimeInstall.read(p.getInputStream()), "UTF-8");
    p.waitFor();

    assertTrue(out, out.contains("ClassMap patched: true"));
    String text = new String(RuntimeInstall.read(new FileInputStream(new File(root, "agent.log"))), "UTF-8");
    assertTrue(text, text.contains("[Core] INFO The file does not exist at the specified path: " + missing));
    assertTrue(text, text.contains("class path dir: " + new File(root, "classes").getAbsolutePath()));
  }

  private static String velocityJar() {
    String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
    for (int i = 0; i < cp.length; i++) {
      if (cp[i].endsWith("velocity-1.7.jar")) return cp[i];
    }
    return null;
  }
}
