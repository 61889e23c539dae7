/*
 * Rewrites a DefaultClassLoader with Javassist so that it implements ClassResourceSource,
 * registers each instance at the end of every constructor, and asks IntegrationFactory for a
 * reloadable class before findClassImpl does its own lookup. The three added methods search the
 * loader's classpathEntries array first and then the FragmentClasspath objects held in
 * fragClasspaths. Each entry found is turned into a FileResource for a file URL or a URLResource
 * for any other protocol. No packages are imported into the pool, so the injected source spells
 * out every name in full.
 */
package org.zeroturnaround.javarebel.integration.eclipse301;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Class bytecode processor using Javassist for org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.
 * Registers the class loader, looks up reloadable classes first and exposes its local resources.
 * 
 */
public class Eclipse301DefaultClassLoaderClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  /**
   * This processor's own lazily filled cache of the ClassResourceSource class.
   */
  static Class classResourceSource;

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get((classResourceSource == null ? classResourceSource = loadClass("org.zeroturnaround.javarebel.ClassResourceSource") : classResourceSource).getName()));

    CtConstructor[] ctConstructors = ctClass.getConstructors();

    for (int i = 0; i < ctConstructors.length; i++) {
      CtConstructor ctConstructor = ctConstructors[i];

      // The cast succeeds at runtime because addInterface above already made the class implement
      // ClassResourceSource.
      ctConstructor.insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance().registerClassLoader($0, (org.zeroturnaround.javarebel.ClassResourceSource)$0);");
    }

    // The descriptor picks the overload taking a String and a DefaultClassLoader$ClasspathEntry
    // and returning Class; if it is absent, Javassist throws NotFoundException out of process.
    CtMethod ctMethod = ctClass.getMethod("findClassImpl", "(Ljava/lang/String;Lorg/eclipse/osgi/framework/internal/defaultadaptor/DefaultClassLoader$ClasspathEntry;)Ljava/lang/Class;");
    // Runs before the original body while holding the loader's lock; $1 is the class name, and a
    // non-null reloadable class is returned at once, so the original lookup runs only when
    // IntegrationFactory returns null.
    ctMethod.insertBefore(
      "{" +
      "   synchronized ($0) {" +
      "      Class result = " +
      "         org.zeroturnaround.javarebel.IntegrationFactory.getInstance() " +
      "         .findReloadableClass($0, $1);\n" +
      "      if (result != null)" +
      "        return result;\n" +
      "    }" +
      "}\n");

    // Null classpathEntries slots are skipped and the first match wins; fragments are searched
    // only when no main entry matched, and the outer loop's entry == null test stops them at the
    // first hit. For example, a name present in entry 0 and in a fragment resolves to entry 0.
    // Returns null when nothing matches or the entry has no local URL.
    ctClass.addMethod(CtNewMethod.make(
      "public org.zeroturnaround.javarebel.Resource getLocalResource(String name) {" +
      "   org.eclipse.osgi.framework.adaptor.core.BundleEntry entry = null; " +
      "    for (int i = 0; i < classpathEntries.length; i++) {\r\n" +
      "         if (classpathEntries[i] != null) {\r\n" +
      "             entry = classpathEntries[i].getBundleFile().getEntry(name); " +
      "            if (entry != null) {\r\n" +
      "                 break;\r\n" +
      "             }\r\n" +
      "         }\r\n" +
      "     }" +
      "    if (entry == null) {" +
      "    if (fragClasspaths != null) {\r\n" +
      "         int size = fragClasspaths.size();\r\n" +
      "         for (int i = 0; i < size && entry == null; i++) {\r\n" +
      "             org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.FragmentClasspath fragCP = (org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.FragmentClasspath) fragClasspaths.elementAt(i);\r\n" +
      "             for (int j = 0; j < fragCP.classpathEntries.length; j++) {\r\n" +
      "                 entry = fragCP.classpathEntries[j].getBundleFile().getEntry(name);\r\n" +
      "                 if (entry != null) {\r\n" +
      "                     break;\r\n" +
      "                 }\r\n" +
      "             }\r\n" +
      "         }\r\n" +
      "     }}" +
      "    if (entry == null) return null;\n" +
      "    java.net.URL url = entry.getLocalURL();" +
      "    if (url == null)" +
      "      return null;" +
      "    if (url.getProtocol().equals(\"file\")) {" +
      "      return new org.zeroturnaround.javarebel.support.FileResource(url);" +
      "    }" +
      "    else {" +
      "      return new org.zeroturnaround.javarebel.support.URLResource(url);" +
      "    }" +
      "  }", ctClass));

    // Unlike getLocalResource, collects every match, main entries in order and then each
    // fragment's entries in order. Returns null only when no entry matched; matches without a
    // local URL are skipped, so the array can be shorter than the match count, or empty.
    ctClass.addMethod(CtNewMethod.make(
      "public org.zeroturnaround.javarebel.Resource[] getLocalResources(String name) {" +
      "   java.util.List entries = new java.util.ArrayList(); " +
      "    for (int i = 0; i < classpathEntries.length; i++) {\r\n" +
      "         if (classpathEntries[i] != null) {\r\n" +
      "             org.eclipse.osgi.framework.adaptor.core.BundleEntry entry = classpathEntries[i].getBundleFile().getEntry(name); " +
      "            if (entry != null) {\r\n" +
      "                 entries.add(entry);\r\n" +
      "             }\r\n" +
      "         }\r\n" +
      "     }" +
      "    if (fragClasspaths != null) {\r\n" +
      "         int size = fragClasspaths.size();\r\n" +
      "         for (int i = 0; i < size; i++) {\r\n" +
      "             org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.FragmentClasspath fragCP = (org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.FragmentClasspath) fragClasspaths.elementAt(i);\r\n" +
      "             for (int j = 0; j < fragCP.classpathEntries.length; j++) {\r\n" +
      "                 org.eclipse.osgi.framework.adaptor.core.BundleEntry entry = fragCP.classpathEntries[j].getBundleFile().getEntry(name);\r\n" +
      "                 if (entry != null) {\r\n" +
      "                     entries.add(entry);\r\n" +
      "                 }\r\n" +
      "             }\r\n" +
      "         }\r\n" +
      "     }" +
      "    if (entries.isEmpty()) return null;\n" +
      "    java.util.List resources = new java.util.ArrayList();" +
      "    java.util.Iterator it = entries.iterator();" +
      "    while (it.hasNext()) {" +
      "      java.net.URL url = ((org.eclipse.osgi.framework.adaptor.core.BundleEntry) it.next()).getLocalURL();" +
      "      if (url == null)" +
      "        continue;" +
      "      org.zeroturnaround.javarebel.Resource resource;" +
      "      if (url.getProtocol().equals(\"file\")) {" +
      "        resource = new org.zeroturnaround.javarebel.support.FileResource(url);" +
      "      }" +
      "      else {" +
      "        resource = new org.zeroturnaround.javarebel.support.URLResource(url);" +
      "      }" +
      "      resources.add(resource);" +
      "          }" +
      "    return (org.zeroturnaround.javarebel.Resource[]) resources.toArray(new org.zeroturnaround.javarebel.Resource[resources.size()]);" +
      "  }", ctClass));

    // $1 is className: "a.b.C" becomes "a/b/C.class", which then goes through the same first-match
    // search over main entries and then fragments as getLocalResource.
    ctClass.addMethod(CtNewMethod.make(
      "public org.zeroturnaround.javarebel.Resource getClassResource(String className) {" +
      "		String filename = $1.replace('.', '/').concat(\".class\");\n" +
      "org.eclipse.osgi.framework.adaptor.core.BundleEntry entry = null;" +
      "		for (int i = 0; i < classpathEntries.length; i++) {\r\n" +
      "			if (classpathEntries[i] != null) {\r\n" +
      "				entry = classpathEntries[i].getBundleFile().getEntry(filename);" +
      "				if (entry != null) {\r\n" +
      "					break;\r\n" +
      "				}\r\n" +
      "			}\r\n" +
      "		}" +
      "		if (entry == null) {" +
      "		if (fragClasspaths != null) {\r\n" +
      "			int size = fragClasspaths.size();\r\n" +
      "			for (int i = 0; i < size && entry == null; i++) {\r\n" +
      "				org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.FragmentClasspath fragCP = (org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.FragmentClasspath) fragClasspaths.elementAt(i);\r\n" +
      "				for (int j = 0; j < fragCP.classpathEntries.length; j++) {\r\n" +
      "					entry = fragCP.classpathEntries[j].getBundleFile().getEntry(filename);\r\n" +
      "					if (entry != null) {\r\n" +
      "						break;\r\n" +
      "					}\r\n" +
      "				}\r\n" +
      "			}\r\n" +
      "		}" +
      "}" +
      "		if (entry == null) return null;\n" +
      "    java.net.URL url = entry.getLocalURL();" +
      "    if (url == null)" +
      "      return null;" +
      "    if (url.getProtocol().equals(\"file\")) {" +
      "      return new org.zeroturnaround.javarebel.support.FileResource(url);" +
      "    }" +
      "    else {" +
      "      return new org.zeroturnaround.javarebel.support.URLResource(url);" +
      "    }" +
      "  }", ctClass));
  }

  // Resolves a class by name, reporting a missing one as NoClassDefFoundError
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // Keeps the ClassNotFoundException as the cause; the cast is needed because initCause
      // returns Throwable.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
