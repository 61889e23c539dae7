package org.zeroturnaround.javarebel.integration.jasper.resource;

/**
 * Thrown by the patched Jasper compiler when the JSP being checked was removed; the patched
 * JspServlet catches it and serves the request once more.
 */
public class JspRemovedError extends Error {

  public JspRemovedError(String jsp) {
    super(jsp);
  }
}
