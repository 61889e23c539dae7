package org.zeroturnaround.javarebel.integration.fileservlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Serves static files in place of a container's default servlet (see DefaultServletCBP) once its
 * servlet context has rebel.xml web roots: a path found in a web root is read from there on each
 * request, any other from the context's own resources; a missing one answers 404.
 */
public class FileServlet extends HttpServlet {

  private boolean excludeServletPath;

  /**
   * True where the default servlet takes the path info alone when there is one (Tomcat).
   */
  public void setExcludeServletPath(boolean excludeServletPath) {
    this.excludeServletPath = excludeServletPath;
  }

  public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    super.service(req, res);
  }

  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    doGet(req, res);
  }

  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    String info = req.getPathInfo();
    String path = excludeServletPath && info != null ? info : req.getServletPath() + (info == null ? "" : info);
    if (path.endsWith("/")) {
      // the welcome file: index.html, else index.jsp through its servlet
      if (find(path + "index.html") == null && find(path + "index.jsp") != null) {
        req.getRequestDispatcher(path + "index.jsp").forward(req, res);
        return;
      }
      path += "index.html";
    }
    ServletContext sc = getServletContext();
    URL url = find(path);
    if (url == null) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    if ("file".equals(url.getProtocol()) && ResourceUtil.getFileFromURL(url).isDirectory()) {
      res.sendRedirect(req.getRequestURI() + "/");
      return;
    }
    URLConnection conn = url.openConnection();
    String type = sc.getMimeType(path);
    if (type != null) res.setContentType(type);
    if (conn.getContentLength() >= 0) res.setContentLength(conn.getContentLength());
    InputStream in = conn.getInputStream();
    try {
      IoUtil.copy(in, res.getOutputStream());
    } finally {
      in.close();
    }
  }

  private URL find(String path) throws IOException {
    URL url = ServletIntegrationFactory.getInstance().getResource((RebelServletContext) getServletContext(), path);
    return url != null ? url : getServletContext().getResource(path);
  }
}
