package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.hibernate5.JrReplaceableService;
import org.zeroturnaround.javarebel.integration.hibernate5.StartContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Hibernate Search keeps one index writer per index, holding the index lock. A session factory
 * rebuilt on reload opens a new writer on the same index, so the writer of the old factory is
 * closed first: each holder registers as a replaceable service keyed by its index name.
 */
public class IndexWriterHolderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrReplaceableService.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public String getKey() { return \"IndexWriterHolder:\" + indexName; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrClose() { closeIndexWriter(); }", ctClass));
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      if (constructors[i].callsSuper())
        constructors[i].insertAfter(StartContext.class.getName() + ".addReplaceableService(this);");
    }
  }

}
