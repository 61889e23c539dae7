package example;

import java.io.File;
import java.io.FileOutputStream;

import org.slf4j.Logger;
import org.slf4j.impl.StaticLoggerBinder;

/**
 * Logs through Logback configured from the logback.xml in the directory args[0] (on the class
 * path), rewrites its root level to DEBUG, and says whether the next log call sees the change.
 */
public class LogbackApp {

  public static void main(String[] args) throws Exception {
    File config = new File(args[0], "logback.xml");
    Logger log = StaticLoggerBinder.getSingleton().getLoggerFactory().getLogger("app");
    System.out.println("debug before: " + log.isDebugEnabled());
    FileOutputStream out = new FileOutputStream(config);
    out.write("<configuration><root level=\"DEBUG\"/></configuration>".getBytes("UTF-8"));
    out.close();
    config.setLastModified(config.lastModified() + 10000);
    Thread.sleep(1100);
    log.info("after the change");
    System.out.println("debug after: " + log.isDebugEnabled());
  }
}
