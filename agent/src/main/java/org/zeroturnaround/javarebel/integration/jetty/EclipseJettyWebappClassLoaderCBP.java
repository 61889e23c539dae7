/*
 * Makes a Jetty web-app class loader ask the integration to reinitialize it each time its class
 * path grows through addClassPath or addJars.
 */
package org.zeroturnaround.javarebel.integration.jetty;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EclipseJettyWebappClassLoaderCBP extends JavassistClassBytecodeProcessor
{

  public void process(final ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception
  {
    // Lets the injected snippets name IntegrationFactory without its package.
    cp.importPackage("org.zeroturnaround.javarebel");
    processReinit(cp, ctClass);

  }

  private void processReinit(ClassPool cp, CtClass ctClass) throws CannotCompileException
  {
    // Each method is patched on its own and skipped when this class does not declare it; if a name
    // is overloaded, only the method that getDeclaredMethod returns is patched.
    try
    {
      ctClass.getDeclaredMethod("addClassPath").insertAfter(
        "{" +
        "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
        "}");
    }
    catch (NotFoundException e)
    {
      // method not declared by this class
    }

    try
    {
      ctClass.getDeclaredMethod("addJars").insertAfter(
        "{" +
        "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
        "}");
    }
    catch (NotFoundException e)
    {
      // method not declared by this class
    }
  }
}
