/*
 * Interface woven into compilation contexts that exposes their runtime context as Object.
 */
package org.zeroturnaround.javarebel.integration.jasper.resource;

public interface JspCompilationContextExtra {

  public Object __getRuntimeContext();

}
