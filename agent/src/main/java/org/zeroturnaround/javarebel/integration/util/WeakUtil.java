package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;

/**
 * Weak wrappers for listeners and weak sets. A wrapper holds its target only weakly, so
 * registering the wrapper does not keep the target alive; the caller must keep a strong
 * reference to the target for as long as events should arrive. Once the target is collected the
 * wrapper does nothing, and class and request listeners also unregister themselves.
 */
public class WeakUtil {

  /**
   * A class event listener that forwards to <code>listener</code> while it is reachable.
   */
  public static ClassEventListener weak(ClassEventListener listener) {
    return new WeakClassEventListener(listener);
  }

  /**
   * Same as {@link #weak(ClassEventListener)}, for objects that implement several listener
   * interfaces.
   */
  public static ClassEventListener weakCEL(ClassEventListener listener) {
    return new WeakClassEventListener(listener);
  }

  /**
   * A class loader destruction listener that forwards to <code>listener</code> while it is
   * reachable.
   */
  public static ClassLoaderDestructionListener weak(ClassLoaderDestructionListener listener) {
    return new WeakClassLoaderDestructionListener(listener);
  }

  /**
   * Same as {@link #weak(ClassLoaderDestructionListener)}, for objects that implement several
   * listener interfaces.
   */
  public static ClassLoaderDestructionListener weakCDL(ClassLoaderDestructionListener listener) {
    return new WeakClassLoaderDestructionListener(listener);
  }

  /**
   * A request listener that forwards to <code>listener</code> while it is reachable.
   */
  public static RequestListener weak(RequestListener listener) {
    return new WeakRequestListener(listener);
  }

  /**
   * A file event listener that forwards to <code>listener</code> while it is reachable.
   */
  public static FileEventListener weak(FileEventListener listener) {
    return new WeakFileEventListener(listener);
  }

  /**
   * A new empty set whose elements are held weakly and compared with <code>equals</code>.
   */
  public static Set createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap());
  }

  /**
   * A new weak set, compared with <code>equals</code>, holding the elements of <code>c</code>.
   */
  public static Set createWeakHashSet(Collection c) {
    Set result = createWeakHashSet();
    if (c != null)
      result.addAll(c);
    return result;
  }

  /**
   * A new empty set whose elements are held weakly and compared by identity.
   */
  public static Set createWeakIdentityHashSet() {
    return Collections.newSetFromMap(new WeakIdentityHashMap());
  }

  private static class WeakClassEventListener implements ClassEventListener {
    private final WeakReference ref;

    WeakClassEventListener(ClassEventListener target) {
      ref = new WeakReference(target);
    }

    public void onClassEvent(int eventType, Class klass) throws Exception {
      ClassEventListener target = (ClassEventListener) ref.get();
      if (target == null) {
        ReloaderFactory.getInstance().removeClassReloadListener(this);
        ReloaderFactory.getInstance().removeClassLoadListener(this);
        return;
      }
      target.onClassEvent(eventType, klass);
    }

    public int priority() {
      ClassEventListener target = (ClassEventListener) ref.get();
      return target == null ? PRIORITY_DEFAULT : target.priority();
    }

    public String toString() {
      return "Weak[" + ref.get() + "]";
    }
  }

  private static class WeakClassLoaderDestructionListener implements ClassLoaderDestructionListener {
    private final WeakReference ref;

    WeakClassLoaderDestructionListener(ClassLoaderDestructionListener target) {
      ref = new WeakReference(target);
    }

    public void onDestroy(ClassLoader loader) {
      ClassLoaderDestructionListener target = (ClassLoaderDestructionListener) ref.get();
      if (target != null)
        target.onDestroy(loader);
    }

    public String toString() {
      return "Weak[" + ref.get() + "]";
    }
  }

  private static class WeakRequestListener implements RequestListener {
    private final WeakReference ref;

    WeakRequestListener(RequestListener target) {
      ref = new WeakReference(target);
    }

    private RequestListener target() {
      RequestListener target = (RequestListener) ref.get();
      if (target == null)
        RequestIntegrationFactory.getInstance().removeRequestListener(this);
      return target;
    }

    public boolean rawRequest(Object context, Object request, Object response) throws Exception {
      RequestListener target = target();
      return target != null && target.rawRequest(context, request, response);
    }

    public void beforeRequest() throws Exception {
      RequestListener target = target();
      if (target != null)
        target.beforeRequest();
    }

    public void requestFinally() throws Exception {
      RequestListener target = target();
      if (target != null)
        target.requestFinally();
    }

    public String toString() {
      return "Weak[" + ref.get() + "]";
    }
  }

  private static class WeakFileEventListener implements FileEventListener {
    private final WeakReference ref;

    WeakFileEventListener(FileEventListener target) {
      ref = new WeakReference(target);
    }

    private FileEventListener target() {
      return (FileEventListener) ref.get();
    }

    public boolean isRecursive() {
      FileEventListener target = target();
      return target != null && target.isRecursive();
    }

    public void onFileAdd(File file) {
      FileEventListener target = target();
      if (target != null)
        target.onFileAdd(file);
    }

    public void onFileChange(File file) {
      FileEventListener target = target();
      if (target != null)
        target.onFileChange(file);
    }

    public void onFileRemove(File file) {
      FileEventListener target = target();
      if (target != null)
        target.onFileRemove(file);
    }

    public void onFileDirty(File file) {
      FileEventListener target = target();
      if (target != null)
        target.onFileDirty(file);
    }

    public void onFailure() {
      FileEventListener target = target();
      if (target != null)
        target.onFailure();
    }

    public String toString() {
      return "Weak[" + ref.get() + "]";
    }
  }
}
