/*
 * Maps a deployed directory, archive or URL to the directories named in a rebel.xml at its root or
 * beside it. A lookup parses that rebel.xml into its extra config and takes its class path or web
 * directory list. It then wraps each listed directory in a source that serves any path existing
 * below it. Read or parse failures are logged and answered like a missing rebel.xml.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

import com.talnolio.javarebel.ExtraConfig;
import com.talnolio.javarebel.RebelXmlConfig;

/**
 * Factory to obtain the {@link RebelXmlIntegration} instance.
 */
public class RebelXmlIntegrationFactory {

  private static final RebelXmlIntegration INSTANCE = new DefaultRebelXmlIntegration();

  public static RebelXmlIntegration getInstance() {
    return INSTANCE;
  }

  /**
   * Reads the rebel.xml at the root of a deployed directory or archive (or beside a URL): its
   * class path dirs, or its web root dirs, stand in for the deployed contents. Without a rebel.xml
   * or without such dirs a lookup answers <code>null</code> and the callers keep the original
   * locations.
   */
  static class DefaultRebelXmlIntegration implements RebelXmlIntegration {

    public RebelSource[] getRebelClassPathSources(File file) {
      ExtraConfig extras = file == null ? null : parse(file);
      return extras == null ? null : sources(extras.getClasspathDirs());
    }

    public RebelSource[] getRebelClassPathSources(URL url) {
      // File URLs go through the File form, so a directory or jar on disk has the rebel.xml inside
      // it read; other URLs only look beside the URL.
      if (url != null && ResourceUtils.isFileURL(url)) {
        return getRebelClassPathSources(ResourceUtils.getFile(url));
      }
      ExtraConfig extras = parse(url);
      return extras == null ? null : sources(extras.getClasspathDirs());
    }

    public RebelSource[] getRebelWebSources(URL url) {
      ExtraConfig extras = parse(url);
      return extras == null ? null : sources(extras.getWebDirs());
    }

    private static ExtraConfig parse(File file) {
      try {
        if (file.isDirectory()) {
          File xml = new File(file, "rebel.xml");
          return xml.isFile() ? parse(IoUtil.getBytesAndClose(new java.io.FileInputStream(xml)), xml.toString()) : null;
        }
        // Anything that is not a directory is opened as a jar or zip archive; a path that does not
        // exist gives null.
        if (!file.isFile()) return null;
        JarFile jar = new JarFile(file);
        try {
          ZipEntry entry = jar.getEntry("rebel.xml");
          return entry == null ? null : parse(IoUtil.getBytesAndClose(jar.getInputStream(entry)), file + "!/rebel.xml");
        } finally {
          // The archive is closed even when reading or parsing its entry throws.
          jar.close();
        }
      } catch (Exception e) {
        LoggerFactory.getInstance().error(e);
        return null;
      }
    }

    /**
     * The rebel.xml beside the URL (in the same directory), if there is one.
     */
    private static ExtraConfig parse(URL url) {
      if (url == null) return null;
      try {
        // Relative resolution replaces the last path segment, so .../app/WEB-INF/ gives
        // .../app/WEB-INF/rebel.xml, while .../app/index.jsp gives .../app/rebel.xml.
        URL xml = new URL(url, "rebel.xml");
        InputStream in;
        try {
          in = xml.openStream();
        } catch (java.io.IOException notThere) {
          // A rebel.xml that cannot be opened is the normal no-rebel.xml case and is not logged;
          // only later failures reach the outer handler.
          return null;
        }
        return parse(IoUtil.getBytesAndClose(in), xml.toString());
      } catch (Exception e) {
        LoggerFactory.getInstance().error(e);
        return null;
      }
    }

    private static ExtraConfig parse(byte[] bytes, String source) {
      RebelXmlConfig config = RebelXmlConfig.parse(bytes, source);
      return config == null ? null : config.getExtras();
    }

    private static RebelSource[] sources(List dirs) {
      // An empty list gives null rather than an empty array, so callers keep the original
      // locations.
      if (dirs.isEmpty()) return null;
      RebelSource[] result = new RebelSource[dirs.size()];
      for (int i = 0; i < result.length; i++) {
        result[i] = new DirRebelSource((File) dirs.get(i));
      }
      return result;
    }
  }

  /**
   * A rebel.xml directory: it serves every path that exists below it.
   */
  static class DirRebelSource implements RebelSource {
    private final File dir;

    DirRebelSource(File dir) {
      this.dir = dir;
    }

    public File getDir() {
      return dir;
    }

    public boolean isDir() {
      return dir.isDirectory();
    }

    public Set getAllPaths() {
      Set paths = new HashSet();
      collect(dir, "", paths);
      return paths;
    }

    private static void collect(File d, String prefix, Set paths) {
      File[] files = d.listFiles();
      // listFiles gives null for a path that is not a readable directory, and the loop then adds
      // nothing.
      for (int i = 0; files != null && i < files.length; i++) {
        String path = prefix + files[i].getName();
        // Paths are relative and use '/', so dir/com/a/B.class is collected as com/a/B.class;
        // directories themselves are not added.
        if (files[i].isDirectory()) collect(files[i], path + "/", paths);
        else paths.add(path);
      }
    }

    public boolean acceptPath(String path) {
      // The file system is checked on each call, so files created later are accepted, and
      // directories count as well.
      return new File(dir, path).exists();
    }

    public String toString() {
      return "RebelSource(" + dir + ")";
    }
  }
}
