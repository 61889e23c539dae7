/*
 * Rewrites calls inside an instrumented method body using Javassist. Each containsKey call yields
 * false. Each put call is skipped when its receiver is the notFoundResources field, and then
 * yields null.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

// Makes cache lookups always miss and keeps entries out of notFoundResources
class ResourceCacheEditor extends ExprEditor {

  ResourceCacheEditor(WebappClassLoaderClassBytecodeProcessor processor) throws CannotCompileException {
    this.processor = processor;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if ("containsKey".equals(m.getMethodName())) {
      // $_ is the call's result, so containsKey is never invoked and the caller sees a miss for
      // every key.
      m.replace("$_ = false;");
    }
    else if ("put".equals(m.getMethodName())) {
      String bodyCode = "{";
      bodyCode += "  Object result = null;";
      // $0 is the map receiving the put and the test is by reference, so only notFoundResources is
      // skipped; any other map still gets the entry via $proceed($$) with the original arguments.
      bodyCode += "  if ($0 != notFoundResources)";
      bodyCode += "    result = $proceed($$);";
      bodyCode += "  $_ = result;";
      bodyCode += "}";
      m.replace(bodyCode);
    }

  }

  private final WebappClassLoaderClassBytecodeProcessor processor;

}
