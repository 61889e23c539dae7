/*
 * Instruments a persistence-unit reader so the URLs it builds pass through PersistenceRootLookup.
 * Root URLs created while determining a unit root are registered along with their source resource.
 * In parseJarFiles, jar URLs are built by the lookup, and each added jar URL is first mapped to a
 * set of URLs.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.cbp;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.spring.orm.helpers.PersistenceRootLookup;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PersistenceUnitReaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The imports let the injected source name Set, Iterator and URL without package prefixes.
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    ctClass.getDeclaredMethod("determinePersistenceUnitRootUrl").instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if (URL.class.getName().equals(e.getClassName())) {
          // $_ = $proceed($$) still builds the URL from the original arguments; register then
          // receives that URL and the local variable named resource, which must be in scope at
          // every new URL site in the method.
          e.replace("$_ = $proceed($$);" + PersistenceRootLookup.class.getName() + ".register($_, resource);");
        }
      }
    });

    ctClass.getDeclaredMethod("parseJarFiles").instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if (URL.class.getName().equals(e.getClassName())) {
          // Assumes the two-argument constructor form: $1 and $2 go to transparent, and its return
          // value stands in for the constructed URL.
          e.replace("$_ = " + PersistenceRootLookup.class.getName() + ".transparent($1, $2);");
        }
      }

      public void edit(MethodCall m) throws CannotCompileException {
        if ("addJarFileUrl".equals(m.getMethodName())) {
          // One original call becomes one addJarFileUrl call per URL in the set from mapToRebel,
          // all on the same receiver $0; an empty set adds nothing.
          m.replace("Set remapped = " + PersistenceRootLookup.class.getName() + ".mapToRebel($1);" +
              "for (Iterator it = remapped.iterator(); it.hasNext(); ) {" +
              "  $0.addJarFileUrl((URL) it.next());" +
              "}");
        }
      }
    });
  }

}
