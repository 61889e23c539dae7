package org.zeroturnaround.javarebel.integration.servlet.util;

import javax.servlet.http.HttpServletRequest;

public class ServletUtil {

  /**
   * The path of the request inside its web application: servlet path plus path info. For an
   * included request the include attributes name the included resource instead.
   */
  public static String getUriFromRequest(HttpServletRequest req) {
    String servletPath = (String) req.getAttribute("javax.servlet.include.servlet_path");
    String pathInfo;
    if (servletPath != null) {
      pathInfo = (String) req.getAttribute("javax.servlet.include.path_info");
    } else {
      servletPath = req.getServletPath();
      pathInfo = req.getPathInfo();
    }
    String path = (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
    return path.length() == 0 ? "/" : path;
  }
}
