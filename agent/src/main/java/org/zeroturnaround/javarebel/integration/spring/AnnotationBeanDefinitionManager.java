/*
 * Records each component-scan parse (the parser, its XML element and its parser context) on the
 * bean factory it targets, and replays those parses later. registerComponentScanner appends a
 * ComponentScanner to the list in the factory's BeanFactoryData. checkRescan limits rescans to one
 * per second per factory, and rescan uses an AtomicBoolean so only one scan runs at a time per
 * factory. doRescan then calls each recorded scanner in turn. A scanner replays only after the
 * factory reports isPreInstantiateSingletonsCalled: it invokes the reflectively found reparse
 * method and then SpringUtil.reInstantiateSingletons, while a thread-local flag marks the scanning
 * thread.
 */
package org.zeroturnaround.javarebel.integration.spring;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.context.annotation.ComponentScanBeanDefinitionParser;
import org.w3c.dom.Element;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.spring.support.SpringUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class AnnotationBeanDefinitionManager
{

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Spring");

  /**
   * Built by WeakUtil.createWeakHashSet and wrapped for synchronized access; getBeanFactory adds
   * every matching factory to it.
   */
  private static Set beanFactories = Collections.synchronizedSet(WeakUtil.createWeakHashSet());
  
  /**
   * Resolved once in the static block; it stays null if the lookup throws SecurityException or
   * NoSuchMethodException, because those are only logged.
   */
  private static Method reparseMethod;
    
  /**
   * Per-thread flag read by isScanning; doRescan sets it to TRUE for the scan and to FALSE again
   * in its finally block.
   */
  private static final ThreadLocal isScanning = new ThreadLocal();
  
  static
  {
    try
    {
      // Parameter types are resolved by name through loadClass, which turns a missing class into
      // NoClassDefFoundError instead of a checked exception.
      reparseMethod = loadClass("org.springframework.context.annotation.ComponentScanBeanDefinitionParser").getDeclaredMethod("reparse",
          new Class[] {loadClass("org.w3c.dom.Element"), loadClass("org.springframework.beans.factory.xml.ParserContext")});
    }
    catch (SecurityException e)
    {
      log.errorEcho(e);
    } catch (NoSuchMethodException e) {
      log.errorEcho(e);
    }
  }
  
  public static void registerComponentScanner(ComponentScanBeanDefinitionParser componentScanner, Element element, ParserContext parserContext)
  {
    JrDefaultListableBeanFactory bf = getBeanFactory(parserContext);
    // Scans for factories that are not JrDefaultListableBeanFactory are not recorded, so they are
    // never replayed.
    if (bf == null)
      return;
    
    // The list does not check for duplicates, so the same parse registered twice is replayed
    // twice.
    getComponentScanners(bf).add(new ComponentScanner(componentScanner, element, parserContext));
  }
  
  private static JrDefaultListableBeanFactory getBeanFactory(ParserContext parserContext)
  {
    DefaultListableBeanFactory bf = SpringUtil.getBeanFactory(parserContext);
    if (bf instanceof JrDefaultListableBeanFactory) {
      beanFactories.add(bf);
      return (JrDefaultListableBeanFactory)bf;
    }
    return null;
  }
  
  private static List getComponentScanners(JrDefaultListableBeanFactory bf)
  {
    return bf.getBeanFactoryData().getComponentScanners();
  }

  /**
   * Reruns component scan unless the last scan was less than a second ago.
   */
  public static void checkRescan(ConfigurableListableBeanFactory bf)
  {
    JrDefaultListableBeanFactory jrbf = (JrDefaultListableBeanFactory)bf;
    long lastScan = jrbf.getBeanFactoryData().getLastComponentScan();
    // Example: a last scan at 5000 ms and a current time of 5800 ms give 6000 > 5800, so the call
    // returns; from 6000 ms on it rescans. The initial value 0 lets the first call through.
    if (lastScan + 1000 > System.currentTimeMillis()) 
    {
      return;
    }
    
    rescan(jrbf);
    // Stamped after rescan returns, so the one-second window counts from the end of the scan; it
    // is stamped even when rescan skipped because another thread held the flag.
    jrbf.getBeanFactoryData().setLastComponentScan(System.currentTimeMillis());
  }
  
  /**
   * Rerun component scan for beans, unless a scan is already in progress.
   */
  public static void rescan(final JrDefaultListableBeanFactory bf)
  {
    String threadName = null;
    if (log.isEnabled()) {
      threadName = Thread.currentThread().getName();
    }
    
    AtomicBoolean scanInProgress = bf.getBeanFactoryData().getScanInProgress();
    // compareAndSet lets exactly one thread per factory claim the scan; the others skip without
    // waiting.
    if (scanInProgress.compareAndSet(false, true)) {
      if (log.isTraceEnabled()) log.trace("Starting to scan annotations <" + threadName + ">");
      try {
        doRescan(bf);
      } finally {
        // Reset in finally so a failing scan cannot block every later scan of this factory.
        scanInProgress.set(false);
        if (log.isTraceEnabled()) log.trace("Finished scanning annotations <" + threadName + ">");
      }
    } else {
      if (log.isTraceEnabled()) log.trace("Skipped scan <" + threadName + ">");
    }
        
  }
  
  /**
   * @return true if the current thread is running annotation scanning.
   */
  public static boolean isScanning()
  {
    // An unset (null) value counts as false.
    return Boolean.TRUE.equals(isScanning.get());
  }
  
  private static void doRescan(final JrDefaultListableBeanFactory bf)
  {
    StopWatch sw = log.createStopWatch("AnnotationBeanDefinitionManager.rescan");
    // Set before the scanners run, so code they trigger on this thread sees isScanning() as true.
    isScanning.set(Boolean.TRUE);
    try
    {
      doRescan(getComponentScanners(bf));
    }
    catch (Throwable e)
    {
      // Errors propagate; any other throwable is logged, and the scanners after the failing one do
      // not run in this pass.
      if (e instanceof Error) {
        throw (Error)e;
      }
      log.error(e);
    }
    finally
    {
      isScanning.set(Boolean.FALSE);
      if (sw != null) sw.stop();
    }
  }
  
  private static void doRescan(List componentScanners)
    throws Throwable
  {
    // iterate over a copy so concurrent registrations don't interfere
    Iterator it = Arrays.asList(componentScanners.toArray()).iterator();
    while (it.hasNext())
    {
      // Scanners run in registration order.
      ComponentScanner cs = (ComponentScanner)it.next();
      cs.scan();
    }
  }

  private static class ComponentScanner
  {
    private ComponentScanBeanDefinitionParser componentScanner;
    private Element element;
    private ParserContext parserContext;
     
    public ComponentScanner(ComponentScanBeanDefinitionParser componentScanner, Element element, ParserContext parserContext)
    {
      super();
      this.componentScanner = componentScanner;
      this.element = element;
      this.parserContext = parserContext;
    }
    
    public void scan() throws Throwable
    {
      // The scan is skipped silently if the registry is not a JrDefaultListableBeanFactory or its
      // singletons have not yet been pre-instantiated.
      if (!(parserContext.getRegistry() instanceof JrDefaultListableBeanFactory))
        return;
      
      JrDefaultListableBeanFactory jrbf = (JrDefaultListableBeanFactory)parserContext.getRegistry();
      
      if (!jrbf.isPreInstantiateSingletonsCalled())
        return;
      
      doScan();
    }
    
    private void doScan() throws Throwable
    {
      StopWatch sw = log.createStopWatch("ComponentScanner.doScan");
      try
      {
        // The reparse must come first, so the factory holds the replayed definitions before
        // SpringUtil re-instantiates its singletons.
        reparseMethod.invoke(componentScanner, new Object[] {element, parserContext});
        SpringUtil.reInstantiateSingletons((DefaultListableBeanFactory)parserContext.getRegistry());
      }
      catch (IllegalAccessException e)
      {
        log.errorEcho(e);
        throw e;
      }
      catch (InvocationTargetException e)
      {
        // The reflection wrapper is unwrapped so the exception thrown by reparse itself is both
        // logged and rethrown.
        log.errorEcho(e.getTargetException());
        throw e.getTargetException();
      }
      finally
      {
        if (sw != null) sw.stop();
      }
    }
  }
  /**
   * The ClassNotFoundException becomes the cause of the thrown NoClassDefFoundError.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch(ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
