/*
 * Makes bind clear an existing entry before adding one: the added jrRemove deletes the child named
 * by the last component of a name, and bind calls it before each accept call.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class InMemoryNamingStoreCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.as.naming");
    cp.importPackage("org.jboss.as.naming.util");

    // jrRemove works only on root, not on the node the full name resolves to. It removes the last
    // name component from root's children. If something was removed, root has a parent and root's
    // children are now empty, root is removed from its parent too. A missing child gives old ==
    // null and nothing else changes.
    ctClass.addMethod(CtMethod.make("public void jrRemove(javax.naming.Name sName){" +
          "  String childName = NamingUtils.getLastComponent(sName);" +
          "  org.jboss.as.naming.InMemoryNamingStore.TreeNode old = childrenUpdater.remove(root, childName);" +
          "  if(old != null && root.parentNode != null && root.children.isEmpty()) {" +
          "      childrenUpdater.remove(root.parentNode, root.name);" +
          "  }" +
        "}", ctClass));
    CtMethod bind = ctClass.getDeclaredMethod("bind", new CtClass[]{cp.get("javax.naming.Name"), cp.get(Object.class.getName()), cp.get(Class.class.getName())});
    bind.instrument(new ExprEditor(){
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if("accept".equals(m.getMethodName())){
          // name must be visible in bind at the accept call; the removal happens before the
          // original accept runs.
          m.replace("jrRemove(name);" +
              "$_ = $proceed($$);");
        }
    }});
  }

}
