/*
 * Mounts a VFS archive as a zip and remounts it when the physical file underneath changes, keeping
 * one helper per canonical path. getInstance looks up or creates the helper in a static map. The
 * constructor wraps the file in a MonitoredResource and mounts it through reinit, and close
 * unmounts it and removes its map entry. A request listener, registered once when the class loads,
 * calls checkForChanges on every registered helper before each request, and that remounts at most
 * once per check interval. The map is guarded by its own lock, while each helper's mount state is
 * guarded by the helper's monitor.
 */
package org.zeroturnaround.javarebel.integration.wildfly.undertow;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jboss.vfs.TempFileProvider;
import org.jboss.vfs.VFS;
import org.jboss.vfs.VirtualFile;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.support.FileResource;

public final class JrVFSHelper implements Closeable {
  private static final Logger log = LoggerFactory.getLogger("Wildfly");

  /**
   * Minimum number of milliseconds between two modification checks of one archive, read once from
   * the configuration when the class loads.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  /**
   * Keyed by canonical path so that two VirtualFile objects for the same physical file share one
   * mount; every access synchronizes on the map itself.
   */
  private static final Map<String, JrVFSHelper> helpers = new HashMap<String, JrVFSHelper>();

  private MonitoredResource resource;

  private VirtualFile archive;

  private TempFileProvider provider;

  /**
   * Handle of the current mount; close sets it to null, which is how close detects a second call.
   */
  private Closeable closeable;

  private String path;

  private long lastCheck;

  static {
    RequestIntegrationFactory.getInstance().addRequestListener(createListener());
  }

  public static Closeable getInstance(VirtualFile file, TempFileProvider tempFileProvider) throws IOException {
    String absolute_path;
    try {
      absolute_path = file.getPhysicalFile().getCanonicalPath();
    } catch (IOException e) {
      log.error("Something went wrong when trying to make resource reloadable: {}", file, e);
      // When the physical file or its canonical path cannot be resolved, the archive is mounted
      // plainly without a helper, so it will not be remounted on change.
      return originalMethodCall(file, tempFileProvider);
    }
    synchronized (helpers) {
      JrVFSHelper helper = helpers.get(absolute_path);
      if (helper == null) {
        // initialize only once per canonical path.
        helper = new JrVFSHelper(file, tempFileProvider, absolute_path);
        helpers.put(absolute_path, helper);
      }
      return helper;
    }
  }

  public JrVFSHelper(VirtualFile file, TempFileProvider tempFileProvider, String absolute_path) throws IOException {
    super();
    this.path = absolute_path;
    this.archive = file;
    this.provider = tempFileProvider;
    try {
      // A failure here only skips monitoring: resource stays null, so checkForChanges returns at
      // once while the archive is still mounted by reinit below.
      this.resource = new MonitoredResource(new FileResource(archive.getPhysicalFile()));
      log.info("Archive in path: '{}' will be monitored for changes.", this.path);
    } catch (IOException e) {
      log.error("Resource {} is not being monitored.", file, e);
    }
    try {
      reinit();
    } catch (IOException e) {
      log.error(e);
      throw e;
    }
    lastCheck = System.currentTimeMillis();
  }

  public synchronized void reinit() throws IOException {
    log.info("Reconfiguring WildFly VFS from archive '{}'.", this.path);
    if (this.closeable != null) {
      // The old mount is closed before the new one is made, so the same archive is never mounted
      // twice at once.
      this.closeable.close();
    }
    this.closeable = originalMethodCall(this.archive, this.provider);
  }

  public synchronized void close() throws IOException {
    if (this.closeable == null) {
      log.warn("Archive '{}' already closed.", this.path);
      return;
    }
    // Clearing resource makes any later checkForChanges on this instance a no-op.
    this.resource = null;
    this.archive = null;
    this.provider = null;
    this.closeable.close();
    this.closeable = null;
    synchronized (helpers) {
      // unregister helper from collection
      helpers.remove(path);
    }
  }

  public synchronized void checkForChanges() {
    if (this.resource == null) {
      return;
    }
    // With an interval of 3000 and a last check at 10000, calls before 13000 return without
    // touching the file.
    if (lastCheck + CHECK_INTERVAL > System.currentTimeMillis()) {
      return;
    }
    if (this.resource.modified()) {
      try {
        reinit();
      } catch (IOException e) {
        log.error("Failed to reconfigure WildFly VFS archive '{}': {}", new Object[] { path, e.getMessage(), e });
      }
    }
    lastCheck = System.currentTimeMillis(); // update lastCheck after a possible reinit
  }

  /**
   * Returns new listener that checks for changes in registered helpers.
   * 
   * @return listener checking registered helpers before each request
   */
  private static RequestListener createListener() {
    return new RequestListener() {
      public boolean rawRequest(Object arg0, Object arg1, Object arg2) {
        return false;
      }

      public void requestFinally() {
        //NOP
      }

      public void beforeRequest() {
        JrVFSHelper[] snapshot;
        synchronized (helpers) {
          // The values are copied under the map lock and checked outside it. This avoids holding
          // the map lock while taking a helper's lock, which is the reverse of the order close
          // uses.
          snapshot = helpers.values().toArray(new JrVFSHelper[0]);
        }
        for (JrVFSHelper jvh : snapshot) {
          if (jvh != null) {
            jvh.checkForChanges();
          }
        }
      }

      public int priority() {
        return 1000;
      }
    };
  }

  /**
   * Mounts the archive as a zip in VFS.
   * 
   * @return handle that unmounts the archive when closed
   * @throws IOException if mounting fails
   */
  private static Closeable originalMethodCall(VirtualFile file, TempFileProvider tempFileProvider) throws IOException {
    return VFS.mountZip(file, file, tempFileProvider);
  }
}
