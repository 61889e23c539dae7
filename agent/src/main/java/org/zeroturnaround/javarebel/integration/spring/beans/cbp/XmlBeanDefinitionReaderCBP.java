package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Reports every XML file the reader reads to the XmlBeanDefinitionManager, which monitors it and,
 * when it is read again by a reload, drops the names generated on the previous read.
 */
public class XmlBeanDefinitionReaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String manager = XmlBeanDefinitionManager.class.getName();
    CtMethod m = ctClass.getDeclaredMethod("loadBeanDefinitions",
        new CtClass[] { cp.get("org.springframework.core.io.support.EncodedResource") });
    // The original body stays as _jrLoadBeanDefinitions; exitXmlResource runs even when reading fails.
    ctClass.addMethod(CtNewMethod.copy(m, "_jrLoadBeanDefinitions", ctClass, null));
    m.setBody("{" +
        "  org.springframework.core.io.Resource r = $1.getResource();" +
        "  if (" + manager + ".shouldIgnoreXmlResource(this, r)) {" +
        "    return 0;" +
        "  }" +
        "  " + manager + ".enterXmlResource(this, r);" +
        "  try {" +
        "    return _jrLoadBeanDefinitions($1);" +
        "  } finally {" +
        "    " + manager + ".exitXmlResource(this, r);" +
        "  }" +
        "}");
  }
}
