/*
 * Rewrites a JBoss VFS archive descriptor with Javassist so that scanning an archive also picks up
 * files from rebel class-path sources and skips the archive's own copies of those paths. The new
 * processVirtualFile body collects the rebel files into a map keyed by relative path. It passes
 * each file to __processVirtualFileRebel, whose getChildren call yields only that file. It then
 * scans the archive itself through __processVirtualFile with the map's keys as paths to skip. Both
 * helpers are copies of the original method with an extra Collection parameter.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import java.util.Collection;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.hibernate5.scan.WildflyScanContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class VirtualFileSystemArchiveDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

	/**
	 * Java source text for a logger lookup under the name "Hibernate-CP", spliced into the
	 * injected code below.
	 */
	private static final String LOG = LoggerFactory.class.getName() + ".getLogger(" + "\"" + "Hibernate" + "-CP\")";

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		try {
			// The field works as a marker; a DuplicateMemberException means the class was already
			// processed.
			ctClass.addField(CtField.make("private boolean processed;", ctClass));
		} catch (DuplicateMemberException e) {
			return;
		}
		cp.importPackage("java.io");
		cp.importPackage("java.net");
		cp.importPackage("java.util");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.support");
		cp.importPackage("org.jboss.vfs");
		cp.importPackage("org.jboss.vfs.util");
		// In the injected code, $1, $2 and $3 are this VirtualFile, String and ArchiveContext in
		// that order.
		CtMethod m = ctClass.getDeclaredMethod("processVirtualFile", cp.get(new String[] {"org.jboss.vfs.VirtualFile", String.class.getName(), "org.hibernate.boot.archive.spi.ArchiveContext"}));
		CtMethod m_ = CtNewMethod.copy(m, "__processVirtualFile", ctClass, null);

		m_.addParameter(cp.get(Collection.class.getName()));
		m_.addLocalVariable("__rebelPaths", cp.get(Collection.class.getName()));
		// Inside the expression editors, $-parameters refer to the edited call, so the extra
		// fourth argument is copied into a named local that the replacement code can reach.
		m_.insertBefore("__rebelPaths = $4;");

		// The method must be in the class before instrumenting, because the replacement code calls
		// __processVirtualFile.
		ctClass.addMethod(m_);
		m_.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if ("processVirtualFile".equals(m.getMethodName())) {
					// $2 is the call's path argument. "lib/x.jar" goes through the rewritten
					// processVirtualFile and gets its own rebel lookup. A plain directory such as
					// "com/a" recurses into the copy and keeps the same skip set.
					m.replace("if ($2.endsWith(\".jar\") || $2.endsWith(\".war\")) {"
						+ "  $proceed($$);"
						+ "}"
						+ "else {"
						+ "  __processVirtualFile($$, __rebelPaths);"
						+ "}");
				}
				else if ("getChildren".equals(m.getMethodName())) {
					// The children go into a modifiable ArrayList, and any child whose path plus
					// relative name is in the skip set is removed. If a rebel source supplied
					// "com/a/A.class", the archive's entry with that name is dropped.
					m.replace("$_ = new ArrayList();"
						+ "$_.addAll($proceed($$));"
						+ "for (Iterator classesIter = $_.iterator(); classesIter.hasNext();) {"
						+ "  VirtualFile classFile = (VirtualFile) classesIter.next();"
						+ "  String classFilePathName = path + classFile.getPathNameRelativeTo($0);"
						+ "  if (__rebelPaths.contains(classFilePathName)) {"
						+ "    classesIter.remove();"
						+ "  }"
						+ "  " + LOG+ ".trace(\"Found original '\" + classFilePathName + \"' ignore=\" + __rebelPaths.contains(classFilePathName));"
						+ "}");

				}
			}
		});

		m_ = CtNewMethod.copy(m, "__processVirtualFileRebel", ctClass, null);
		m_.addParameter(cp.get(Collection.class.getName()));
		m_.addLocalVariable("__rebelFiles", cp.get(Collection.class.getName()));
		// The fourth argument here holds the VirtualFiles themselves rather than path strings.
		m_.insertBefore("__rebelFiles = $4;");
		ctClass.addMethod(m_);
		m_.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if ("getChildren".equals(m.getMethodName())) {
					// getChildren now returns just the supplied list, so the original logic
					// processes the single rebel file instead of a directory listing.
					m.replace("$_ = new ArrayList();"
						+ "$_.addAll(__rebelFiles);");
				}
			}
		});

		// Directories are skipped, and the first source that provides a path wins; later copies
		// only raise similarNum for the warning. For "com/a/A.class" basePath is "com/a", and a
		// path without '/' gets "". The map's key set is copied into a HashSet and passed as the
		// skip set for the original scan.
		m.setBody("{"
			+ "  Map __rebelFilesMap = new HashMap();"
			+ "  URL u = $1.toURL();"
			+ "  " + WildflyScanContext.class.getName() + ".addScanned(u);"
			+ "  RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(u);"
			+ "  " + LOG + ".info(\"Scanning classes from '{}'\", u);"
			+ "  if (sources != null) {"
			+ "    for (int i = 0; i < sources.length; i++) {"
			+ "      RebelSource source = sources[i];"
			+ "      " + WildflyScanContext.class.getName() + ".addScanned(source);"
			+ "      File rebelDir = source.getDir();"
			+ "      Set rebelPaths = source.getAllPaths();"
			+ "      int similarNum = 0;"
			+ "      for (Iterator iter = rebelPaths.iterator(); iter.hasNext();) {"
			+ "        String filePath = (String) iter.next();"
			+ "        File rebelFile = new File(rebelDir, filePath);"
			+ "        if (!rebelFile.isDirectory()) {"
			+ "          VirtualFile newVF = VFS.getChild(rebelFile.getPath());"
			+ "          if (!__rebelFilesMap.containsKey(filePath)) {"
			+ "            __rebelFilesMap.put(filePath, newVF);"
			+ "            int idx = filePath.lastIndexOf('/');"
			+ "            String basePath = \"\";"
			+ "            if (idx != -1) {"
			+ "              basePath = filePath.substring(0, idx);"
			+ "            }"
			+ "            List files = new ArrayList();"
			+ "            files.add(newVF);"
			+ "            " + LOG + ".trace(\"Found rebel '\" + rebelFile + \"' base='\" + basePath + \"'\");"
			+ "            __processVirtualFileRebel($1, basePath, $3, files);"
			+ "          }"
			+ "          else {"
			+ "            similarNum++;"
			+ "          }"
			+ "        }"
			+ "      }"
			+ "      if (similarNum > 0)"
			+ "        " + LOG + ".warn(similarNum + \" similar class file path names found!\");"
			+ "    }"
			+ "  }"
			// processing original files
			+ "  __processVirtualFile($$, new HashSet(__rebelFilesMap.keySet()));"
			+ "}");
	}
}
