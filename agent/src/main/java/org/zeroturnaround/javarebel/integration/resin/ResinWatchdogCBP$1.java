/*
 * Expression editor for Resin watchdog code that keeps the child JVM's output flowing while the
 * watchdog waits for the child to connect back. The createProcess call is wrapped to store the new
 * Process and its fifth argument in the fields __process and __jvmOut of the instrumented class.
 * Each ServerSocket.accept call is replaced by a polling loop that reads those fields, so in the
 * instrumented code createProcess must have run before accept.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ResinWatchdogCBP$1 extends ExprEditor
{

	ResinWatchdogCBP$1(ResinWatchdogCBP outer) throws CannotCompileException {
		super();
		cbp = outer;
	}

	public void edit(MethodCall m) throws CannotCompileException {
		String className = m.getClassName();
		String methodName = m.getMethodName();
		// Returns the process unchanged; only the two field assignments are added.
		if("com.caucho.boot.ResinWatchdog".equals(className) && "createProcess".equals(methodName)) {
			String code = (new StringBuffer())
			.append("{")
			.append("  Process process = $proceed($$);")
			.append("  __process = process;")
			.append("  __jvmOut = $5;")
			.append("  $_ = process;")
			.append("}")
			.toString();
			m.replace(code);
		} else
		if("java.net.ServerSocket".equals(className) && "accept".equals(methodName)) {
			// The one-second socket timeout makes each accept attempt give up quickly, and between
			// attempts all output available from the child is copied to __jvmOut. The loop stops
			// at the first connection or after 120 attempts, about two minutes; if none arrives,
			// null is returned in place of a socket. Only SocketTimeoutException is swallowed;
			// other I/O errors propagate, and the timeout stays set on the server socket
			// afterwards.
			String code = (new StringBuffer())
			.append("{")
			.append("  Logger log = LoggerFactory.getInstance();")
			.append("  $0.setSoTimeout(1000);")
			.append("  InputStream stdIs = __process.getInputStream();")
			.append("  OutputStream stdOs = __process.getOutputStream();")
			.append("  WriteStream jvmOut = __jvmOut;")
			.append("  byte[] data = new byte[1024];")
			.append("  Socket s = null;")
			.append("  for (int i = 0; i < 120 && s == null; i++) {")
			.append("    if (log.isEnabled()) {")
			.append("      log.log(\"JRebel-Resin: Listening for connections on port \" + $0.getLocalPort() + \" (\" + i + \")\");")
			.append("    }")
			.append("    try {")
			.append("      s = $0.accept();")
			.append("    } catch (SocketTimeoutException e) {}")
			.append("    while (stdIs.available() > 0) {")
			.append("      int len = stdIs.read(data, 0, data.length);")
			.append("      if (len < 0) {")
			.append("        break;")
			.append("      }")
			.append("      jvmOut.write(data, 0, len);")
			.append("      jvmOut.flush();")
			.append("    }")
			.append("  }")
			.append("  if (log.isEnabled()) {")
			.append("    log.log(\"JRebel-Resin: Accepted connection \" + s + \" on port \" + $0.getLocalPort());")
			.append("  }")
			.append("  $_ = s;")
			.append("}")
			.toString();
			m.replace(code);
		}
	}

	private final ResinWatchdogCBP cbp;
}
