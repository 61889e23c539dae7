/*
 * Extends the watchdog processing so that, when run starts a child JVM, the process and its output
 * stream are kept in two added fields. The blocking accept on the server socket becomes a bounded
 * wait that copies the child's standard output to that stream while it waits. The createProcess
 * call must run before accept within run, because the accept replacement reads both fields.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

public class ResinWatchdogCBP extends WatchdogProcessCBP {
  public void process(
      ClassPool cp,
      ClassLoader cl,
      CtClass ctClass
  ) throws Exception
  {
    // The parent processor runs first, so these edits apply to the class as it has already
    // modified it.
    super.process(cp, cl, ctClass);

    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("com.caucho.vfs");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.resin");

    // add processHandle field
    String processHandleField = "__process";
    // Holds the Process from createProcess for the accept replacement to read.
    ctClass.addField(CtField.make("private java.lang.Process " + processHandleField + ";", ctClass));

    String jvmOutputField = "__jvmOut";
    // Holds the fifth createProcess argument, the stream the child's output is copied to.
    ctClass.addField(CtField.make("private com.caucho.vfs.WriteStream " + jvmOutputField + ";", ctClass));

    CtMethod m = ctClass.getDeclaredMethod("run");

    m.instrument(
      new ExprEditor() {
        public void edit(MethodCall m)
            throws CannotCompileException
        {
          // created Process instance
          if ("com.caucho.boot.ResinWatchdog".equals(m.getClassName()) && "createProcess".equals(m.getMethodName())) {
            // $proceed($$) calls the original createProcess with its own arguments; the result is
            // both stored and returned, so run gets the same process as before.
            m.replace(
              "{" +
              "  Process process = $proceed($$);"+
              "  __process = process;" +
              "  __jvmOut = $5;" +
              "  $_ = process;" +
              "}"
            );
          }
          // wait for the connection with a timeout, copying the child JVM's output meanwhile
          else if ("java.net.ServerSocket".equals(m.getClassName()) && "accept".equals(m.getMethodName())) {
            // Each of at most 120 attempts waits up to 1000 ms for a connection, about 120 seconds
            // of timeouts in all. Between attempts, whatever bytes the child has ready are copied
            // in chunks of up to 1024 bytes and flushed. If no connection arrives, $_ is null.
            m.replace(
              "{" +
              "  Logger log = LoggerFactory.getInstance();" +
              "  $0.setSoTimeout(1000);" +
              "  InputStream stdIs = " + processHandleField + ".getInputStream();" +
              "  OutputStream stdOs = " + processHandleField + ".getOutputStream();" +
              "  WriteStream jvmOut = " + jvmOutputField + ";" +
              "  byte[] data = new byte[1024];" +
              "  Socket s = null;" +
              "  for (int i = 0; i < 120 && s == null; i++) {" +
              "    if (log.isEnabled())" +
              "      log.log(\"JRebel-Resin: Listening for connections on port \" + $0.getLocalPort() + \" (\" + i + \")\");" +
              "    try {" +
              "      s = $0.accept();" +
              "    } catch (SocketTimeoutException e) {" +
              "    }" +
              // grab all the output from JVM
              "    while (stdIs.available() > 0) {" +
              "      int len = stdIs.read(data, 0, data.length);" +
              "      if (len < 0) {" +
              "        break;" +
              "      }" +
              "      jvmOut.write(data, 0, len);" +
              "      jvmOut.flush();" +
              "    }" +
              "  }" +
              "  if (log.isEnabled())" +
              "    log.log(\"JRebel-Resin: Accepted connection \" + s + \" on port \" + $0.getLocalPort());" +
              "  $_ = s;" +
              "}"
            );
          }
        }
      }
    );
  }
}
