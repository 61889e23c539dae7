package org.zeroturnaround.javarebel.integration.generic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Before a class is checked, checks (and reloads) each of the given classes, so a class generated
 * from several others sees their latest versions. The classes are held weakly.
 */
public class MultiReloadCheckListener implements ReloadCheckListener {

  private final Collection classes;

  public MultiReloadCheckListener(Collection classes) {
    this.classes = WeakUtil.createWeakHashSet(classes);
  }

  public void beforeCheck(ClassLoader loader, String className) {
    Collection copy;
    synchronized (classes) {
      copy = new ArrayList(classes);
    }
    for (Iterator i = copy.iterator(); i.hasNext();) {
      Class c = (Class) i.next();
      if (c != null)
        ReloaderFactory.getInstance().checkAndReload(c);
    }
  }
}
