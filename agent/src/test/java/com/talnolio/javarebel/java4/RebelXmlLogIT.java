package com.talnolio.javarebel.java4;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertTrue;

import java.io.File;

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
    File root = tmp.getRoot();
    File app = tmp.newFolder("app");
    write(new File(app, "rebel.xml"), "<application><classpath><dir name=\"${it.root}/classes\"/>"
        + "<dir name=\"${a}/more\"/></classpath></application>");
    File settings = new File(root, "settings.properties");
    write(settings, "a=${user.home}/x\n");
    String out = output(start(root, app + File.pathSeparator + CLASSES + File.pathSeparator
        + jars(".*velocity-1\\.7\\.jar"), new String[] { "-Drebel.properties=" + settings, "-Dit.root=" + root, "example.Hello" }));

    assertTrue(out, new File(root, "agent.log").isFile());
    String text = log(root);
    assertTrue(text, text.contains("class path dir: " + new File(root, "classes").getAbsolutePath()));
    assertTrue(text, text.contains("class path dir: " + new File(System.getProperty("user.home"), "x/more").getAbsolutePath()));
    assertTrue(text, text.matches("(?s).*Rebel runtime under '[^']*AppClassLoader[^']*' created.*"));
  }

  @Test
  public void missingSettingsFileIsLoggedNotThrown() throws Exception {
    File root = tmp.getRoot();
    File app = tmp.newFolder("app");
    write(new File(app, "rebel.xml"), "<application><classpath><dir name=\"" + root + "/classes\"/></classpath></application>");
    File missing = new File(root, "missing.properties");
    String out = output(start(root, app + File.pathSeparator + CLASSES
        + File.pathSeparator + jars(".*velocity-1\\.7\\.jar"), new String[] { "-Drebel.properties=" + missing, "example.Hello" }));

    assertTrue(out, out.contains("ClassMap patched: true"));
    String text = log(root);
    assertTrue(text, text.contains("[Core] INFO The file does not exist at the specified path: " + missing));
    assertTrue(text, text.contains("class path dir: " + new File(root, "classes").getAbsolutePath()));
  }
}
