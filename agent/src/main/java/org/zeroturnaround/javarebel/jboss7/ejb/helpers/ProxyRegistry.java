/*
 * Tracks, for each component class, the EJB component views and the newest proxy with its
 * invocation handler. The proxy and handler maps are static and shared by every instance, while
 * the view map belongs to one instance. getProxy resolves in two steps, from class to proxy and
 * then from proxy to handler, because handlers are recorded per proxy instance. doReload rebuilds
 * every known view by calling its private createInstance method reflectively, and
 * replaceComponentReferencesInViews overwrites each view's component field. All maps use weak
 * keys, so entries go away with their classes, views or proxies.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.jboss.as.ee.component.Component;
import org.jboss.as.ee.component.ComponentView;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class ProxyRegistry {

  private final static Logger log = LoggerFactory.getLogger("JBoss7-EJB");

  private static final Map<Object, InvocationHandler> handlerMap = Collections.synchronizedMap(new WeakHashMap<Object, InvocationHandler>());
  private static final Map<Class<?>, Object> proxyMap = Collections.synchronizedMap(new WeakHashMap<Class<?>, Object>());

  private final Map<Class<?>, Set<ComponentView>> viewsMap = Collections
      .synchronizedMap(new WeakHashMap<Class<?>, Set<ComponentView>>());

  public ProxyRegistry() {
    super();
  }

  /**
   * The get-or-create runs under the viewsMap lock so that only one set is created per class. The
   * add happens outside that lock because the set is itself synchronized.
   */
  public void registerView(Class<?> componentClass, ComponentView view) {
    Set<ComponentView> viewSet;
    synchronized (viewsMap) {
      viewSet = viewsMap.get(componentClass);
      if (viewSet == null) {
        viewSet = Collections.synchronizedSet(WeakUtil.<ComponentView>createWeakHashSet());
        viewsMap.put(componentClass, viewSet);
      }
    }

    viewSet.add(view);
  }

  /**
   * Looks up a field named component declared directly on the view's runtime class. If a view has
   * no such field, the exception is logged and that view is skipped.
   */
  @SuppressWarnings("rawtypes")
  public void replaceComponentReferencesInViews(Class<?> componentClass, org.jboss.as.ee.component.Component component) {

    Set<ComponentView> viewSet = viewsMap.get(componentClass);
    if (viewSet == null) {
      return;
    }

    for (Object view : viewSet) {
      try {
        Field f = view.getClass().getDeclaredField("component");
        f.setAccessible(true);
        f.set(view, component);
      } catch (Exception e) {
        log.error("can't replace component in {} ", view, e);
      }
    }
  }

  /**
   * Returns early when no proxy has been registered anywhere, or when this instance holds no
   * views. Otherwise it calls createInstance on every view, and a failure is logged without
   * stopping the loop.
   */
  public void doReload() {
    if (proxyMap.isEmpty() || viewsMap.isEmpty()) {
      return;
    }

    Collection<Set<ComponentView>> values = viewsMap.values();
    for (Set<?> viewSet : values) {
      for (Object view : viewSet) {
        try {
          Method create = view.getClass().getDeclaredMethod("createInstance");
          create.setAccessible(true);
          create.invoke(view);
        } catch (Exception e) {
          log.error("can't recreate proxy for {} ", view.getClass(), e);
        }
      }
    }
  }

  public static void registerProxy(Class<?> componentClass, Object proxy) {
    proxyMap.put(componentClass, proxy);
  }

  public static void recordHandler(Object proxyInsts, InvocationHandler handler) {
    handlerMap.put(proxyInsts, handler);
  }

  /**
   * Returns null when no proxy is registered for the class, or when no handler was recorded for
   * that proxy.
   */
  public static InvocationHandler getProxy(Class<?> componentClass, Object proxy) {
    Object newProxy = proxyMap.get(componentClass);
    if (newProxy == null) {
      return null;
    }

    return handlerMap.get(newProxy);
  }
}
