/*
 * Each registration becomes a Watch, which takes its first snapshot when it is made, so files
 * present at that moment are never reported as added. The first registration starts the single
 * poller thread. Each pass works on a copy of the watch list, so watches may be added or removed
 * while a pass runs. A directory's direct children are always scanned; deeper levels are scanned
 * only for a recursive listener.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ResourceIntegration;

/**
 * The file event service: a daemon thread compares, every half second, the time stamp and length of each file under
 * each registered file or directory (in its subdirectories when the listener is recursive) with the last ones seen,
 * and tells the listener of each file added, changed and removed.
 */
public class SDKResourceIntegrationImpl implements ResourceIntegration {

  private static final long INTERVAL = 500;

  private final List watches = Collections.synchronizedList(new ArrayList());
  private Thread poller;

  public boolean addFileListener(File file, FileEventListener listener) {
    watches.add(new Watch(file, listener));
    // Synchronized so that two first registrations cannot both start a poller.
    synchronized (this) {
      if (poller == null) {
        poller = new Thread("rebel-file-events") {
          public void run() {
            while (true) {
              try {
                Thread.sleep(INTERVAL);
              } catch (InterruptedException e) {
                return;
              }
              Object[] ws = watches.toArray();
              for (int i = 0; i < ws.length; i++) ((Watch) ws[i]).check();
            }
          }
        };
        poller.setDaemon(true);
        poller.start();
      }
    }
    return true;
  }

  public void removeFileListener(FileEventListener listener) {
    // Iterating a synchronized list requires holding its lock by hand. Every watch of the given
    // listener is removed, not only the first.
    synchronized (watches) {
      for (Iterator it = watches.iterator(); it.hasNext();) {
        if (((Watch) it.next()).listener.equals(listener)) it.remove();
      }
    }
  }

  public boolean isEnabled() {
    return true;
  }

  private static class Watch {
    final File file;
    final FileEventListener listener;
    /** File to "lastModified/length" as last seen. */
    Map stamps;

    Watch(File file, FileEventListener listener) {
      this.file = file;
      this.listener = listener;
      stamps = scan();
    }

    Map scan() {
      Map result = new HashMap();
      scan(file, result, true);
      return result;
    }

    void scan(File f, Map result, boolean top) {
      if (f.isDirectory()) {
        // Below the top level, subdirectories are skipped unless the listener is recursive.
        // listFiles returns null for an unreadable directory, and the loop treats that as empty.
        File[] children = top || listener.isRecursive() ? f.listFiles() : null;
        for (int i = 0; children != null && i < children.length; i++) scan(children[i], result, false);
      }
      else if (f.exists()) {
        // A file counts as changed when either its time or its length differs, for example
        // "1000/20" becoming "1000/21".
        result.put(f, f.lastModified() + "/" + f.length());
      }
    }

    void check() {
      try {
        Map old = stamps;
        stamps = scan();
        for (Iterator it = stamps.entrySet().iterator(); it.hasNext();) {
          Map.Entry e = (Map.Entry) it.next();
          // Removing each matched key from the old snapshot leaves exactly the vanished files for
          // the loop below.
          Object was = old.remove(e.getKey());
          if (was == null) listener.onFileAdd((File) e.getKey());
          else if (!was.equals(e.getValue())) listener.onFileChange((File) e.getKey());
        }
        for (Iterator it = old.keySet().iterator(); it.hasNext();) listener.onFileRemove((File) it.next());
      } catch (Throwable t) {
        LoggerFactory.getInstance().error(t);
      }
    }
  }
}
