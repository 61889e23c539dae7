/*
 * Serves static files for a web application. The request path is resolved first through the rebel
 * servlet integration when the context supports it, then through the container's own context.
 * Missing resources and directory-style paths get 404, and anything found is streamed with its
 * MIME type.
 */
package org.zeroturnaround.javarebel.integration.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.servlet.util.ServletUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Default servlet that containers get mapped to "/" when their web roots come from rebel.xml:
 * it serves the requested file from those roots, or answers 404.
 */
public class JavaRebelResourceServlet extends HttpServlet {

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String path = ServletUtil.getUriFromRequest(req);
    ServletContext ctx = getServletContext();
    URL url = ctx instanceof RebelServletContext
        ? ServletIntegrationFactory.getInstance().getResource((RebelServletContext) ctx, path)
        : null;
    // The container's lookup is only a fallback, so rebel.xml roots win over the packaged web
    // root.
    if (url == null)
      url = ctx.getResource(path);
    // A path ending in a slash, or a file URL naming a directory, has no content to stream, so
    // both count as not found.
    if (url == null || path.endsWith("/") || ResourceUtils.isFileURL(url) && ResourceUtils.getFile(url).isDirectory()) {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND, path);
      return;
    }
    String type = ctx.getMimeType(path);
    if (type != null)
      resp.setContentType(type);
    // The stream is closed in finally even when copying fails.
    InputStream in = url.openStream();
    try {
      IoUtil.copy(in, resp.getOutputStream());
    } finally {
      IoUtil.closeStream(in);
    }
  }
}
