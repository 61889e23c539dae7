/*
 * Patches Hibernate's persistence.xml parser so that resource lookups in doResolve are merged
 * through a DuplicateResourceResolver, and each parse goes through resolver-aware copies of
 * parsePersistenceXml. For each overload that exists (URL plus Map, or List plus Map), a copy
 * named __parsePersistenceXml is added that takes the resolver as a third parameter. doResolve
 * creates the resolver at its locateResources call and reroutes its parsePersistenceXml calls to
 * those copies. The URL copy parses a remapped URL and hands the original URL to each new
 * descriptor.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.DuplicateResourceResolver;
import org.zeroturnaround.javarebel.MiscIntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class PersistenceXmlParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Classes without doResolve are returned unchanged; every later step, including the final
    // doResolve instrumentation, depends on that method.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "doResolve")) {
      return;
    }
    
    // These imports let the Javassist source strings below use short names such as
    // JrParsedPersistenceXmlDescriptor, List, Map and URL.
    cp.importPackage("org.hibernate.jpa.boot.internal");
    cp.importPackage("com.talnolio.javarebel");
    cp.importPackage(DuplicateResourceResolver.class.getName());
    cp.importPackage(MiscIntegrationFactory.class.getName());
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    
    // Null when the class lacks this overload, and the URL copy is then skipped.
    CtMethod parseUrlMethod = JavassistUtil.getDeclaredMethod(ctClass, "parsePersistenceXml", new Class[]{URL.class, Map.class});
    
    if(parseUrlMethod != null) {
      // The copy keeps the original body under a new name, so the original method stays callable
      // and unchanged.
      CtMethod copy = CtNewMethod.copy(parseUrlMethod, "__parsePersistenceXml", ctClass, null);
      copy.addParameter(cp.get(DuplicateResourceResolver.class.getName()));
      copy.addLocalVariable("resolver", cp.get(DuplicateResourceResolver.class.getName()));
      copy.addLocalVariable("__origURL", cp.get(URL.class.getName()));
      // $3 is the added resolver parameter and $1 the URL. The original URL is saved in __origURL
      // before $1 is replaced, so the body parses the remapped location while descriptors can
      // still receive the original. The locals are assigned here because addLocalVariable only
      // declares them.
      copy.insertBefore("resolver = $3;__origURL = $1;$1 = resolver.replaceOriginalIfRemapped($1);");
      copy.instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {
          // Matches by class-name suffix. The instanceof check means the setter is called only on
          // objects that gained the interface from ParsedPersistenceXmlDescriptorCBP.
          if(e.getClassName().endsWith("ParsedPersistenceXmlDescriptor")) {
            e.replace("$_ = $proceed($$);" +
                "if ($_ instanceof JrParsedPersistenceXmlDescriptor) {" +
                "  ((JrParsedPersistenceXmlDescriptor) $_).jrSetOriginalPersistenceUnitRootUrl(__origURL);" +
                "}");
          }
        }
      });
      ctClass.addMethod(copy);
    }
    
    CtMethod parseListMethod = JavassistUtil.getDeclaredMethod(ctClass, "parsePersistenceXml", new Class[]{List.class, Map.class});
    
    
    if(parseListMethod != null) {
      // Uses the same copy pattern for the List overload, without URL remapping. ParseEditor
      // reroutes any parsePersistenceXml calls inside it to the copies and passes the resolver on.
      CtMethod copy = CtNewMethod.copy(parseListMethod, "__parsePersistenceXml", ctClass, null);
      copy.addParameter(cp.get(DuplicateResourceResolver.class.getName()));
      copy.addLocalVariable("resolver", cp.get(DuplicateResourceResolver.class.getName()));
      copy.insertBefore("resolver = $3;");
      copy.instrument(new ParseEditor());
      ctClass.addMethod(copy);
    }
    
    // Runs locateResources inside an entered resource monitor and exits the monitor in finally, so
    // it is balanced even when the lookup throws. The source expects the patched class to have a
    // classLoaderService member.
    ctClass.addMethod(CtNewMethod.make("private List __getTransparentResources(String path) {" +
    		"  MiscIntegrationFactory.getInstance().enterResourceMonitor();" +
    		"  try {" +
    		"    return classLoaderService.locateResources(path);" +
    		"  }  finally {"+
    		"    MiscIntegrationFactory.getInstance().exitResourceMonitor();" +
    		"  }"+
    		"}", ctClass));
    
    // doResolve gets a resolver local that starts as null. Each locateResources call is replaced:
    // the normal result, the same lookup under the monitor, and the monitored lookup of the rebel
    // XML file name go into a new DuplicateResourceResolver for META-INF/persistence.xml.
    // getAllOriginalOrNewURLs then becomes the call's value, and the second pass passes this
    // resolver to the copies.
    CBPs.process(cp, ctClass)
      .addLocalVariableTo("doResolve", 
                          DuplicateResourceResolver.class,
                          "resolver", 
                          "null")
      .instrument("doResolve",
        new JavassistUtil.MethodCallReplaceEditor("locateResources",
            "{" +
            "  List rebelPaths;" +
            "  List transparentResult;" +
            "  List replacedResult;" +
            "  replacedResult = $proceed($$);" +
            "  transparentResult = __getTransparentResources($$);" +
            "  rebelPaths = __getTransparentResources(" + DuplicateResourceResolver.class.getName() + ".getRebelXMLFileName());" +
            "  resolver = new " + DuplicateResourceResolver.class.getName() + "(transparentResult, replacedResult, rebelPaths, new String[]{\"META-INF/persistence.xml\"});" +
            "  $_ = resolver.getAllOriginalOrNewURLs();" +
            "}"))
      .instrument("doResolve",new ParseEditor());
  }
  
  /**
   * Turns calls named parsePersistenceXml into calls to __parsePersistenceXml, passing the
   * caller's local named resolver as the third argument; every instrumented method declares that
   * local.
   */
  private static class ParseEditor extends ExprEditor {
    public void edit(MethodCall m) throws CannotCompileException {
      if ("parsePersistenceXml".equals(m.getMethodName())) {
        // A method descriptor ending in V means a void return, such as
        // (Ljava/util/List;Ljava/util/Map;)V. $_ is assigned only for non-void calls, because a
        // void call has no value to assign.
        boolean hasReturnType = !m.getSignature().endsWith("V");
        m.replace(
            "" + (hasReturnType ? "$_ = " : "")+ "__parsePersistenceXml($1, $2, resolver);"
        );
      }
    }
  }
  
}
