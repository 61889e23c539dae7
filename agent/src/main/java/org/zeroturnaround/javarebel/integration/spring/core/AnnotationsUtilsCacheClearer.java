package org.zeroturnaround.javarebel.integration.spring.core;

import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Empties the annotation caches of Spring's AnnotationUtils when a class is reloaded, so annotations
 * added to or removed from the class are seen.
 */
public class AnnotationsUtilsCacheClearer implements ClassEventListener {
  /**
   * Keeps the listener strongly reachable, because the reloader receives only the WeakUtil
   * wrapper.
   */
  private static ClassEventListener cel;

  private final Map annotatedInterfaceCache;

  /**
   * Keyed by annotated element and annotation type; null in Spring versions without it.
   */
  private final Map findAnnotationCache;

  public static void init(Map annotatedInterfaceCache, Map findAnnotationCache) {
    cel = new AnnotationsUtilsCacheClearer(annotatedInterfaceCache, findAnnotationCache);
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(cel));
  }

  private AnnotationsUtilsCacheClearer(Map annotatedInterfaceCache, Map findAnnotationCache) {
    this.annotatedInterfaceCache = annotatedInterfaceCache;
    this.findAnnotationCache = findAnnotationCache;
  }

  public void onClassEvent(int eventType, Class klass) {
    annotatedInterfaceCache.remove(klass);
    if (findAnnotationCache != null) {
      // its keys pair an element of any class with an annotation type, so it is emptied as a whole
      findAnnotationCache.clear();
    }
  }

  public int priority() {
    return 1009900;
  }
}
