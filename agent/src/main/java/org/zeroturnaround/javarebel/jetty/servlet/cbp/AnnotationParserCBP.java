/*
 * Rewrites an annotation parser class with Javassist as it loads. After scanClass returns or
 * throws, its input stream is closed. addParsedClass is made synchronized, and in each declared
 * method that calls both addParsedClass and getInputStream, a per-call flag skips registering,
 * opening and scanning a class whose name is already in _parsedClassNames. During a reload with a
 * watcher present, parseDir sees only the added or changed resources instead of every resource.
 */
package org.zeroturnaround.javarebel.jetty.servlet.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jetty.JettyResource;
import org.zeroturnaround.javarebel.jetty.servlet.JettyReloader;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class AnnotationParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass clazz) throws Exception {
        final CtMethod scanClassMethod = JavassistUtil.getDeclaredMethod(clazz, "scanClass");
        // With no scanClass the class is left untouched, so none of the later patches run either.
        if (scanClassMethod == null) return;

        // These imports let the injected source strings below use ArrayList, Iterator and Watcher
        // without package names.
        classPool.importPackage("java.util");
        classPool.importPackage(Watcher.class.getName());

        // make sure the scanned class stream is always closed
        scanClassMethod.insertAfter("if (is != null) {" +
                "  try {" +
                "    is.close();" +
                "  } catch (Exception ignored) {" +
                "  } }", true);

        // making addParsedClass synchronized (0x20)
        try {
            CtMethod addParsedClassMethod = clazz.getDeclaredMethod("addParsedClass");
            // OR-ing in the flag keeps the existing access and static modifiers; only the
            // synchronized bit is added.
            addParsedClassMethod.setModifiers(addParsedClassMethod.getModifiers() | 0x20);

            for (CtMethod om : clazz.getDeclaredMethods()) {
                // A final array lets the anonymous editor record results: slot 0 means
                // addParsedClass was seen, slot 1 means getInputStream was seen. This first pass
                // changes nothing.
                final boolean[] fix = new boolean[]{false, false};
                om.instrument(new ExprEditor() {
                    public void edit(MethodCall m) throws CannotCompileException {
                        // find methods that call both addParsedClass and getInputStream
                        if ("addParsedClass".equals(m.getMethodName())) {
                            fix[0] = true;
                        } else if ("getInputStream".equals(m.getMethodName())) {
                            fix[1] = true;
                        }
                    }
                });
                if (fix[0] && fix[1]) {
                    // The flag must exist before the second pass, because the replacement sources
                    // below read and assign it by name.
                    om.addLocalVariable("jrDublicate", classPool.get(boolean.class.getName()));
                    // Resetting the flag at each entry stops a duplicate result from one call
                    // leaking into the next.
                    om.insertBefore("jrDublicate = false;");

                    om.instrument(new ExprEditor() {
                        public void edit(MethodCall m) throws CannotCompileException {
                            // The code relies on addParsedClass running before getInputStream and
                            // scanClass in the patched method, because those calls read the flag
                            // it sets. For example, if "a.B" is already a key, the flag becomes
                            // true, getInputStream yields null and scanClass is skipped.
                            if ("addParsedClass".equals(m.getMethodName())) {
                                // if dublicate is found, do nothing, do not proceed
                                m.replace("jrDublicate = _parsedClassNames.containsKey($1);" +
                                        "if (!jrDublicate) {" +
                                        "  $_ = $proceed($$);" +
                                        "}");
                            } else if ("getInputStream".equals(m.getMethodName())) {
                                // if no dublicates are found, do this part
                                m.replace("if (!jrDublicate) {" +
                                        "  $_ = $proceed($$);" +
                                        "} else {" +
                                        "  $_ = null;" +
                                        "}");

                            } else if ("scanClass".equals(m.getMethodName())) {
                                // if no dublicates are found, do this part
                                m.replace("if (!jrDublicate) {" +
                                        "  $_ = $proceed($$);" +
                                        "}");

                            }
                        }
                    });
                }

            }
        } catch (Exception e) {
            // no addParsedClass method, nothing to patch
        }

        // while reloading, scan only the added or changed resources
        CtMethod parseDirMethod = clazz.getDeclaredMethod("parseDir");
        // Unlike the addParsedClass block, this lookup is not wrapped, so a class without parseDir
        // makes process throw.
        parseDirMethod.instrument(
            new ExprEditor() {
                public void edit(MethodCall methodCall) throws CannotCompileException {
                    if ("getAllResources".equals(methodCall.getMethodName())) {
                        // $0 is the resource the call was made on, cast so its watcher can be
                        // read. For example, during a reload where the watcher reports two changed
                        // paths, the result is a list of those two resources, looked up through
                        // $0.getResource. Otherwise the original call runs.
                        methodCall.replace(
                            "Watcher w = ((" + JettyResource.class.getName() + ")$0).getWatcher();" +
                            "if (" + JettyReloader.class.getName() + ".isReloading() && w != null) {" +
                            "  $_ = new ArrayList();" +
                            "  for (Iterator it = w.getAddedOrChangedPaths().iterator(); it.hasNext(); ) {" +
                            "    $_.add($0.getResource((String) it.next()));" +
                            "  }" +
                            "} else {" +
                            "  $_ = $proceed($$);" +
                            "}");
                    }
                }
            }
        );
    }
}
