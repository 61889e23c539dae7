/*
 * Watches the timestamp of one class's resource and asks the runtime to reload that class when the
 * timestamp changes. checkModified runs the check only once per change of the shared
 * Clock.counter. checkReload runs it directly. resource and listener are volatile, so they can be
 * replaced from another thread.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.remote.RemoteState;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.Resource;

public class ClassWatcher {

  private final RebelRuntime reloader;

  private final String publicClassName;
  private volatile Resource resource;
  // used to skip the modification check until the global counter changes
  private int counter = Clock.counter;
  private long previousModified;

  private volatile ReloadCheckListener reloadCheckListener;

  public ClassWatcher(RebelRuntime reloader, String publicClassName, Resource resource) {
    this.reloader = reloader;
    this.publicClassName = publicClassName;
    this.resource = resource;
    // Records the current timestamp so that only later changes count.
    this.previousModified = resource.lastModified();
  }

  public Resource getResource() {
    return resource;
  }

  /**
   * Sets the resource of the watched class.
   *
   * @param resource
   */
  public void setClassResource(Resource resource) {
    this.resource = resource;
  }

  public void setReloadCheckListener(ReloadCheckListener listener) {
    this.reloadCheckListener = listener;
  }

  public boolean isModified() {
    // These early exits leave previousModified untouched, so a change made while checks are
    // suppressed is reported by the first later call that passes.
    if ((ReloadFlags.flags & 2) != 0 && !RemoteState.active) {
      return false;
    }

    if ((ReloadFlags.flags & 4) != 0 && !LicenseChecker.isLicenseValid()) {
      return false;
    }

    if (reloadCheckListener != null) {
      precheck();
    }

    long lastModified = resource.lastModified();
    // A zero timestamp reports no change and keeps previousModified, so the next nonzero value is
    // compared with the last real one.
    if (lastModified == 0) {
      return false;
    } else if (lastModified != previousModified) {
      previousModified = lastModified;
      return true;
    } else {
      return false;
    }
  }

  private void precheck() {
    try {
      reloadCheckListener.beforeCheck(reloader.getClassLoader(), publicClassName);
    } catch (Throwable e) {
      RebelLog.echo("Failed to run ReloadCheckListener on '" + publicClassName + "'");
      RebelLog.errorEcho(e);
    }
  }

  public boolean checkModified() {
    // If the counter is still 7 on the second call, that call returns false without touching the
    // resource.
    if (counter != Clock.counter) {
      counter = Clock.counter;
      return isModified();
    } else {
      return false;
    }
  }

  public void checkReload() throws ClassNotFoundException {
    // Skips the counter gate, so it always reads the timestamp.
    if (isModified()) {
      reloader.reloadClass(publicClassName);
    }
  }
}
