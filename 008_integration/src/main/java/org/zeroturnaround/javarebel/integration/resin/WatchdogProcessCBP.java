/*
 * Patches Resin's watchdog class so the Resin server it launches runs with JRebel and so its
 * socket handshake is logged. process imports the packages first, because the injected source
 * strings use short names such as Logger, Socket and WatchdogProcessCBP. In connectToChild, each
 * ServerSocket.accept call is wrapped with log lines. In createProcess, the patch jar is put at
 * the front of the classpath that calculateClassPath returns. The argument list passed to
 * Boot.exec or ProcessBuilder.command first goes through processArguments, which adds the agent
 * flags and renames the child's log file.
 */
package org.zeroturnaround.javarebel.integration.resin;

import java.io.File;
import java.util.List;
import java.util.ListIterator;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.AgentUtil;

public class WatchdogProcessCBP extends JavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getInstance();

  /**
   * Separates the patch jar from the original classpath, so it matches the host platform (':' or
   * ';').
   */
  private static final char CLASSPATH_SEPARATOR = File.pathSeparatorChar;
  private static final String NO_VERIFY = "-noverify";
  private static final String JAVA_AGENT = "-javaagent:" + AgentUtil.getRebelJarPath();

  private static final String REBEL_LOG_FILE = "rebel.log.file";
  /**
   * Forms the argument "-Drebel.log.file=", and only arguments that start with it are renamed in
   * processArguments.
   */
  private static final String REBEL_LOG_FILE_PREFIX = "-D" + REBEL_LOG_FILE + "=";
  private static final String REBEL_LOG_FILE_SUFFIX = "-fork";

  /** {@inheritDoc} */
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.resin");

    // connectToChild is optional, but createProcess must exist: its NotFoundException propagates
    // out of process.
    processConnectToChild(clazz);
    processCreateProcess(cl, clazz);
  }

  private void processConnectToChild(CtClass clazz) throws CannotCompileException {
    try {
      CtMethod m = clazz.getDeclaredMethod("connectToChild");
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Only ServerSocket.accept calls are replaced; $0 is the socket, $proceed($$) runs the
          // original accept, and $_ receives its result so the caller still gets the Socket.
          if ("java.net.ServerSocket".equals(m.getClassName())
              && "accept".equals(m.getMethodName())) {
            m.replace("{" +
                "  Logger log = LoggerFactory.getInstance();" +
                "  if (log.isEnabled())" +
                "    log.log(\"JRebel-Resin: Listening for connections on port \" + $0.getLocalPort());" +
                "  Socket result = $proceed($$);" +
                "  $_ = result;" +
                "  if (log.isEnabled())" +
                "    log.log(\"JRebel-Resin: Accepted connection \" + result + \" on port \" + $0.getLocalPort());" +
                "}");
          }
        }
      });
    } catch (NotFoundException e) {
      // no connectToChild method, nothing to instrument
    }
  }

  private void processCreateProcess(ClassLoader cl, CtClass clazz) throws Exception {
    // The jar is created before instrumenting, because its path is compiled into the injected code
    // as a string literal.
    final File jar = ResinPatchHelper.createResinPatch(cl);

    CtMethod m = clazz.getDeclaredMethod("createProcess");
    m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          String className = m.getClassName();
          String methodName = m.getMethodName();
          // Either class may supply calculateClassPath; the call is made normally, and the jar
          // path plus separator is then prefixed, e.g. "cp" becomes "/tmp/patch.jar:cp".
          if ((className.equals("com.caucho.boot.ResinWatchdogManager") || className.equals("com.caucho.boot.WatchdogArgs"))
              && methodName.equals("calculateClassPath")) {
            m.replace("{" +
                "  String result = $proceed($$);" +
                "  Logger log = LoggerFactory.getInstance();" +
                "  if (log.isEnabled())" +
                "    log.log(\"JRebel-Resin: Resin original classpath: \" + result);" +
                "  result = \"" + escape(jar.getPath()) + CLASSPATH_SEPARATOR + "\" + result;" +
                "  if (log.isEnabled())" +
                "    log.log(\"JRebel-Resin: Resin modified classpath: \" + result);" +
                "  $_ = result;" +
                "}");
          }
          else if ((className.equals("com.caucho.boot.Boot") && methodName.equals("exec"))
              || (className.equals("java.lang.ProcessBuilder") && methodName.equals("command"))) {
            // $1 is the argument list; it is changed in place before the original call, so the
            // launched process sees the added flags.
            m.replace("{" +
                "  WatchdogProcessCBP.processArguments($1);" +
                "  $_ = $proceed($$);" +
                "}");
          }
        }
      });
  }

  /**
   * Called from the injected createProcess code with the launch command list; index 0 is assumed
   * to be the java executable.
   */
  public static void processArguments(List commandArgs) {
    try {
      // Both inserts use index 1, so the agent ends up before -noverify: [java, a, b] becomes
      // [java, -javaagent:..., -noverify, a, b].
      commandArgs.add(1, NO_VERIFY);
      commandArgs.add(1, JAVA_AGENT);

      // Only whether this JVM has the property set matters here; the argument's own value is what
      // gets rewritten.
      String path = System.getProperty(REBEL_LOG_FILE);
      if (path != null) {
        ListIterator it = commandArgs.listIterator();
        while (it.hasNext()) {
          String arg = (String) it.next();
          if (arg.startsWith(REBEL_LOG_FILE_PREFIX)) {
            // The last dot anywhere in the argument, possibly one inside the prefix itself, and
            // the last path separator of either style.
            int i = arg.lastIndexOf('.');
            int s = Math.max(arg.lastIndexOf('/'), arg.lastIndexOf(File.separatorChar));
            // A dot inside the prefix or in a directory name means the file has no extension, so
            // the suffix is appended: "/tmp/out" gives "/tmp/out-fork", while "/tmp/rebel.log"
            // gives "/tmp/rebel-fork.log".
            if (i < REBEL_LOG_FILE_PREFIX.length() || i < s)
              arg = arg + REBEL_LOG_FILE_SUFFIX;
            else
              arg = arg.substring(0, i) + REBEL_LOG_FILE_SUFFIX + arg.substring(i);
            // ListIterator.set replaces the element just returned by next, so the list keeps its
            // size.
            it.set(arg);
          }
        }
      }

      if (log.isEnabled())
        log.log("JRebel-Resin: Exec args:" + commandArgs);
    } catch (Throwable t) {
      // Any failure is only logged, so the launch still proceeds, with whatever inserts were
      // already made.
      log.error(t);
    }
  }

  /**
   * Backslash-escapes quotes and backslashes so the path is valid inside a Java string literal in
   * injected source; for example C:\r becomes C:\\r.
   */
  private static String escape(String str) {
    StringBuffer sb = new StringBuffer(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if (c == '"' || c == '\\') {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }
}
