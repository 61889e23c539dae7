/*
 * Keeps a process-wide set of class names whose classes should be reinitialized, not fully
 * reloaded, when the reloader reports an event for them. The static initializer registers one
 * listener instance with the Reloader the first time this class is initialized, so the first call
 * to addClass or addClasses also triggers registration. Names are only ever added, never removed.
 * Each class event checks the class name against the set and asks the reloader to reinitialize the
 * matching class.
 */
package org.zeroturnaround.javarebel.integration.servlet.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * This class can be used by servlet integration plugins that
 * need to reinitialize certain classes without full reload.
 */
public class ReinitClassReloadListener implements ClassEventListener {

  private static final Logger log = LoggerFactory.getInstance();
  private static final Reloader reloader = ReloaderFactory.getInstance();

  /**
   * Synchronized because names arrive from instrumented server code while reload events read them
   * on other threads.
   */
  private static final Set names = Collections.synchronizedSet(new HashSet());

  static {
    if (log.isEnabled())
      log.log("Registering " + ReinitClassReloadListener.class.getName());

    reloader.addClassReloadListener( new ReinitClassReloadListener() );
  }

  public static void addClass(String name) {
    if (log.isEnabled())
      log.log("Registering reinitializable class: " + name);
    names.add(name);
  }

  public static void addClasses(Collection names) {
    if (log.isEnabled())
      log.log("Registering reinitializable classes: " + names);
    // Qualified because the parameter hides the static field of the same name.
    ReinitClassReloadListener.names.addAll(names);
  }

  /**
   * The event type is ignored, so any event for a registered name triggers reinitialization.
   */
  public void onClassEvent(int eventType, Class klass) {
    try {
      String name = klass.getName();
      if (names.contains(name)) {
        if (log.isEnabled())
          log.log("Reinitializing class: " + name);
        reloader.reinitClass(klass);
      }
    } catch (Exception e) {
      log.error(e);
    }
  }

  public int priority() {
    return Integer.MAX_VALUE;
  }

}
