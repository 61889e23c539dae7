/*
 * Tracks inner bean definitions parsed from XML by their path from the document root, so that an
 * earlier bean instance can be handed back when an unchanged definition at the same path is
 * created again. afterBeanDefinitionCreated must run first: it tags each definition with a
 * BeanHolder attribute, or the IGNORED sentinel when no path is found. Both creation hooks read
 * that attribute. beforeBeanCreated uses getBeanHolder to consult a per-factory map keyed by path,
 * and afterBeanCreated stores the new instance weakly and reports name changes to the reloader's
 * disposer.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanFactory;
import org.w3c.dom.Element;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Tracks "bean" elements.
 */
public class InnerBeanTracker {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  private static final BeansXmlDomInspector INSPECTOR = new BeansXmlDomInspector();
  /**
   * Sentinel for definitions with no path, compared by identity, so that getBeanHolder and
   * afterBeanCreated skip them.
   */
  private static final BeanHolder IGNORED = new BeanHolder(null, null);

  public static void afterBeanDefinitionCreated(AbstractBeanDefinition bd, Element element) {
    String path = INSPECTOR.pathFromRoot(element);
    if (path != null) {
      bd.setAttribute(BeanHolder.class.getName(), new BeanHolder(bd, path));

      if(log.isTraceEnabled()) {
        log.trace("Inner bean definition {} at {}:\n{}",
                new Object[] { MiscUtil.identityToString(bd), path, bd });
      }
    } else {
      bd.setAttribute(BeanHolder.class.getName(), IGNORED);
    }
  }

  public static Object beforeBeanCreated(AbstractBeanFactory beanFactory, String beanName, BeanDefinition def) {
    BeanHolder holder = getBeanHolder(beanFactory, def);
    // A null beanRef means no instance has been recorded for this path yet.
    if (holder == null || holder.beanRef == null) {
      return null;
    }

    Object oldBean = holder.beanRef.get();
    // The reference is weak, so once the earlier instance is garbage collected this falls through
    // and returns null.
    if(oldBean != null) {
      log.info("Skipped creating inner bean, reusing {} {}", MiscUtil.identityToString(holder.def), MiscUtil.identityToString(oldBean));
      return oldBean;
    }
    return null;
  }

  public static void afterBeanCreated(AbstractBeanFactory beanFactory, String beanName, BeanDefinition def, Object bean) {
    BeanHolder tracked = (BeanHolder)def.getAttribute(BeanHolder.class.getName());
    if (tracked == null || tracked == IGNORED || bean == null) {
      return;
    }
    tracked.beanRef = new WeakReference<Object>(bean);
    JrBeanReloader reloader = ((JrDefaultListableBeanFactory)beanFactory).getReloader();
    // The first time, registeredName is null, so this reports a change from null to beanName.
    if (reloader != null && !beanName.equals(tracked.registeredName)) {
      reloader.getBeanDisposer()
        .trackNameChange(tracked.registeredName, beanName);
      tracked.registeredName = beanName;
    }
  }

  private static BeanHolder getBeanHolder(AbstractBeanFactory beanFactory, BeanDefinition bd) {
    BeanHolder beanHolder = (BeanHolder) bd.getAttribute(BeanHolder.class.getName());
    if (beanHolder == null || beanHolder == IGNORED) {
      return null;
    }

    Map<String, BeanHolder> holderMap = ((JrDefaultListableBeanFactory)beanFactory)
      .getBeanFactoryData().getInnerBeanHolders();
    // The map belongs to the factory's shared data, so lookup and replacement are done atomically.
    synchronized(holderMap) {
      BeanHolder cached = holderMap.get(beanHolder.path);
      // The cached holder is reused only for an equal definition. Storing it on bd makes
      // afterBeanCreated update that same holder.
      if (cached != null && JrBeanReloader.compareBeanDefinitionIgnoringAttributes(cached.def, beanHolder.def)) {
        bd.setAttribute(BeanHolder.class.getName(), cached);
        return cached;
      }
      // A changed definition at the same path replaces the old holder and keeps only its
      // registeredName. With beanRef left null, nothing is reused.
      if (cached != null) {
        beanHolder.registeredName = cached.registeredName;
      }
      holderMap.put(beanHolder.path, beanHolder);
      return beanHolder;
    }
  }

  public static class BeanHolder {

    /**
     * Null only in IGNORED.
     */
    final AbstractBeanDefinition def;
    final String path;
    /** Reference to the bean. */
    volatile WeakReference<Object> beanRef;
    /** Name the bean was registered with. */
    volatile String registeredName;

    BeanHolder(AbstractBeanDefinition def, String path) {
      this.def = def;
      this.path = path;
    }
  }
}
