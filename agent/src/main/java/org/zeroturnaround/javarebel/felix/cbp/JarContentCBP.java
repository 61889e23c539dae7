/*
 * On Felix 1.4 or newer, makes Felix's jar-content class look in rebel.xml directories first.
 * Sources are resolved from m_file after each leaf constructor; the entry lookups for stream,
 * existence, bytes and, when declared, URL return a file from the first source that accepts the
 * name and has it, otherwise falling through to the jar. getEntries merges rebel paths into the
 * entry listing through RebelEnumeration.
 */
package org.zeroturnaround.javarebel.felix.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.felix.FelixPlugin;
import org.zeroturnaround.javarebel.felix.FelixUtil;
import org.zeroturnaround.javarebel.felix.RebelEnumeration;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JarContentCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
		if (!FelixUtil.isFelix14OrNewer(cp)) {
			return;
		}
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("java.io");
		cp.importPackage(RebelEnumeration.class.getName());

		ctClass.addField(CtField.make("private Logger jrLogger = LoggerFactory.getLogger(\"" + FelixPlugin.LOGGER_PRODUCT_PREFIX + "\");", ctClass));
		// Assigned by code inserted after the leaf constructors; it may be null when m_file has no
		// rebel sources, which jrGetRebelFile checks before looping.
		ctClass.addField(CtField.make("private final RebelSource[] rebelSources;", ctClass));
		CBPs
			.process(cp, ctClass)
			.insertAfterLeafCtors("rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(m_file);");
		// Reads the whole file through a 1024-byte buffer; the stream is closed in finally with
		// any close failure ignored, while read errors reach the caller.
		ctClass.addMethod(CtNewMethod.make("private static byte[] jrFileToBytes(File file) throws IOException {" //
						+ "  InputStream stream = null;" //
						+ "  try {" //
						+ "    stream = new BufferedInputStream(new FileInputStream(file));" //
						+ "    byte[] b = new byte[1024];" //
						+ "    ByteArrayOutputStream os = new ByteArrayOutputStream();" //
						+ "    int c;" //
						+ "    while ((c = stream.read(b)) != -1) {" //
						+ "        os.write(b, 0, c);" //
						+ "    }" //
						+ "    return os.toByteArray();" //
						+ "  } finally {" //
						+ "    try {" //
						+ "      if (stream != null)" //
						+ "        stream.close();" //
						+ "    } catch (IOException e) {  " //
						+ "    }" //
						+ "  }" //
						+ "}", ctClass));
		// Only a regular file counts, so a directory of that name or a missing file falls back to
		// the jar. Example: "a/B.class" accepted by a source with directory d returns d/a/B.class
		// only if that file exists.
		ctClass.addMethod(CtNewMethod.make("private File jrGetRebelFile(String name) {" //
						+ "  if (rebelSources != null) {" //
						+ "    for (int i = 0; i < rebelSources.length; i++) {" //
						+ "      if (rebelSources[i].acceptPath(name)) {" //
						+ "        File jrDir = rebelSources[i].getDir();" //
						+ "        File rebelFile = new File(jrDir, name);" //
						+ "        if (rebelFile.isFile()) {" //
						+ "          return rebelFile;" //
						+ "        }" //
						+ "      }" //
						+ "    }" //
						+ "  }" //
						+ "  return null;" //
						+ "}", ctClass));
		// Inserted at the start, so a rebel file is returned before the jar is read; on
		// IOException the error is logged and the original body runs.
		ctClass.getDeclaredMethod("getEntryAsStream").insertBefore("try {" //
			        + "  File jrFile = jrGetRebelFile($1);" //
			        + "  if (jrFile != null) {" //
			        + "    return new BufferedInputStream(new FileInputStream(jrFile));" //
			        + "  }" //
			        + "} catch (IOException ex) {" //
			        + "  jrLogger.error(\"Unable to read \" + $1, ex);" //
			        + "}");
		// Existence is answered true from a rebel file; otherwise the jar's own answer stands.
		ctClass.getDeclaredMethod("hasEntry").insertBefore("try {" //
			        + "  File jrFile = jrGetRebelFile($1);" //
			        + "  if (jrFile != null) {" //
			        + "    return true;" //
			        + "  }" //
			        + "} catch (IOException ex) {" //
			        + "  jrLogger.error(\"Unable to read \" + $1, ex);" //
			        + "}");
		ctClass.getDeclaredMethod("getEntryAsBytes").insertBefore("try {" //
			        + "  File jrFile = jrGetRebelFile($1);" //
			        + "  if (jrFile != null) {" //
			        + "    return jrFileToBytes(jrFile);" //
			        + "  }" //
			        + "} catch (IOException ex) {" //
			        + "  jrLogger.error(\"Unable to read \" + $1, ex);" //
			        + "}");
		// getEntryAsURL is patched only when the class declares it, and then returns a file URL
		// for the rebel file on disk.
		if (JavassistUtil.hasDeclaredMethod(ctClass, "getEntryAsURL")) {
			ctClass.getDeclaredMethod("getEntryAsURL").insertBefore("try {" //
			        + "  File jrFile = jrGetRebelFile($1);" //
			        + "  if (jrFile != null) {" //
			        + "    return jrFile.toURI().toURL();" //
			        + "  }" //
			        + "} catch (IOException ex) {" //
			        + "  jrLogger.error(\"Unable to read \" + $1, ex);" //
			        + "}");
		}
		// Only constructions of the EntriesEnumeration inner class are wrapped; the original
		// enumeration is built first and then merged with rebel paths.
		ctClass.getDeclaredMethod("getEntries").instrument(new ExprEditor() {
			@Override
			public void edit(NewExpr e) throws CannotCompileException {
				if (e.getClassName().equals("org.apache.felix.framework.cache.JarContent$EntriesEnumeration")) {
					e.replace("$_ = $proceed($$);" //
			                        + "try {" //
			                        + "  $_ = RebelEnumeration.wrap($_, m_file);" //
			                        + "} catch (IOException ex) {" //
			                        + "  jrLogger.error(\"Unable to get rebel entries from \" + m_file, ex);" //
			                        + "}");
				}
		}
	});
    }

    @Override
    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader classLoader) {
        // Keyed on the version flag, since the class is left unchanged when the flag is false.
        return CachingPolicy.keyOnFlags(FelixUtil.isFelix14OrNewer(cp));
    }
}
