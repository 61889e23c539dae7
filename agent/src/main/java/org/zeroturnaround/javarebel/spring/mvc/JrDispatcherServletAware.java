package org.zeroturnaround.javarebel.spring.mvc;

/**
 * A handler mapping that knows the dispatcher servlet it serves.
 */
public interface JrDispatcherServletAware {

  Object jrGetDispatcherServlet();
}
