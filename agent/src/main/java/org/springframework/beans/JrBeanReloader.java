/*
 * Keeps a Spring bean factory in step with reloaded classes, changed bean definition files and
 * changed property sources while the application runs. Each instance belongs to one
 * JrDefaultListableBeanFactory and registers listeners for class reloads, HTTP requests and
 * service requests. Class events are queued per thread and then drive a reload pass, either at
 * once or before the next request. That pass reloads classes and properties, reruns
 * post-processors and registrars, compares each re-registered definition with the one kept from
 * before the pass, destroys or reconfigures the affected singletons, instantiates new ones and
 * notifies listeners. Monitor keys such as RELOAD_KEY guard against reentry, and static helpers
 * let callers holding only a factory object reach its reloader through getReloader().
 */
package org.springframework.beans;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanNotOfRequiredTypeException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.JrReloadablePropertySource;
import org.springframework.core.JrSingleClassScanUtil;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderSupport;
import org.springframework.core.type.AnnotationMetadata;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.spring.beans.BeanConstructorCompareUtil;
import org.zeroturnaround.javarebel.integration.spring.beans.BeanPostProcessorUtil;
import org.zeroturnaround.javarebel.integration.spring.beans.BeanTypeResolverImpl;
import org.springframework.beans.BeanWithDefinition;
import org.zeroturnaround.javarebel.integration.spring.beans.BeansRescanner;
import org.zeroturnaround.javarebel.integration.spring.beans.ClassInspectionUtil;
import org.zeroturnaround.javarebel.integration.spring.beans.ExpressionDependencyRegistry;
import org.zeroturnaround.javarebel.integration.spring.beans.FactoryBeanCompareUtil;
import org.zeroturnaround.javarebel.integration.spring.beans.PropertyResourceConfigurerHelper;
import org.zeroturnaround.javarebel.integration.spring.beans.PropertyValueMarshallingUtil;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.service.ServiceRequestIntegrationFactory;
import org.zeroturnaround.javarebel.service.ServiceRequestListener;
import org.zeroturnaround.javarebel.service.ServiceRequestListenerAdapter;
import org.zeroturnaround.javarebel.service.ServiceRequestUtil;
import org.zeroturnaround.javarebel.spring.BeanTypeResolver;
import org.zeroturnaround.javarebel.spring.SpringMetrics;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * One instance is created per bean factory and added to springBeanReloaders, so the static
 * checkAndReloadBeanDefinitions() can sweep every live reloader; destroy() removes it again.
 */
public final class JrBeanReloader {

    private static final Logger log = LoggerFactory.getLogger("Spring");
    /**
     * Read once when the class loads. doCheckAndReloadBeanDefinitions skips a pass until this many
     * milliseconds have passed since lastCheck. For example, with 2000 and a last check at 10000,
     * a request at 11500 does nothing unless SPRING_MUST_RELOAD is active, while a request at
     * 12000 reloads.
     */
    private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
    /**
     * Monitor key the constructor checks: while it is active, reloading stays blocked until
     * setSpringInitializing(false) is called.
     */
    public static final String CREATED_THROUGH_APPCONTEXT = "created_through_appcontext";
    /**
     * Monitor key the constructor checks: while it is active, request integration is assumed from
     * the start, so onClassEvent leaves singleton class events for the next request.
     */
    public static final String CREATED_BY_SERVLET_CONTAINER = "created_by_servlet_container";
    /**
     * Probed once by reflection. When AbstractBeanDefinition has no getResource method,
     * beforeRegisterBeanDefinition skips the check that compares the files the old and new
     * definitions came from.
     */
    private static final boolean hasAbstractBeanDefinitionResource = hasAbstractBeanDefinitionResource();
    private static final boolean TEST_HACKS_ENABLED = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");
    /**
     * These flags are static fields set in textual order, so ANNOTATED_BEANS_ENABLED is already
     * computed when isJavaconfigEnabled reads it. Moving these lines would make JAVACONFIG_ENABLED
     * always false.
     */
    private static final boolean ANNOTATED_BEANS_ENABLED = isAnnotatedBeansEnabled();
    private static final boolean AUTOWIRE_BEAN_ENABLED = isAutowireBeanEnabled();
    private static final boolean JAVACONFIG_ENABLED = isJavaconfigEnabled();

    /**
     * Static sets shared by every reloader. Code that iterates them first copies them inside a
     * synchronized block on the set itself, because a synchronized set does not lock during
     * iteration.
     */
    private static final Collection<JrBeanReloader> springBeanReloaders = Collections.synchronizedSet(WeakUtil.<JrBeanReloader> createWeakHashSet());
    private static final Collection<JrBeanEventListener> springBeanEventListeners = Collections.synchronizedSet(WeakUtil.<JrBeanEventListener> createWeakHashSet());
    private static final Collection<JrReloadableBeanClassSource> springReloadableBeanClassSource = Collections.synchronizedSet(WeakUtil.<JrReloadableBeanClassSource> createWeakHashSet());

    /**
     * Per thread, maps bean factory to bean name to the instances already configured in the
     * current pass. reloadBeanDefinitions clears it before and after each pass, so a bean is
     * reconfigured at most once per pass even when several steps queue it.
     */
    private static final ThreadLocal<Map<BeanFactory, Map<String, Set<Object>>>> reconfiguredBeans = new ThreadLocal<Map<BeanFactory, Map<String, Set<Object>>>>();

    private static final SpringMetrics metrics = SpringMetrics.getMetrics();

    /**
     * Each key carries the identity string of this class, so two copies of the class loaded by
     * different class loaders keep separate monitor state.
     */
    private static final String RELOAD_KEY = "SPRING_RELOAD" + MiscUtil.identityToString(JrBeanReloader.class);
    private static final String DISABLE_RELOAD_KEY = "DISABLE_RELOAD_KEY" + MiscUtil.identityToString(JrBeanReloader.class);
    private static final String SCOPED_BEAN_KEY = "SPRING_SCOPED_BEAN_KEY" + MiscUtil.identityToString(JrBeanReloader.class);

    public static final Object SCOPED_BEAN_CREATION_FAILURE = new Object();

    /** Used for metrics */
    private final BeanTypeResolver metricsBeanFactory;

    /**
     * Starts true, and reloadBeanDefinitions returns at once while it is true. The constructor
     * clears it only when the factory was not built through an application context and is not an
     * XmlBeanFactory; in every other case setSpringInitializing(false) has to be called before any
     * reload can run.
     */
    private volatile boolean springInitializing = true;

    /**
     * Set by preInstantiateSingletonsCalled(). Until then the static
     * checkAndReloadBeanDefinitions(Object) does nothing and reinstantiateSingletons skips
     * instantiating new beans.
     */
    private volatile boolean preInstantiateSingletonsCalled = false;

    /**
     * Set to TRUE only while property configurers are reprocessed in
     * reloadBeanDefinitionsInternal, and reset to null in a finally block so it never leaks into
     * later work on the same thread.
     */
    public static final ThreadLocal<Boolean> disableMetadataCaching = new ThreadLocal<Boolean>();

    /**
     * Per-thread queue of changed classes. queueClassChanged adds to it and processQueue drains it
     * through swapQueue; a null value means nothing is queued.
     */
    private final ThreadLocal<Set<Class<?>>> changedClasses = new ThreadLocal<Set<Class<?>>>();

    /**
     * Per-thread set of bean names waiting to be re-autowired. processNeedsAutowire() empties it
     * by removing each name it has handled.
     */
    private final ThreadLocal<Set<String>> needsAutowire = new ThreadLocal<Set<String>>();

    /** Use when comparing changed beans against old definitions */
    private final ThreadLocal<Map<String, BeanDefinition>> changedBeanDefs = new ThreadLocal<Map<String, BeanDefinition>>();

    /** Set to true if PropertyResourceConfigurer beans have changed */
    private final ThreadLocal<Boolean> propertyResourceConfigurerBeanDefChanged = new ThreadLocal<Boolean>();

    /**
     * Receives this reloader during field initialisation, before the constructor body has assigned
     * beanFactory.
     */
    private final JrNonSingletonBeanSupport nonSingletonBeans = new JrNonSingletonBeanSupport(this);

    private final JrDefaultListableBeanFactory beanFactory;

    private final XmlBeanDefinitionManager xmlBeanDefManager;

    /**
     * The bound listeners are held strongly in these fields, but only the weak wrappers are
     * registered with the factories. destroy() passes the same wrapper objects to the remove
     * calls.
     */
    private final ClassEventListener classReloaderBound;
    private final ClassEventListener classReloaderBoundWeak;
    private final RequestListener requestListenerBound;
    private final RequestListener requestListenerBoundWeak;
    private final ServiceRequestListener serviceRequestListenerBound;
    private final ServiceRequestListener serviceRequestListenerBoundWeak;

    private final JrBeanFactoryPostProcessorRegistry postProcessorRegistry;
    private final ExpressionDependencyRegistry expressionDependencyRegistry;
    private final JrBeanCreationListenerGroup beanCreationListeners;
    private final JrBeanDisposer beanDisposer = new JrBeanDisposer();
    /**
     * Classes whose events have not yet been turned into queued changes. Every read and write is
     * done inside synchronized (classEvents).
     */
    private final Set<Class<?>> classEvents = new LinkedHashSet<Class<?>>();

    /**
     * Class name to class for changed non-singleton classes. The controller check and
     * non-singleton metrics read it, and it is cleared at the end of every pass.
     */
    private final Map<String, Class<?>> nonSingletonClassEvents = Collections.synchronizedMap(new LinkedHashMap<String, Class<?>>());

    /**
     * Controllers need special handling in case if they are non-singleton.
     * We need to find out which beans are controllers, and for this a
     * full bean definition scan is made for @Controller annotated classes.
     *
     * In the case of the controller is a singleton, it should get its class definition
     * through this {@link #knownControllers} set, instead of repeatedly re-scanning the beans
     */
    private final Set<String> knownControllers = new HashSet<String>();

    /**
     * Interfaces and superclasses of newly added beans, plus the types of beans that failed to
     * instantiate. Beans with autowired fields or constructor parameters of these types are
     * re-autowired or recreated. The set is emptied in the finally block of each pass.
     */
    private final Set<Class<?>> dirtyAutowiredTypes = Collections.synchronizedSet(new HashSet<Class<?>>());
    /**
     * Names of beans whose instantiation threw during reinstantiateSingletons. Their types are
     * marked dirty on the next pass, and the set is cleared only after a pass finishes without
     * throwing.
     */
    private final Set<String> unsuccessfullyInstantiatedBeans = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Extra property sources registered directly with this reloader. checkAndReloadPropertySources
     * reloads them after the ones found in Environment beans.
     */
    private final Collection<JrReloadablePropertySource> reloadablePropertySources = Collections.synchronizedCollection(new LinkedHashSet<JrReloadablePropertySource>());
    private final Collection<JrPropertyChangeListener> propertyChangeListeners = Collections.synchronizedCollection(new LinkedHashSet<JrPropertyChangeListener>());

    /**
     * Registrars are rerun, in the order they were added, on every pass;
     * registerBeanDefinitionRegistrar refuses to add them while a reload is running.
     */
    private final List<RerunnableImportBeanDefinitionRegistrar> bdRegistrars = Collections.synchronizedList(new ArrayList<RerunnableImportBeanDefinitionRegistrar>());

    /** Last check time in millis */
    private volatile long lastCheck = System.currentTimeMillis();

    /**
     * Once true it stays true. onClassEvent then stops processing singleton class events
     * immediately and leaves them for the next beforeRequest.
     */
    private volatile boolean hasRequestIntegration;
    /**
     * Raised by new beans, changed singleton classes and changed definitions, and cleared only
     * after the configuration post-processors have run in a pass.
     */
    private volatile boolean needsConfigurationPostProcessing;
    /**
     * True from the start of reloadBeanDefinitions until its finally block, which resets it and
     * calls notifyAll inside a block synchronized on this reloader.
     */
    private volatile boolean isReloading = false;

    private volatile boolean destroyed = false;

    private final String id;

    /**
     * Filled by child factories' reloaders calling registerWithParent. This class only exposes it
     * through getChildBeanFactories.
     */
    private final Collection<JrDefaultListableBeanFactory> childBeanFactories =
            Collections.synchronizedSet(WeakUtil.<JrDefaultListableBeanFactory>createWeakHashSet());

    /** Annotation used for Spring MVC controllers */
    private static final Class<? extends Annotation> controllerAnnotation = loadControllerAnnotation();

    /**
     * Set once the bean factory has been registered for metrics.
     */
    private boolean metricsRegistered = false;

    /**
     * Insertion-ordered. getPropertyResourceConfigurers copies it under its own lock before
     * returning.
     */
    private final Collection<PropertyResourceConfigurer> propertyResourceConfigurers =
            Collections.synchronizedSet(new LinkedHashSet<PropertyResourceConfigurer>());

    /**
     * Bean name to post processors. The inner sets come from createWeakIdentityHashSet, and
     * registerPostProcessor and getPostProcessors lock the outer map around each change or read.
     */
    private final Map<String, Set<JrBeanPostProcessor>> beanPostProcessors =
            Collections.synchronizedMap(new HashMap<String, Set<JrBeanPostProcessor>>());

    /** AOP proxy factories per target class name, registered by the AOP plug-in. */
    private final Map<String, Set<Object>> beanProxyFactories =
            Collections.synchronizedMap(new HashMap<String, Set<Object>>());

    /** AspectJ advice methods per bean name, registered by the AOP plug-in when a proxy is created. */
    private final Map<String, Set<Method>> aspectJAdviceMethods =
            Collections.synchronizedMap(new HashMap<String, Set<Method>>());

    /**
     * Returns the live synchronized map, not a copy; a caller iterating it must synchronize on the
     * map.
     */
    public Map<String, Set<Object>> getBeanProxyFactories() {
        return beanProxyFactories;
    }

    /**
     * Does nothing for a null bean name, for a factory that is not a JrDefaultListableBeanFactory,
     * or when that factory has no reloader. Calling it again for the same name replaces the
     * earlier method set.
     */
    public static void registerAspectJAdviceMethods(Object beanFactory, String beanName, Set<Method> methods) {
        if (beanName != null && beanFactory instanceof JrDefaultListableBeanFactory) {
            JrBeanReloader reloader = ((JrDefaultListableBeanFactory) beanFactory).getReloader();
            if (reloader != null) {
                reloader.aspectJAdviceMethods.put(beanName, methods);
            }
        }
    }

    /**
     * Passes every class event to onClassEvent whatever its event type; eventType is not read.
     */
    private final ClassEventListenerAdapter cel = new ClassEventListenerAdapter(999000) {
        public void onClassEvent(int eventType, Class klass) throws Exception {
            JrBeanReloader.this.onClassEvent(klass);
        }
    };

    /**
     * Both hooks record that request integration exists. beforeRequest also runs the reload check
     * under a stop watch, and any exception from it propagates to the request integration.
     */
    private final RequestListenerAdapter rl = new RequestListenerAdapter(999000) {
        public void beforeRequest() throws Exception {
            hasRequestIntegration = true;

            StopWatch sw = log.createStopWatch("JrBeanReloader.beforeRequest");
            try {
                log.trace("before request checking {}", id);
                JrBeanReloader.this.beforeRequest();
                log.trace("before request checking finished {} ", id);
            } finally {
                sw.stop();
            }
        }

        public void requestFinally() throws Exception {
            hasRequestIntegration = true;
        }
    };

    /**
     * Invoked when a class loader this reloader registered with is destroyed. onDestroy ignores
     * every call after the first.
     */
    private final ClassLoaderDestructionListener cdl = new ClassLoaderDestructionListener() {
        public void onDestroy(ClassLoader classLoader) {
            JrBeanReloader.this.onDestroy(classLoader);
        }
    };

    /**
     * Same reload check as the HTTP request listener, except that service requests do not set
     * hasRequestIntegration.
     */
    private final ServiceRequestListenerAdapter srl = new ServiceRequestListenerAdapter() {

        public void beforeRequest() throws Exception {
            StopWatch sw = log.createStopWatch("JrBeanReloader.beforeServiceRequest");
            try {
                log.trace("before service request checking {}", id);
                JrBeanReloader.this.beforeRequest();
                log.trace("before service request checking finished {} ", id);
            } finally {
                sw.stop();
            }
        }

    };

    /**
     * The cast throws ClassCastException for any other factory type. Fields are assigned first and
     * the three listeners are registered only at the end, so an event cannot reach this reloader
     * before beanFactory, the registries and the listener group exist.
     */
    public JrBeanReloader(ConfigurableListableBeanFactory bf) {
        this.beanFactory = (JrDefaultListableBeanFactory) bf;
        this.id = MiscUtil.identityToString(beanFactory);

        metricsBeanFactory = wrapForMetrics(beanFactory);

        springBeanReloaders.add(this);

        classReloaderBound = ClassEventListenerUtil.bindContextClassLoader(cel);
        classReloaderBoundWeak = WeakUtil.weak(classReloaderBound);

        serviceRequestListenerBound = ServiceRequestUtil.bindContextClassLoader(srl);
        serviceRequestListenerBoundWeak = ServiceRequestUtil.weak(serviceRequestListenerBound);

        requestListenerBound = RequestListenerUtil.bindContextClassLoader(rl);
        requestListenerBoundWeak = WeakUtil.weak(requestListenerBound);

        // A context made by the servlet container is expected to get requests, so class events can
        // wait for beforeRequest instead of reloading on the event thread.
        if (MonitorUtil.isActive(CREATED_BY_SERVLET_CONTAINER)) {
            log.info("Context created by ContextLoaderListener or by Framework servlet, assume that we have request integration");
            hasRequestIntegration = true;
        }

        postProcessorRegistry = new JrBeanFactoryPostProcessorRegistry(bf);
        xmlBeanDefManager = new XmlBeanDefinitionManager(beanFactory);
        beanCreationListeners = new JrBeanCreationListenerGroup();

        // The disposer is the first listener, so it receives every bean creation event queued
        // during a reload. reloadBeanDefinitions calls its cleanUp after each pass.
        beanCreationListeners.addListener(beanDisposer);

        // One weak wrapper is registered for both the factory's own class loader and the bean
        // class loader. Destroying either one destroys this reloader.
        Integration integration = IntegrationFactory.getInstance();
        ClassLoaderDestructionListener weak = WeakUtil.weakCDL(cdl);
        integration.addClassLoaderDestructionListener(bf.getClass().getClassLoader(), weak);
        integration.addClassLoaderDestructionListener(bf.getBeanClassLoader(), weak);

        // Preload some classes which are used later at runtime.
        try {
            // Reading the class literals loads these classes now, so later reload code does not
            // load them during a pass. A failure is only logged.
            PropertiesFactoryBean.class.getName();
            Resource.class.getName();
            PropertiesLoaderSupport.class.getName();
        }
        catch (Throwable e) {
            log.info("Problem with preloading classes: {} ", e.getMessage());
        }

        expressionDependencyRegistry = new ExpressionDependencyRegistry();
        // Must run after expressionDependencyRegistry is set, because the parent then holds this
        // factory and may reach it through its child collection.
        registerWithParent();
        // Reloading is enabled at once only for a factory not made through an application context
        // and not an XmlBeanFactory. Otherwise springInitializing stays true until someone calls
        // setSpringInitializing(false).
        if (!MonitorUtil.isActive(CREATED_THROUGH_APPCONTEXT)) {
            if (!(beanFactory instanceof XmlBeanFactory)) {
                // not created through an application context, so enable reloading right away
                setSpringInitializing(false);
            }
        } else {
            log.info("JrBeanReloader for {} will wait for AppContext to finish initializing before enabling reloading.", id);
        }

        RequestIntegrationFactory.getInstance().addRequestListener(requestListenerBoundWeak);
        ServiceRequestIntegrationFactory.getInstance().addRequestListener(serviceRequestListenerBoundWeak);
        ReloaderFactory.getInstance().addClassReloadListener(classReloaderBoundWeak);

    }

    private BeanTypeResolver wrapForMetrics(JrDefaultListableBeanFactory beanFactory) {
        return new BeanTypeResolverImpl(this, beanFactory);
    }
    
    /**
     * Adds this factory to the parent's child set only when the parent is also a
     * JrDefaultListableBeanFactory with a reloader. Every other case is logged, and nothing is
     * logged when there is no parent.
     */
    public void registerWithParent() {
        BeanFactory pbf = beanFactory.getParentBeanFactory();
        if (pbf instanceof JrDefaultListableBeanFactory) {
            JrDefaultListableBeanFactory f = (JrDefaultListableBeanFactory) pbf;
            JrBeanReloader parentReloader = f.getReloader();
            if (parentReloader != null) {
                log.debug("Registered {} with parent {}", id, parentReloader.getId());
                parentReloader.childBeanFactories.add(beanFactory);
            } else {
                log.trace("No Reloader for parent. Unable to register {} with parent {}", id, MiscUtil.identityToString(pbf));
            }
        } else if (pbf != null) {
            log.trace("Unable to register {} with parent {}", id, MiscUtil.identityToString(pbf));
        }
    }

    public Collection<JrDefaultListableBeanFactory> getChildBeanFactories() {
        return childBeanFactories;
    }

    /**
     * Sets destroyed before calling destroy(), so a second class loader notification for the same
     * reloader returns without doing anything.
     */
    private void onDestroy(ClassLoader cl) {
        if (!destroyed) {
            log.info("Destroying {} because {} is being destroyed", MiscUtil.identityToString(this), MiscUtil.identityToString(cl));
            destroyed = true;
            destroy();
        }
    }

    /**
     * May be called directly or through onDestroy. It unregisters metrics, removes this reloader
     * from the static set, detaches the three weak listeners, destroys the scanned-class manager
     * and clears the creation listeners and known controllers. Later calls repeat these steps.
     */
    public void destroy() {
        if (!destroyed) { // for debugging only
            log.trace("Destroying Spring reloader trace", new Exception());
        }

        destroyed = true;

        if (SpringMetrics.isEnabled()) {
            metrics.unregister(metricsBeanFactory);
        }
        springBeanReloaders.remove(this);

        ReloaderFactory.getInstance().removeClassReloadListener(classReloaderBoundWeak);
        RequestIntegrationFactory.getInstance().removeRequestListener(requestListenerBoundWeak);
        ServiceRequestIntegrationFactory.getInstance().removeRequestListener(serviceRequestListenerBoundWeak);

        beanFactory.getBeanFactoryData().getScannedClassManager().destroy();

        beanCreationListeners.clear();
        knownControllers.clear();

        // TODO unhook from all the lists

        log.info(MiscUtil.identityToString(this) + " destroyed.");
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Synchronized on this reloader. wait(1000) releases the monitor while another thread is
     * reloading, and the loop checks isReloading again after each wakeup or timeout. The reload's
     * finally block calls notifyAll on the same monitor.
     */
    private synchronized void beforeRequest() throws Exception {
        metricsInit();
        
        while (isReloading) {
            log.info("Wait until no-one reloads this JrBeanReloader");
            this.wait(1000);
        }

        // This branch applies only when the test hacks flag is set and the named monitor is active
        // on the current thread; then the request triggers no reload.
        if (TEST_HACKS_ENABLED && MonitorUtil.isActive("MONITOR_CAMEL_DISABLE_REQUEST_LISTENER")) {
            return;
        }

        doCheckAndReloadBeanDefinitions();
    }

    /**
     * Registers the metrics resolver once, the first time a request or a class event arrives while
     * metrics are enabled. The flag is set before registering, so a failing register is not
     * retried.
     */
    private void metricsInit() {
        if (!metricsRegistered && SpringMetrics.isEnabled()) {
            metricsRegistered = true;
            log.info("Registering " + metricsBeanFactory);
            metrics.register(metricsBeanFactory);
            metrics.init();
        }
    }

    public static void addSpringBeanEventListener(JrBeanEventListener sbel) {
        springBeanEventListeners.add(sbel);
    }

    public static void removeSpringBeanEventListener(JrBeanEventListener sbel) {
        springBeanEventListeners.remove(sbel);
    }

    public void addReloadablePropertySource(JrReloadablePropertySource ps) {
        reloadablePropertySources.add(ps);
    }

    public void addPropertyChangeListener(JrPropertyChangeListener pcl) {
        propertyChangeListeners.add(pcl);
    }

    /**
     * An empty list returns before any listener is notified. Otherwise the names are turned into
     * their bean types, and both are passed on in one event.
     */
    private void beansMayHaveChanged(List<String> beanNames) {
        if (beanNames.isEmpty()) {
            return;
        }

        if (log.isTraceEnabled()) {
            log.trace("Beans may have changed: {}", MiscUtil.toString(beanNames));
        }

        beansMayHaveChanged(getBeanTypes(beanNames), new HashSet<String>(beanNames));
    }

    /**
     * A bean whose type lookup throws is logged and left out. Spring's getType can return null
     * when the type cannot be determined, and that null is added to the set.
     */
    private Set<Class<?>> getBeanTypes(Collection<String> beanNames) {
        Set<Class<?>> classes = new HashSet<Class<?>>();
        for (String beanName : beanNames) {
            try {
                classes.add(beanFactory.getType(beanName));
            } catch (Throwable t) {
                // Unable to list bean type
                log.warn("failed to list bean type for " + beanName);
            }
        }

        return classes;
    }

    /**
     * Listeners are copied under the set's lock and then called outside it. An exception from one
     * listener is logged, and the remaining listeners still run.
     */
    private void beansMayHaveChanged(Set<Class<?>> classes, Set<String> beanNames) {
        log.info("JrBeanReloader#beansMayHaveChanged: " + classes + ", " + beanNames);

        BeanChangeEvent event = new BeanChangeEvent(beanFactory, classes, beanNames);

        List<JrBeanEventListener> listeners;

        synchronized (springBeanEventListeners) {
            listeners = new ArrayList<JrBeanEventListener>(springBeanEventListeners);
        }

        for (JrBeanEventListener sbel : listeners) {
            StopWatch sw = log.createStopWatch(sbel.getClass().getSimpleName() + "#beansMayHaveChanged");
            try {
                sbel.beansMayHaveChanged(event);
            } catch (Exception e) {
                log.error(e);
            } finally {
                sw.stop();
            }
        }
    }

    /**
     * Returns true only when this call created the thread's queue. processClassEvents ORs the
     * results, so queuing three classes into an empty queue yields true, false, false, and one
     * reload follows. Returns false without queuing while SPRING_RELOAD_BLOCK is active.
     */
    boolean queueClassChanged(Class<?> klass) {
        if (MonitorUtil.isActive("SPRING_RELOAD_BLOCK")) {
            return false;
        }

        log.trace("Queue changed class: {}", klass);

        Set<Class<?>> queue = changedClasses.get();
        boolean newQueue = (queue == null);
        if (newQueue) {
            queue = new LinkedHashSet<Class<?>>();
            changedClasses.set(queue);
        }
        queue.add(klass);

        // RELOAD_KEY is held while definitions are touched, so isReloadingBeanDefinitions()
        // reports true for code called from here. The finally block exits the key even if the scan
        // throws.
        MonitorUtil.enter(RELOAD_KEY);
        // set special flag so that Spring code would not process DisposableBeans
        try {
            // Noted per thread; isPropertyResourceConfigurerBeanDefChanged reads and resets this
            // flag.
            if (PropertyResourceConfigurer.class.isAssignableFrom(klass)) {
                propertyResourceConfigurerBeanDefChanged.set(Boolean.TRUE);
            }

            String[] names = null;
            // Bean names of the changed type are looked up only when Java configuration support is
            // present and enabled. A failure is logged, and names stays null, which skips the
            // factory-bean check below.
            if (JAVACONFIG_ENABLED && SpringPluginConfiguration.RELOAD_JAVACONFIG) {
                try {
                    names = beanFactory.getBeanNamesForType(klass);
                } catch (Exception ex) {
                    log.error("Unable to retrieve bean names for type: " + klass, ex);
                }
            }

            // Iterates a copy of the singletons map. A singleton whose definition was produced
            // from the changed configuration class gets its registered definition pointed at the
            // newly loaded Class object.
            for (Map.Entry<String, BeanWithDefinition> beanEntry : new LinkedHashMap<String, BeanWithDefinition>(beanFactory.jrGetSingletons()).entrySet()) {
                RootBeanDefinition bd = beanEntry.getValue().getBeanDefinition();
                Class<?> configurationClass = (Class<?>) bd.getAttribute("com.talnolio.jrebel.spring.configuration.class");
                if (klass == configurationClass) {
                    try {
                        // XXX use jrGetBeanDefinitionMap()?
                        AbstractBeanDefinition beanDefinition = (AbstractBeanDefinition) beanFactory.getBeanDefinition(beanEntry.getKey());
                        beanDefinition.setBeanClass(klass);

                        log.debug("configurationClass match " + klass.getName());
                    } catch (NoSuchBeanDefinitionException e) {
                        // Ignore
                    }
                }

                // Singletons created by a factory bean whose name belongs to the changed type have
                // their interfaces and superclasses marked dirty, so beans autowired with those
                // types are revisited.
                String factoryBeanName = bd.getFactoryBeanName();
                if (names != null && factoryBeanName != null) {
                    for (String name : names) {
                        if (factoryBeanName.equals(name)) {
                            markInterfacesDirty(beanEntry.getKey());
                        }
                    }
                }
            }

        } finally {
            MonitorUtil.exit(RELOAD_KEY);
        }
        return newQueue;
    }

    public void addNeedsAutowire(String name) {
        addNeedsAutowire(Collections.singletonList(name));
    }

    /**
     * Adds to this thread's queue, creating it on first use. Names already queued are kept once
     * because the queue is a set.
     */
    public void addNeedsAutowire(List<String> names) {
        log.debug("Queueing beans for repopulation: {}", names);
        Set<String> queue = needsAutowire.get();
        boolean newQueue = (queue == null);
        if (newQueue) {
            queue = new LinkedHashSet<String>();
            needsAutowire.set(queue);
        }
        queue.addAll(names);
    }

    /**
     * Does nothing when the factory has no reloader.
     */
    public static void addNeedsAutowire(JrDefaultListableBeanFactory bf, List<String> names) {
        JrBeanReloader reloader = bf.getReloader();
        if (reloader != null) {
            reloader.addNeedsAutowire(names);
        }
    }

    /**
     * Ignores events after destroy, events arriving while another thread holds the factory lock,
     * and classes that neither the factory nor a registered class source tracks.
     */
    private void onClassEvent(Class<?> klass) {
        if (destroyed || !mayProcessClassEvent() || !getTrackedReloadableClasses().contains(klass)) {
            return;
        }

        metricsInit();

        // A class with no singleton instance takes the non-singleton path. It is recorded for the
        // non-singleton support and the metrics and added to classEvents, but it never triggers an
        // immediate reload and does not request configuration post-processing.
        if (!beanFactory.hasSingletonClass(klass)) {
            queueNonSingletonClassChanged(klass);
            nonSingletonBeans.queueChangedClass(klass);
            synchronized (classEvents) {
                classEvents.add(klass);
            }
            return;
        }

        needsConfigurationPostProcessing = true;
        synchronized (classEvents) {
            // Because add returns false for a class already pending, metrics count a singleton
            // class once per pass. Generated class names containing "$$" are not counted.
            if (classEvents.add(klass) && shouldSendMetrics() && !klass.getName().contains("$$")) {
                metrics.singletonReloaded(klass);
            }
        }

        // With no request integration nothing else would start a pass, so the events are processed
        // on the event thread right away.
        if (!hasRequestIntegration) {
            processClassEvents();
        }
    }

    private void queueNonSingletonClassChanged(Class<?> klass) {
        // XXX keep a JrBeanWrapper here instead so that we don't unwrap all the time?
        nonSingletonClassEvents.put(klass.getName(), klass);
    }

    private boolean shouldSendMetrics() {
        return metricsRegistered;
    }

    /**
     * Takes a snapshot of the pending events and clears them under the lock, so events arriving
     * during processing wait for the next call. A reload runs only if some class started a new
     * per-thread queue.
     */
    private void processClassEvents() {
        StopWatch sw = log.createStopWatch("JrBeanReloader.processClassEvents");
        try {
            boolean change = false;

            Set<Class<?>> set;
            synchronized (classEvents) {
                set = new LinkedHashSet<Class<?>>(classEvents);
                classEvents.clear();
            }

            Iterator<Class<?>> it = set.iterator();
            while (it.hasNext()) {
                Class<?> klass = it.next();
                change |= queueClassChanged(klass);
                it.remove();
            }

            if (change) {
                reloadBeanDefinitions();
            }
        } finally {
            sw.stop();
        }
    }

    /**
     * The checks run in order, and the first match gives the label appended to the log buffer. For
     * example, a lazy-init prototype is reported as "(non-singleton)". Returns false only for a
     * concrete, eager singleton that is not yet instantiated, meaning it should be created now.
     */
    public static boolean checkSkipBeanDefinition(JrDefaultListableBeanFactory bf, String beanName, BeanDefinition bd, StringBuffer log) {
        if (!bd.isSingleton()) {
            if (log != null) {
                log.append("(non-singleton): ").append(beanName).append(", ");
            }
            return true;
        }
        if (bd.isAbstract()) {
            if (log != null) {
                log.append("(abstract): ").append(beanName).append(", ");
            }
            return true;
        }
        if (bd.isLazyInit()) {
            if (log != null) {
                log.append("(lazy-init): ").append(beanName).append(", ");
            }
            return true;
        }
        if (bf.containsSingleton(beanName)) {
            if (log != null) {
                log.append("(existing): ").append(beanName).append(", ");
            }
            return true;
        }

        JrBeanReloader.log.trace("New singleton: {}", beanName);
        return false;
    }

    /**
     * Marks the interfaces and superclasses of the bean's type as dirty, so that beans
     * with autowired fields of these types can be reconfigured.
     * <p>
     * Factory beans are skipped.
     */
    private void markInterfacesDirty(String beanName) {
        // Both annotation support and autowireBean are required, because only the autowiring steps
        // read dirtyAutowiredTypes.
        if (!AUTOWIRE_BEAN_ENABLED || !ANNOTATED_BEANS_ENABLED) {
            return;
        }

        BeanDefinition bd = beanFactory.jrGetMergedLocalBeanDefinition(beanName);
        if (bd instanceof RootBeanDefinition) {
            RootBeanDefinition rbd = (RootBeanDefinition) bd;

            Collection<Class<?>> parents = null;
            // A definition with a resolved class and no factory method uses that class, and
            // factory beans stop here. A factory-method definition uses the return type of the
            // resolved method and is skipped when that method is not yet resolved.
            if (rbd.hasBeanClass() && rbd.getFactoryMethodName() == null) {
                Class<?> klass = rbd.getBeanClass();
                if (klass != null) {
                    if (FactoryBean.class.isAssignableFrom(klass)) {
                        return;
                    }
                    parents = ClassInspectionUtil.getInterfacesAndSuperClasses(klass);
                }
            } else {
                Method method = rbd.getResolvedFactoryMethod();
                Class<?> beanType = (method != null) ? method.getReturnType() : null;
                if (beanType != null) {
                    parents = ClassInspectionUtil.getInterfacesAndSuperClasses(beanType);
                }
            }

            if (parents != null) {
                log.info("After adding '" +beanName+ "' it might be necessary to reconfigure beans with following types of injected fields: " + parents);
                dirtyAutowiredTypes.addAll(parents);
            }
        }
    }

    /**
     * Every added name sets needsConfigurationPostProcessing, so a pass that adds beans always
     * runs the configuration post-processors when it reaches them.
     */
    private void beanDefinitionsAdded(List<String> beanNames) {
        for (String beanName : beanNames) {
            markInterfacesDirty(beanName);
            needsConfigurationPostProcessing = true;

            if (beanName != null) {
                log.echo("Adding bean '" + beanName + "'");
            }
        }
    }

    /** Returns true if registration should be skipped */
    public static boolean beforeRegisterBeanDefinition(Object defaultListableBeanFactory, String name, BeanDefinition def) {
        // Acts only while this thread is reloading definitions on a JrDefaultListableBeanFactory.
        // Returning false lets the caller register the new definition as usual.
        if (!isReloadingBeanDefinitions() || !(defaultListableBeanFactory instanceof JrDefaultListableBeanFactory)) {
            return false;
        }

        JrBeanReloader reloader = ((JrDefaultListableBeanFactory) defaultListableBeanFactory).getReloader();
        if (reloader != null) {
            // The old definition is looked up first among those already replaced in this pass,
            // then in the live map, then among removed definitions. A bean registered twice in one
            // pass is therefore still compared with its definition from before the pass.
            BeanDefinition oldDef = reloader.getOriginalBeanDefinition(name);
            if (oldDef == null) {
                oldDef = (BeanDefinition) reloader.beanFactory.jrGetBeanDefinitionMap().get(name);
            }
            if (oldDef == null) {
                // check removed definitions as well
                JrBeanFactoryData data = reloader.beanFactory.getBeanFactoryData();
                oldDef = data.getRemovedBeanDefinition(name);
            }

            boolean skipRegister = reloader.beforeRegisterBeanDefinition(name, def, oldDef);
            if (!skipRegister) {
                reloader.addChangedBeanDefiniton(name, oldDef);
            }

            return skipRegister;
        }

        return false;
    }

    /**
     * Returns true to skip a definition that now comes from a different file than before. Even
     * with different files it proceeds when both files end in .class and the old class name is set
     * and differs: old from a.xml and new from b.xml is skipped, while old Foo.class and new
     * Bar.class with different class names goes ahead.
     */
    private boolean beforeRegisterBeanDefinition(String name, BeanDefinition def, BeanDefinition oldDef) {
        if (hasAbstractBeanDefinitionResource && oldDef != null) {
            String file = getSource(def);
            String oldFile = getSource(oldDef);
            if (file != null && !file.equals(oldFile) &&
                    (!file.endsWith(".class") || oldFile == null || !oldFile.endsWith(".class")
                            || oldDef.getBeanClassName() == null || oldDef.getBeanClassName().equals(def.getBeanClassName()))) {
                log.info("Bean '{}' loaded from '{}' instead of '{}', skip the reload", new Object[] { name, oldFile, file });
                return true;
            }
        }

        if (oldDef != null) {
            // A definition that has not yet recorded a constructor signature inherits the old one,
            // so the later constructor comparison has something to compare.
            if (def instanceof JrBeanDefinition && oldDef instanceof JrBeanDefinition) {
                JrBeanDefinition jrOldDef = (JrBeanDefinition) oldDef;
                JrBeanDefinition jrDef = (JrBeanDefinition) def;
                if (jrDef.getUsedConstructorSignature() == null && jrOldDef.getUsedConstructorSignature() != null) {
                    jrDef.setUsedConstructorSignature(jrOldDef.getUsedConstructorSignature());
                }
            }
            // Removing the old definition makes the bean registered from a configuration class
            // appear as new, so it is created again instead of reconfigured.
            if (oldDef.getAttribute("com.talnolio.jrebel.spring.configuration.class") != null) {
                // we remove definitions for java configuration classes so they would become new definitions and be reloaded
                beanFactory.jrRemoveBeanDefinition(name);
                return false;
            }
            // A different class name destroys the existing singleton and removes its definition,
            // so the new class is instantiated fresh.
            String className = oldDef.getBeanClassName();
            if (className != null && !className.equals(def.getBeanClassName())) {
                log.info("Removing bean due to class change: " + name + " class changed from " + className + " to " + def.getBeanClassName());
                ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, name);
                beanFactory.jrRemoveBeanDefinition(name);
                return false;
            }
        }

        // Every remaining case also removes the old definition before the caller registers the new
        // one.
        beanFactory.jrRemoveBeanDefinition(name);

        return false;
    }

    /**
     * put overwrites, but the static caller passes the value it first read from this same map, so
     * the definition from before the pass is kept across repeated registrations.
     */
    private void addChangedBeanDefiniton(String beanName, BeanDefinition originalDef) {
        Map<String, BeanDefinition> beans = changedBeanDefs.get();
        if (beans == null) {
            beans = new LinkedHashMap<String, BeanDefinition>();
            changedBeanDefs.set(beans);
        }
        beans.put(beanName, originalDef);
    }

    public boolean hasChangedBeanDefiniton(String beanName) {
        Map<String, BeanDefinition> beans = changedBeanDefs.get();
        if (beans == null) {
            return false;
        }

        return beans.containsKey(beanName);
    }

    private BeanDefinition getOriginalBeanDefinition(String beanName) {
        Map<String, BeanDefinition> beans = changedBeanDefs.get();
        if (beans == null) {
            return null;
        }

        return beans.get(beanName);
    }

    /**
     * Called in the finally block of every pass, so a later pass never sees old definitions left
     * from an earlier one.
     */
    private void clearChangedBeanDefinitons() {
        changedBeanDefs.set(null);
    }

    /**
     * Active on this thread while definitions are compared; processBeanName reads it to strip
     * suffixes from bean names.
     */
    private static final String BEAN_COMPARE_KEY = "spring-bean-compare-" + MiscUtil.identityToString(JrBeanReloader.class);

    /**
     * Returns true when FactoryBeanCompareUtil considers the definitions equal; both callers treat
     * false as a changed bean.
     */
    private static boolean compareBeanDefinition(BeanDefinition def, BeanDefinition oldDef) {
        MonitorUtil.enter(BEAN_COMPARE_KEY);
        try {
            // TODO handle bean class reloading
            return FactoryBeanCompareUtil.isFactoryBeansEquals(def, oldDef);
        } finally {
            MonitorUtil.exit(BEAN_COMPARE_KEY);
        }
    }

    public static String marshalPropertyValue(Object value) {
        return PropertyValueMarshallingUtil.marshalValue(value);
    }

    /**
     * Compares with MiscUtil.objectEquals while the comparison key is active, so bean names read
     * during equals go through processBeanName.
     */
    public static boolean compareBeanDefinitionIgnoringAttributes(BeanDefinition def, BeanDefinition oldDef) {
        MonitorUtil.enter(BEAN_COMPARE_KEY);
        try {
            return MiscUtil.objectEquals(def, oldDef);
        } finally {
            MonitorUtil.exit(BEAN_COMPARE_KEY);
        }
    }

    /**
     * Returns false unless both arguments are BeanDefinitionHolder instances; only then does it
     * compare them under the comparison key.
     */
    public static boolean equalBeanHolders(Object holder, Object oldHolder) {
        if (holder instanceof BeanDefinitionHolder && oldHolder instanceof BeanDefinitionHolder) {
            MonitorUtil.enter(BEAN_COMPARE_KEY);
            try {
                return ((BeanDefinitionHolder) holder).equals(oldHolder);
            } finally {
                MonitorUtil.exit(BEAN_COMPARE_KEY);
            }
        }
        return false;
    }

    private static boolean hasAbstractBeanDefinitionResource() {
        try {
            AbstractBeanDefinition.class.getDeclaredMethod("getResource");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Uses the canonical file path when the resource is a file. Otherwise it resolves a file URL
     * to a canonical path or returns the URL text. If the URL also fails and Spring's
     * RootBeanDefinition has getDecoratedDefinition, it recurses into the decorated definition.
     * Every other failure returns null.
     */
    private static String getSource(BeanDefinition bd) {
        if (bd instanceof AbstractBeanDefinition) {
            Resource res = ((AbstractBeanDefinition) bd).getResource();
            if (res != null) {
                try {
                    File file = res.getFile();
                    return file != null ? file.getCanonicalPath() : null;
                } catch (IOException e) {
                    try {
                        URL url = res.getURL();
                        if (ResourceUtils.isFileURL(url)) {
                            File f = ResourceUtils.getFile(url);
                            return f.getCanonicalPath();
                        } else {
                            return url != null ? url.toString() : null;
                        }
                    } catch (Exception e2) {
                        // check if we have decorated definition and use that
                        if ((bd instanceof RootBeanDefinition) && isSpring30RootBeanDefinition()) {
                            BeanDefinitionHolder holder = ((RootBeanDefinition) bd).getDecoratedDefinition();
                            if (holder != null) {
                                bd = holder.getBeanDefinition();
                                if (bd != null) {
                                    return getSource(bd);
                                }
                            }
                        }
                        log.warn("Failed to get file for: " + res + ": " + e.getMessage());
                        return null;
                    }
                } catch (Exception e) {
                    log.info("Getting file for '" + res + "' failed with: " + e.getMessage(), e);
                    return null;
                }
            }
        }

        return null;
    }

    private static boolean isSpring30RootBeanDefinition() {
        try {
            return RootBeanDefinition.class.getDeclaredMethod("getDecoratedDefinition") != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static boolean isComparingBeanDefinitions() {
        return MonitorUtil.isActive(BEAN_COMPARE_KEY);
    }

    /**
     * Reads the per-thread flag and resets it to FALSE, so each change is reported once. Returns
     * false when the factory has no reloader.
     */
    public static boolean isPropertyResourceConfigurerBeanDefChanged(ConfigurableListableBeanFactory bf) {
        if (bf instanceof JrDefaultListableBeanFactory) {
            JrBeanReloader reloader = ((JrDefaultListableBeanFactory) bf).getReloader();
            if (reloader != null) {
                Boolean b = reloader.propertyResourceConfigurerBeanDefChanged.get();
                boolean result = b != null && b;

                // reset flag
                reloader.propertyResourceConfigurerBeanDefChanged.set(Boolean.FALSE);

                return result;
            }
        }

        return false;
    }

    /**
     * Processing is allowed when the factory is not locked, or when the current thread holds its
     * lock and is doing the work itself.
     */
    private boolean mayProcessClassEvent() {
        return !beanFactory.isLocked() || Thread.holdsLock(beanFactory.getBeanFactoryLock());
    }

    public static boolean isReloadingBeanDefinitions() {
        return MonitorUtil.isActive(RELOAD_KEY);
    }

    public static boolean isReloadingDisabled() {
        return MonitorUtil.isActive(DISABLE_RELOAD_KEY);
    }

    /**
     * Each enter must be matched by enableReloadingBeanDefinitions on the same thread, or
     * reloading stays disabled for that thread.
     */
    public static void disableReloadingBeanDefinitions() {
        MonitorUtil.enter(DISABLE_RELOAD_KEY);
    }

    public static void enableReloadingBeanDefinitions() {
        MonitorUtil.exit(DISABLE_RELOAD_KEY);
    }

    public static boolean isScopedBeanAware() {
        return MonitorUtil.isActive(SCOPED_BEAN_KEY);
    }

    public static void enterScopedBeanAware() {
        MonitorUtil.enter(SCOPED_BEAN_KEY);
    }

    public static void exitScopedBeanAware() {
        MonitorUtil.exit(SCOPED_BEAN_KEY);
    }

    public void preInstantiateSingletonsCalled() {
        preInstantiateSingletonsCalled = true;
    }

    public boolean isPreInstantiateSingletonsCalled() {
        return preInstantiateSingletonsCalled;
    }

    /**
     * Skipped while this thread is already reloading or has reloading disabled, before
     * preInstantiateSingletons has been called, and while a pass runs on another thread.
     */
    public static void checkAndReloadBeanDefinitions(Object defaultListableBeanFactory) {
        if (isReloadingBeanDefinitions() || isReloadingDisabled()) {
            return;
        }

        if (defaultListableBeanFactory instanceof JrDefaultListableBeanFactory) {
            JrBeanReloader reloader = ((JrDefaultListableBeanFactory) defaultListableBeanFactory).getReloader();
            if (reloader != null && reloader.isPreInstantiateSingletonsCalled() && !reloader.isReloading) {
                reloader.doCheckAndReloadBeanDefinitions();
            }
        }
    }

    /**
     * lastCheck is updated only after a pass returns normally. If the pass throws, the next call
     * checks again instead of waiting a full interval.
     */
    private void doCheckAndReloadBeanDefinitions() {
        long now = System.currentTimeMillis();
        long checkTime = (lastCheck + CHECK_INTERVAL);
        if (checkTime > now && !MonitorUtil.isActive("SPRING_MUST_RELOAD")) { // check every now and then
            return;
        }

        reloadBeanDefinitions();

        lastCheck = System.currentTimeMillis();
    }

    /**
     * Works on a copy taken under the set's lock, so reloaders created or destroyed during the
     * sweep do not disturb it.
     */
    public static void checkAndReloadBeanDefinitions() {
        List<JrBeanReloader> reloaders;

        synchronized (springBeanReloaders) {
            reloaders = new ArrayList<JrBeanReloader>(springBeanReloaders);
        }

        for (JrBeanReloader sbr : reloaders) {
            sbr.doCheckAndReloadBeanDefinitions();
        }
    }

    public static void queueClassChanged(Class<?> klass, Object beanFactory) {
        if (beanFactory instanceof JrDefaultListableBeanFactory) {
            JrBeanReloader reloader = ((JrDefaultListableBeanFactory) beanFactory).getReloader();
            if (reloader != null) {
                reloader.queueClassChanged(klass);
            }
        }
    }

    /**
     * Returns at once while Spring is still initializing, after destroy, when SPRING_RELOAD_BLOCK
     * is active without SPRING_MUST_RELOAD, and when this thread is already inside a pass.
     */
    private void reloadBeanDefinitions() {
        if (springInitializing || destroyed) {
            return;
        }

        if (MonitorUtil.isActive("SPRING_RELOAD_BLOCK") && !MonitorUtil.isActive("SPRING_MUST_RELOAD")) {
            // reloading is blocked unless it is forced
            return;
        }

        if (isReloadingBeanDefinitions()) {
            return;
        }

        // Set before RELOAD_KEY is entered so that beforeRequest callers on other threads start
        // waiting as soon as possible.
        isReloading = true;

        MonitorUtil.enter(RELOAD_KEY);
        // set special flag so that Spring code would not process DisposableBeans
        try {
            clearReconfigured();

            reloadBeanDefinitionsInternal();
        } finally {
            // The finally block runs the disposer, clears the reconfigured-bean record and exits
            // RELOAD_KEY before waking waiters, so a waiting request sees a finished pass.
            beanDisposer.cleanUp();
            clearReconfigured();

            MonitorUtil.exit(RELOAD_KEY);
            synchronized (this) {
                isReloading = false;
                this.notifyAll();
            }

        }
    }

    /**
     * Nothing to do unless a definition was re-registered on this thread in the current pass.
     */
    private void handleChangedBeans() {
        Map<String, BeanDefinition> changedBeans = changedBeanDefs.get();
        if (changedBeans == null) {
            return;
        }

        for (Map.Entry<String, BeanDefinition> me : changedBeans.entrySet()) {
            String beanName = me.getKey();
            BeanDefinition beanDef = me.getValue();

            handleChangedBean(beanName, beanDef);
        }
    }

    /**
     * The checks for a live singleton run in order. A changed constructor signature destroys it,
     * then changed post processors destroy it, then a changed definition either destroys a factory
     * bean or queues the unwrapped bean's class for reconfiguration. The first two paths return
     * early.
     */
    private void handleChangedBean(String name, BeanDefinition oldDef) {
        BeanDefinition def = (BeanDefinition) beanFactory.jrGetBeanDefinitionMap().get(name);
        Object bean = beanFactory.getSingleton(name);
        if (def != null && bean != null) {
            // Reloads the bean's class first, so the later comparisons see the current class.
            ReloaderFactory.getInstance().checkAndReload(bean.getClass());

            log.trace("Refreshing singleton: " + name + ", class: " + bean.getClass());

            if (SpringPluginConfiguration.RELOAD_CONSTRUCTORS) {
                try {
                    // A null old definition is a bean first defined in this pass, so its
                    // constructor signature cannot be compared.
                    if (oldDef == null) {
                        log.info("Not removing singleton as old bean definition was not found : " + name);
                    } else {
                        if (BeanConstructorCompareUtil.hasConstructorSignatureChanged(name, def, oldDef, beanFactory)) {
                            log.info("Removing singleton with changed constructor arguments: " + name);
                            ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, name);

                            if (shouldSendMetrics()) {
                                metrics.singletonReconfigured(def);
                            }

                            return;
                        } else {
                            log.info("Not removing singleton with unchanged constructor arguments: " + name);
                        }
                    }
                } catch (NoSuchBeanDefinitionException e) {
                    log.error(e);
                }
            }

            try {
                if (BeanPostProcessorUtil.postProcessorsChanged(beanFactory, name, bean)) {
                    log.info("Removing singleton with changed post processors: " + name);
                    ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, name);

                    if (shouldSendMetrics()) {
                        metrics.singletonReconfigured(def);
                    }

                    return;
                }
            } catch (NoSuchBeanDefinitionException e) {
                log.error(e);
            }

            // A null oldDef means there is nothing to compare, so the bean is left as it is.
            if (oldDef != null && !compareBeanDefinition(def, oldDef)) {
                if (shouldSendMetrics()) {
                    metrics.singletonReconfigured(def);
                }

                if (SpringPluginConfiguration.RELOAD_FACTORYBEANS && bean instanceof FactoryBean) {
                    log.info("Removing factory bean '{}' of type '{}'", name, bean.getClass().getName());

                    ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, name);
                } else {
                    needsConfigurationPostProcessing = true;

                    bean = JrBeanWrapper.unwrap(bean);
                    queueClassChanged(bean.getClass());
                }
            }
        } else if (SpringPluginConfiguration.NONSINGELTON_RELOAD && def != null && oldDef != null && !compareBeanDefinition(def, oldDef)) {
            // try to see if there are any new non-singleton beans..
            Class<?> clazz = nonSingletonBeans.resolveBeanNameToClass(name);
            if (clazz != null) {
                needsConfigurationPostProcessing = true;
                queueClassChanged(clazz);
            }
        }
    }

    /**
     * One reload pass. The order matters: classes and properties are reloaded first, then
     * definitions are rescanned and post-processors rerun, then changed and new beans are handled
     * and instantiated, and queued beans are reconfigured last. The finally block resets the
     * per-pass state even when a step throws.
     */
    private void reloadBeanDefinitionsInternal() {
        StopWatch sw = log.createStopWatch("JrBeanReloader.reloadBeanDefinitions");
        try {
            // before we scan for new annotations, we reload all changed classes that can be reloaded
            // if the changed class has new annotations, then we know about them as bean definitions now are reloaded
            ReloaderUtil.checkAndReload(getTrackedReloadableClasses());

            // clear intermediate cache for classes to be loaded
            JrSingleClassScanUtil.clearCache();

            // Names before rescanning let getControllers and the controller step below tell newly
            // defined beans apart.
            Set<String> beansBeforeRescan = new HashSet<String>(Arrays.asList(beanFactory.getBeanDefinitionNames()));

            // The |= operator always evaluates its right side, so all three property checks run
            // even after an earlier one reports a change.
            boolean propsChanged = PropertiesFactoryBeanHelper.checkAndReloadProperties(beanFactory);
            propsChanged |= checkAndReloadPropertySources();
            propsChanged |= PropertyResourceConfigurerHelper.checkAndReloadProperties(beanFactory);

            // Property configurers are reprocessed when either XML or properties changed, because
            // both can change resolved placeholder values.
            boolean xmlReloaded = xmlBeanDefManager.checkAndReload();
            if (xmlReloaded || propsChanged) {
                // we check if any PropertyResourceConfigurers have changed XML definitions
                // if there are changes, then we need to re-process property configurers
                disableMetadataCaching.set(Boolean.TRUE);
                try {
                    PropertyResourceConfigurerHelper.cleanValueResolverCache(beanFactory);
                    propsChanged |= PropertyResourceConfigurerHelper.reprocessPropertyConfigurers(this, beanFactory);
                } finally {
                    disableMetadataCaching.set(null);
                }
            }

            log.trace("Have some properties changed: {}", Boolean.toString(propsChanged));
            // Listeners are copied first, so a listener may register another during the callback
            // without breaking the loop.
            if (propsChanged) {
                // notify all registered property change listeners
                for (JrPropertyChangeListener r : new ArrayList<JrPropertyChangeListener>(propertyChangeListeners)) {
                    r.onPropertiesChanged();
                }
            }

            // as property configurers might have changed, we can after this scan for changes in the bean classes...
            BeansRescanner.checkRescan(beanFactory);

            // A copy is iterated because reruns may register more beans.
            for (RerunnableImportBeanDefinitionRegistrar registrar : new ArrayList<RerunnableImportBeanDefinitionRegistrar>(bdRegistrars)) {
                registrar.rerun();
            }

            // due to factory bean definition change, we need to re-process post-processors
            postProcessorRegistry.rerunPostProcessors(changedBeanDefs.get());

            // Must follow the post-processor rerun, because handleChangedBean reads the
            // definitions as they are after post-processing.
            handleChangedBeans();

            // before we "Autowire annotations", we reload all other active reloadable classes
            // this way if the classes have new annotations, then new annotations are reloaded now
            List<Class<?>> reloadableSingletonClasses = getReloadableSingletonClasses();

            // processClassEvents() may mark annotated beans dirty so that they would be autowired later on
            processClassEvents();

            // remove all beans from removed configuration classes
            Map<String, BeanWithDefinition> allSingletons = new LinkedHashMap<String, BeanWithDefinition>(beanFactory.jrGetSingletons());
            // For every existing singleton, its configuration class is reloaded, and a singleton
            // whose configuration entry has gone is removed by the configuration reloader. The
            // attribute may be null for beans that did not come from a configuration class.
            for (Map.Entry<String, BeanWithDefinition> beanEntry : allSingletons.entrySet()) {
                String beanName = beanEntry.getKey();
                RootBeanDefinition bd = beanEntry.getValue().getBeanDefinition();
                Class<?> configurationClass = (Class<?>) bd.getAttribute("com.talnolio.jrebel.spring.configuration.class");
                ReloaderFactory.getInstance().checkAndReload(configurationClass);
                ConfigurationReloaderHolder.getInstance().checkForRemovedBeanConfiguration(beanFactory, beanName, bd);
            }

            // Collected after the rescan, so controllers defined during this pass are included.
            Map<String, Class<?>> controllers = getControllers(beansBeforeRescan);

            // Names added so far are recorded before post-processing, so names added later can be
            // told apart with subtract.
            List<String> earlyNewBeanNames = beanFactory.getNewBeanNames();
            beanDefinitionsAdded(earlyNewBeanNames);

            // Beans whose autowired fields have a dirty type are queued, but classes still pending
            // in classEvents are left for processClassEvents instead.
            if (ANNOTATED_BEANS_ENABLED && AUTOWIRE_BEAN_ENABLED) {
                // We need to reload beans that have dependencies that are not yet present,
                // but sometimes might be present after reloading them.
                List<Class<?>> classes = findBeansWithDirtyFieldDependencies(reloadableSingletonClasses);
                for (Class<?> clazz : classes) {
                    queueClassChanged(clazz);
                }
            }

            // prepareRunPostProcessor may register more beans. Only the names missing from the
            // early list are announced and merged into it before the post-processor runs.
            if (needsConfigurationPostProcessing) {
                ConfigurationReloaderHolder.getInstance().prepareRunPostProcessor(this, beanFactory);
                List<String> newBeanNames = beanFactory.getNewBeanNames();
                List<String> added = subtract(earlyNewBeanNames, newBeanNames);
                beanDefinitionsAdded(added);
                earlyNewBeanNames.addAll(added);
                ConfigurationReloaderHolder.getInstance().runPostProcessor(this, beanFactory);

                needsConfigurationPostProcessing = false;
            }

            // Names appearing after post-processing, for example beans added by factory beans, are
            // announced, and then all new singletons are instantiated.
            List<String> lateNewBeanNames = beanFactory.getNewBeanNames();

            beanDefinitionsAdded(subtract(earlyNewBeanNames, lateNewBeanNames)); // new beans added by FactoryBeans?
            reinstantiateSingletons(lateNewBeanNames);

            // The union goes through a HashSet, so listeners receive each name once in no
            // particular order.
            beansMayHaveChanged(union(earlyNewBeanNames, lateNewBeanNames, changedBeanDefNames()));

            // Reinject @Value fields when we know that properties have changed
            if (ANNOTATED_BEANS_ENABLED) {
                // Uses the singleton snapshot taken earlier in the pass, so beans created after it
                // are not reinjected here; they got fresh values when they were created.
                if (propsChanged) {
                    for (Map.Entry<String, BeanWithDefinition> beanEntry : allSingletons.entrySet()) {
                        BeanWithDefinition beanWithDef = beanEntry.getValue();
                        Object instance = JrBeanWrapper.unwrap(beanWithDef.getBean());

                        if (instance != null) {
                            reinjectValueFields(beanEntry.getKey(), instance);
                        }
                    }
                }
            }

            // A controller is reprocessed when it is a new non-singleton or its class changed as a
            // non-singleton.
            if (controllerAnnotation != null) {
                for (Map.Entry<String, Class<?>> me : controllers.entrySet()) {
                    String beanName = me.getKey();
                    Class<?> controllerClass = me.getValue();
                    ReloaderFactory.getInstance().checkAndReload(controllerClass);

                    // new non-singleton or changed controller classes need to be processed again
                    boolean isNewNonSingleton = !beansBeforeRescan.contains(beanName) && !beanFactory.hasSingletonClass(controllerClass);
                    if (isNewNonSingleton || nonSingletonBeans.isChangedClass(controllerClass) || nonSingletonClassEvents.containsValue(controllerClass)) {
                        log.info("@Controller class {} changed, notifying listeners.", controllerClass);
                        queueClassChanged(controllerClass);
                    }
                }
            }

            // Non-singleton beans are prepared before the queue is drained, so processQueue can
            // reprocess them.
            nonSingletonBeans.prepareNonSingletonBeans();

            // A null filter processes every queued class now, with nothing deferred.
            processQueue(null);

            processNeedsAutowire();

            beanCreationListeners.releaseEvents();

            // Clears the scanned mark on every definition for the next pass. When metrics are on,
            // each changed non-singleton class is counted once and then removed from the pending
            // map.
            String[] names = beanFactory.getBeanDefinitionNames();
            for (String beanDefName : names) {
                BeanDefinition bd = beanFactory.getBeanDefinition(beanDefName);
                if (bd instanceof JrBeanDefinition) {
                    ((JrBeanDefinition) bd).setScanned(false);
                }

                if (shouldSendMetrics() && !nonSingletonClassEvents.isEmpty() && bd instanceof AbstractBeanDefinition) {
                    if (!bd.isAbstract()) {
                        if (!bd.isSingleton()) {
                            AbstractBeanDefinition rbd = (AbstractBeanDefinition) bd;
                            if (rbd.hasBeanClass()) {
                                Class<?> klass = rbd.getBeanClass();
                                if (klass != null && nonSingletonClassEvents.remove(klass.getName()) != null) {
                                    metrics.nonSingletonReloaded(klass);
                                }
                            } else {
                                String name = rbd.getBeanClassName();
                                if (name != null) {
                                    Class<?> klass = nonSingletonClassEvents.remove(name);
                                    if (klass != null) {
                                        metrics.nonSingletonReloaded(klass);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            clearUnsuccessfullyInstatiatedBeansAfterSuccesfulReload();
        } finally {
            // The finally block runs even if reinstantiation throws, so dirty types, non-singleton
            // events and changed definitions never carry over into the next pass.
            dirtyAutowiredTypes.clear();

            nonSingletonClassEvents.clear();
            clearChangedBeanDefinitons();
            nonSingletonBeans.doneReloading();

            sw.stop();
        }
    }

    private void clearUnsuccessfullyInstatiatedBeansAfterSuccesfulReload() {
        unsuccessfullyInstantiatedBeans.clear();
    }

    /**
     * Duplicates collapse into one entry, and the order of the input lists is not kept.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private List<String> union(List<String>... sets) {
        Set<String> result = new HashSet<String>();
        for (Collection<String> set : sets) {
            result.addAll(set);
        }
        return new ArrayList<String>(result);
    }

    /**
     * Lists beans whose definition was replaced and now differs from before. Beans first defined
     * in this pass have a null old definition and are left out.
     */
    private List<String> changedBeanDefNames() {
        Map<String, BeanDefinition> defs = changedBeanDefs.get();
        if (defs == null) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, BeanDefinition> entry : defs.entrySet()) {
            String beanName = entry.getKey();

            BeanDefinition oldDef = entry.getValue();
            BeanDefinition currentDef = (BeanDefinition) beanFactory.jrGetBeanDefinitionMap().get(beanName);

            if (oldDef != null && !compareBeanDefinition(oldDef, currentDef)) {
                result.add(beanName);
            }
        }
        return result;
    }

    public static void addSpringReloadableBeanClassSource(JrReloadableBeanClassSource source) {
        springReloadableBeanClassSource.add(source);
    }

    public static void removeReloadableBeanClassSource(JrReloadableBeanClassSource source) {
        springReloadableBeanClassSource.remove(source);
    }

    /**
     * Returns a fresh set: the factory's known classes plus every class reported by the registered
     * class sources, with the sources copied under their lock before they are called.
     */
    private Collection<Class<?>> getTrackedReloadableClasses() {
        Set<Class<?>> classes = new HashSet<Class<?>>();

        // first put all classes that are tracked by bean factory
        classes.addAll(beanFactory.getBeanFactoryData().getKnownClasses());

        List<JrReloadableBeanClassSource> sources;

        synchronized (springReloadableBeanClassSource) {
            sources = new ArrayList<JrReloadableBeanClassSource>(springReloadableBeanClassSource);
        }

        // then put all classes that are tracked by beans themselves
        for (JrReloadableBeanClassSource classSource : sources) {
            classes.addAll(classSource.jrGetReloadableBeanClasses());
        }

        return classes;
    }

    /**
     * On failure every name in the batch is recorded as unsuccessful and the exception is
     * rethrown, ending the pass. The next pass then marks those beans' types dirty.
     */
    private void reinstantiateSingletons(List<String> beanNames) {
        StopWatch sw = log.createStopWatch("JrBeanReloader#reinstantiateSingletons");
        try {
            if (isPreInstantiateSingletonsCalled()) {
                beanFactory.preInstantiateSingletons(beanNames);
            }
        } catch (BeansException e) {
            unsuccessfullyInstantiatedBeans.addAll(beanNames);
            throw e;
        } finally {
            sw.stop();
        }
    }

    /**
     * Returns the elements of from that are not in what, keeping their order and dropping
     * duplicates; subtract([a,b], [a,c,c,d]) gives [c,d].
     */
    private <T> List<T> subtract(List<T> what, List<T> from) {
        Set<T> result = new LinkedHashSet<T>(from);
        result.removeAll(what);
        return new ArrayList<T>(result);
    }

    /**
     *
     * We need to reload beans that have dependencies that are not yet present,
     * but sometimes might be present after reloading them.
     *
     * So this method checks the autowired field dependencies of all reloadable beans
     * and if reloadable bean should already have the dependency, then it is treated as source
     * for making the reload.
     *
     * @return the bean classes with dirty field dependencies
     */
    private List<Class<?>> findBeansWithDirtyFieldDependencies(List<Class<?>> beanClasses) {
        Set<Class<?>> beanTypes;

        // Copied under the set's lock, because getBeanTypes iterates it.
        synchronized (unsuccessfullyInstantiatedBeans) {
            beanTypes = getBeanTypes(unsuccessfullyInstantiatedBeans);
        }
        dirtyAutowiredTypes.addAll(beanTypes);

        Set<Class<?>> classes = new LinkedHashSet<Class<?>>(beanClasses);

        // Classes still in classEvents are dropped here because processClassEvents already queues
        // them.
        synchronized (classEvents) {
            classes.removeAll(classEvents);
        }

        List<Class<?>> withChangedDependencies = new ArrayList<Class<?>>();
        for (Class<?> beanClass : classes) {
            if (hasDirtyFieldDependencies(beanClass)) {
                withChangedDependencies.add(beanClass);
            }
        }

        return withChangedDependencies;
    }

    /**
     * Returns false at once when no type is dirty, which skips the field inspection for every
     * bean.
     */
    private boolean hasDirtyFieldDependencies(Class<?> beanClass) {
        if (dirtyAutowiredTypes.isEmpty()) {
            return false;
        }

        // lookup if any autowired field has dirty dependency
        Collection<Class<?>> types = ClassInspectionUtil.getAutoWiredFieldTypesIn(beanClass);
        for (Class<?> type : types) {
            if (dirtyAutowiredTypes.contains(type)) {
                log.info(beanClass + " fieldTypes: " + types + " needs autowiring due to field type dependency change: " + type);
                return true;
            }
        }

        return false;
    }

    /**
     * Proxies expose their target through jrGetTargetBean, and other beans go through
     * JrBeanWrapper. If unwrapping yields null, the original object is returned.
     */
    private Object unwrap(Object bean) {
        Object orig = bean;
        if (bean instanceof JrProxyTargetProvider) {
            bean = ((JrProxyTargetProvider) bean).jrGetTargetBean();
        } else {
            bean = JrBeanWrapper.unwrap(bean);
        }
        if (bean == null) {
            bean = orig;
        }
        return bean;
    }

    /**
     * Known controllers are always included. Other beans are checked for the annotation only when
     * they are new since beansBeforeRescan and not abstract. A type lookup failure for such a new
     * bean leaves it out.
     */
    private Map<String, Class<?>> getControllers(Set<String> beansBeforeRescan) {
        if (controllerAnnotation == null) {
            return Collections.emptyMap();
        }

        Map<String, Class<?>> controllers = new HashMap<String, Class<?>>();

        StopWatch sw = log.createStopWatch("JrBeanReloader.getControllers");
        try {
            String[] beanNames = beanFactory.getBeanDefinitionNames();

            for (String beanName : beanNames) {
                if (knownControllers.contains(beanName)) {
                    controllers.put(beanName, beanFactory.getType(beanName));
                } else if (!beansBeforeRescan.contains(beanName)) {
                    BeanDefinition mbd = beanFactory.getMergedBeanDefinition(beanName);
                    if (!mbd.isAbstract()) {
                        // XXX why not setup a weak hash map for caching annotations?!
                        boolean hasAnnotation = (beanFactory.jrFindAnnotationOnBean(beanName, controllerAnnotation) != null);
                        if (hasAnnotation) {
                            try {
                                controllers.put(beanName, beanFactory.getType(beanName));
                            } catch (NoSuchBeanDefinitionException e) {
                                // we cannot get type for this bean
                            }
                        }
                    }
                }
            }
        } finally {
            sw.stop();
        }

        return controllers;
    }

    /**
     * Returns false when Spring has no Environment class. Otherwise it reloads reloadable sources
     * of every Environment bean, then the sources registered directly, and returns true if any
     * reported a change.
     */
    private boolean checkAndReloadPropertySources() {
        try {
            Environment.class.getName();
        } catch (NoClassDefFoundError e) {
            return false;
        }

        boolean reloadedAny = false;

        // Reload the reloadable property sources of all Spring environments
        try {
            Map<String, Environment> envBeans = beanFactory.getBeansOfType(Environment.class, false, false);
            for (Environment env : envBeans.values()) {
                if (env instanceof ConfigurableEnvironment) {
                    MutablePropertySources propertySources = ((ConfigurableEnvironment) env).getPropertySources();
                    for (PropertySource<?> source : propertySources) {
                        if (source instanceof JrReloadablePropertySource) {
                            reloadedAny |= ((JrReloadablePropertySource) source).jrReloadProps();
                        }
                    }
                }
            }
        } catch (BeanNotOfRequiredTypeException typeMismatchException) {
            log.warn("Failed to retrieve beans of type: {} because of: {}", Environment.class.getName(), typeMismatchException.getMessage());
        }


        for (JrReloadablePropertySource l : new ArrayList<JrReloadablePropertySource>(reloadablePropertySources)) {
            reloadedAny |= l.jrReloadProps();
        }
        return reloadedAny;
    }

    @SuppressWarnings("unchecked")
    private void reinjectValueFields(String beanName, Object target) {
        try {
            Value.class.getName();
        } catch (NoClassDefFoundError e) {
            return;
        }

        for (Class<?> klass = target.getClass(); klass != null && !klass.getName().equals(Object.class.getName()); klass = klass.getSuperclass()) {
            Field[] fields = klass.getDeclaredFields();
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    Annotation ann = field.getAnnotation(Value.class);
                    if (ann != null) {
                        DependencyDescriptor descriptor = new DependencyDescriptor(field, true);
                        Object value = beanFactory.resolveDependency(descriptor, beanName, null, beanFactory.getTypeConverter());
                        field.set(target, value);
                    }
                } catch (IllegalAccessException e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * Autowire all beans that are singletons and have bean classes.
     */
    public void autowireAll() {
        // Passes false for clearIfSuccess, so nothing is tracked for removal; failures are only
        // logged.
        List<String> names = Arrays.asList(beanFactory.getSingletonNames());
        processNeedsAutowire(names, false);
    }

    /**
     * Runs autowire of a bean.
     *
     * @param bwd the bean with definition
     * @param dependentName the bean name
     * @return {@code true} if this bean is handled correctly, {@code false} otherwise.
     */
    private boolean processNeedsAutowire(BeanWithDefinition bwd, String dependentName) {
        // Returns false for a definition without a resolved class or a bean that unwraps to null.
        // When constructor reloading is on and Spring's cached constructor takes a dirty parameter
        // type, the bean is destroyed instead of rewired.
        RootBeanDefinition bd = bwd.getBeanDefinition();

        if (bd.hasBeanClass()) {
            Object bean = JrBeanWrapper.unwrap(bwd.getBean());

            if (bean == null) {
                log.trace("Unwrapped bean '{}' is null.", dependentName);
                return false;
            }

            log.echo("Autowiring annotations for bean '" + dependentName + "' [" + bean.getClass().getName() + "]");

            boolean destroyed = false;

            if (SpringPluginConfiguration.RELOAD_CONSTRUCTORS) {
                if (!dirtyAutowiredTypes.isEmpty()) {
                    bwd.getBeanDefinition().getConstructorArgumentValues();

                    // Reads Spring's cached resolved constructor by field name. Only a Constructor
                    // value is checked, so factory-method beans are never destroyed here.
                    Object ob = ReflectionUtil.getFieldValue(bwd.getBeanDefinition(), "resolvedConstructorOrFactoryMethod");
                    if (ob instanceof Constructor) {
                        Class<?>[] params = ((Constructor<?>) ob).getParameterTypes();
                        for (Class<?> param : params) {
                            if (dirtyAutowiredTypes.contains(param)) {
                                ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, dependentName);
                                destroyed = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (!destroyed) {
                try {
                    // Looks up the definition first so that a missing one reaches the
                    // fast-autowire fallback, which uses the definition the bean was created with.
                    beanFactory.getBeanDefinition(dependentName);
                    if (!isReconfigured(beanFactory, bean, dependentName)) {
                        setReconfigured(beanFactory, bean, dependentName);
                        beanFactory.configureBean(bean, dependentName);
                    }
                } catch (NoSuchBeanDefinitionException e) {
                    log.warn("Failed reconfiguring, fast autowire", e);

                    beanFactory.jrAutowire(dependentName, bean, bd);
                } catch (BeanCreationException e) {
                    log.warn("Failed reconfiguring, fast autowire: " + e, e);

                    beanFactory.jrAutowire(dependentName, bean, bd);
                }

                // afterPropertiesSet runs even when configureBean was skipped because the bean was
                // already reconfigured in this pass; its exceptions are logged.
                if (bean instanceof InitializingBean) {
                    try {
                        ((InitializingBean) bean).afterPropertiesSet();
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Mark the bean as reconfigured so that it wouldn't be reconfigured more than once.
     *
     * @param beanFactory the corresponding bean factory
     * @param bean the bean that was reconfigured
     * @param beanName the bean name
     */
    public static void setReconfigured(BeanFactory beanFactory, Object bean, String beanName) {
        // Builds the per-thread maps on first use. Instances are kept in a HashSet, so equals and
        // hashCode of the bean decide what counts as the same instance.
        Map<BeanFactory, Map<String, Set<Object>>> beansByFactory = reconfiguredBeans.get();
        if (beansByFactory == null) {
            beansByFactory = new HashMap<BeanFactory, Map<String,Set<Object>>>();
            reconfiguredBeans.set(beansByFactory);
        }
        Map<String, Set<Object>> beansByName = beansByFactory.get(beanFactory);
        if (beansByName == null) {
            beansByName = new HashMap<String, Set<Object>>();
            beansByFactory.put(beanFactory, beansByName);
        }
        Set<Object> beans = beansByName.get(beanName);
        if (beans == null) {
            beans = new HashSet<Object>();
            beansByName.put(beanName, beans);
        }
        beans.add(bean);
    }

    /**
     * Check whether the bean was already reconfigured during single reloading cycle.
     *
     * @param beanFactory the corresponding bean factory
     * @param bean the bean that was reconfigured
     * @param beanName the bean name
     * @return {@code true} if the bean is reconfigured, {@code false} otherwise
     */
    public static boolean isReconfigured(BeanFactory beanFactory, Object bean, String beanName) {
        // True only when this exact bean, by its equals, was recorded under this factory and name
        // in the current pass.
        Map<BeanFactory, Map<String, Set<Object>>> beansByFactory = reconfiguredBeans.get();
        if (beansByFactory == null || !beansByFactory.containsKey(beanFactory)) {
            return false;
        }
        Map<String, Set<Object>> beansByName = beansByFactory.get(beanFactory);
        if (beansByName == null || !beansByName.containsKey(beanName)) {
            return false;
        }
        return beansByName.get(beanName).contains(bean);
    }

    /**
     * Checks whether there was any bean with specified name that was reconfigured during single reloading cycle.
     *
     * @param beanFactory the corresponding bean factory
     * @param beanName the bean name
     * @return {@code true} if there was any reconfigured bean with specified name, {@code false} otherwise
     */
    private static boolean isAnyReconfigured(BeanFactory beanFactory, String beanName) {
        // True when any instance was recorded under the name. reprocessBean uses it to log
        // "Reconfiguring" only once per name.
        Map<BeanFactory, Map<String, Set<Object>>> beansByFactory = reconfiguredBeans.get();
        if (beansByFactory == null || !beansByFactory.containsKey(beanFactory)) {
            return false;
        }
        Map<String, Set<Object>> beansByName = beansByFactory.get(beanFactory);
        if (beansByName == null || !beansByName.containsKey(beanName)) {
            return false;
        }
        return true;
    }

    private static void clearReconfigured() {
        reconfiguredBeans.set(null);
    }

    /**
     * Skips names with no singleton. With clearIfSuccess, names are reported as removed both after
     * success and after an exception, so a failing bean is not retried from the queue; names that
     * return false stay queued.
     */
    private Set<String> processNeedsAutowire(Collection<String> beanNames, boolean clearIfSuccess) {
        Set<String> removed = new HashSet<String>();
        List<String> beansErrors = new LinkedList<String>();

        for (String dependentName : new ArrayList<String>(beanNames)) {
            BeanWithDefinition bwd = (BeanWithDefinition) beanFactory.jrGetSingletons().get(dependentName);
            if (bwd == null) {
                continue;
            }

            try {
                boolean success = processNeedsAutowire(bwd, dependentName);
                if (success && clearIfSuccess) {
                    removed.add(dependentName);
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    log.warn("Bean '{}' failed to rewire, cause: {} ", dependentName, e.getMessage());
                }

                if (log.isTraceEnabled()) {
                    log.error(e); // the rewiring of bean has failed.
                }

                if (clearIfSuccess) {
                    removed.add(dependentName);
                }

                beansErrors.add(dependentName);
            }
        }

        if (beansErrors.size() > 0) {
            log.warnEcho("Reconfiguration failed for beans: {}", new Object[] { beansErrors });
        }

        return removed;
    }

    /**
     * Removes what was handled from the live per-thread queue, keeping names that were skipped for
     * later.
     */
    public void processNeedsAutowire() {
        Set<String> queue = needsAutowire.get();
        if (queue == null) {
            return;
        }
        log.debug("Queued for repopulation: {}", queue);
        Collection<String> removed = processNeedsAutowire(queue, true);
        queue.removeAll(removed);
    }

    /**
     * Loops until the thread's queue stays empty, because reprocessing can queue more classes.
     * allCheckedClasses stops a class from being processed twice in one call. For example, A
     * queues B and B queues A: A and B run once each and the loop ends.
     */
    public void processQueue(JrBeanClassFilter filter) {
        Set<Class<?>> processLater = new LinkedHashSet<Class<?>>();
        Set<Class<?>> allCheckedClasses = new LinkedHashSet<Class<?>>();

        boolean processedAnyBeans = false;
        try {
            while (true) {
                Set<Class<?>> queue = swapQueue();
                if (queue.isEmpty()) {
                    break;
                }

                queue.removeAll(allCheckedClasses);
                allCheckedClasses.addAll(queue);

                for (Class<?> klass : queue) {
                    processedAnyBeans |= processBeanClass(klass, processLater, filter);
                }
            }
        } finally {
            // Classes the filter deferred go back into the thread queue. An empty queue is reset
            // to null, which restores the nothing-queued state.
            Set<Class<?>> queue = changedClasses.get();
            if (queue != null) {
                queue.addAll(processLater);

                if (queue.isEmpty()) {
                    changedClasses.set(null);
                }
            }
        }

        // Listeners are told only when at least one class was reprocessed or matched a
        // factory-bean product, and they get every class checked with no bean names.
        if (processedAnyBeans) {
            try {
                beansMayHaveChanged(allCheckedClasses, Collections.<String> emptySet());
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    /**
     * Leaves a fresh empty set in place, so classes queued during processing are collected
     * separately for the next loop round.
     */
    private Set<Class<?>> swapQueue() {
        Set<Class<?>> queue = changedClasses.get();
        if (queue == null) {
            return Collections.emptySet();
        } else {
            changedClasses.set(new LinkedHashSet<Class<?>>());
            return queue;
        }
    }

    /**
     * Returns true when beans of the class were reprocessed, or when the class is produced by a
     * factory bean. Factory-bean classes return false after their products are destroyed, and
     * deferred classes return false after being added to processLater.
     */
    private boolean processBeanClass(Class<?> klass, Set<Class<?>> processLater, JrBeanClassFilter filter) {
        Map<String, BeanWithDefinition> singletonsForClass = unwrapSingletons(klass);

        boolean hasNonSingletons = nonSingletonBeans.hasBean(klass);

        // notify the configuration reloader about the changed singletons
        ConfigurationReloaderHolder.getInstance().beansChanged(beanFactory, singletonsForClass.keySet());

        if (FactoryBean.class.isAssignableFrom(klass)) {
            if (SpringPluginConfiguration.RELOAD_FACTORYBEANS) {
                // Remove all beans that are generated by this factory bean
                for (String name : singletonsForClass.keySet()) {
                    ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, name);
                }
            }
            return false;
        }

        // Singletons destroyed for a changed constructor or changed post processors are dropped
        // from the map, because they will be created again rather than reconfigured.
        if (SpringPluginConfiguration.RELOAD_CONSTRUCTORS) {
            Set<String> destroyed = destroyBeansWithChangedConstructor(singletonsForClass);
            singletonsForClass.keySet().removeAll(destroyed);
        }

        if (!singletonsForClass.isEmpty()) {
            Set<String> destroyed = destroyBeansWithChangedPostProcessors(singletonsForClass);
            singletonsForClass.keySet().removeAll(destroyed);
        }

        if (!singletonsForClass.isEmpty() || hasNonSingletons || isController(klass)) {
            if (filter != null && !filter.filter(klass)) {
                processLater.add(klass);
                return false;
            }
        } else {
            /*
             * This could be a FactoryBean created class and since the classes are not linked to bean definition via
             * lifecycle, we need to make this sort of comparison to make sure that we don't miss a case where we
             * need to reprocess the bean
             */
            return isProducedFromFactoryBean(klass);
        }

        // Property configurers are counted as processed but never reconfigured in place.
        if (!PropertyResourceConfigurer.class.isAssignableFrom(klass)) {
            reprocess(filter, singletonsForClass, klass);
        }

        return true;
    }

    /**
     * Scans a copy of the singletons and matches when some factory bean reports an object type
     * that is the class or a subtype of it.
     */
    private boolean isProducedFromFactoryBean(Class<?> klass) {
        for (BeanWithDefinition bwd : new ArrayList<BeanWithDefinition>(beanFactory.jrGetSingletons().values())) {
            Object bean = bwd.getBean();
            if (bean instanceof FactoryBean) {
                Class<?> type = ((FactoryBean<?>) bean).getObjectType();
                if (type != null && klass.isAssignableFrom(type)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares the registered definition, the oldDef here, with the definition the singleton was
     * created with; a missing registered definition keeps the singleton.
     */
    private Set<String> destroyBeansWithChangedConstructor(Map<String, BeanWithDefinition> singletonsForClass) {
        Set<String> destroyed = new HashSet<String>();
        for (Map.Entry<String, BeanWithDefinition> entry : singletonsForClass.entrySet()) {
            String beanName = entry.getKey();
            BeanWithDefinition bwd = entry.getValue();

            BeanDefinition oldDef = (BeanDefinition) beanFactory.jrGetBeanDefinitionMap().get(beanName);
            if (oldDef == null) {
                log.info("Not removing singleton as old bean definition was not found : " + beanName);
                // let old bean definition stay for singleton
                continue;
            }

            if (!BeanConstructorCompareUtil.hasConstructorSignatureChanged(beanName, bwd.getBeanDefinition(), oldDef, beanFactory)) {
                log.info("Not removing singleton with constructor arguments as they have not changed: " + beanName);
                // let old bean definition stay for singleton
                continue;
            }

            log.info("Removing singleton due to constructor arguments change: " + beanName);
            ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, beanName);
            destroyed.add(beanName);
        }
        return destroyed;
    }

    private Set<String> destroyBeansWithChangedPostProcessors(Map<String, BeanWithDefinition> singletonsForClass) {
        Set<String> destroyed = new HashSet<String>();
        for (Map.Entry<String, BeanWithDefinition> entry : singletonsForClass.entrySet()) {
            String beanName = entry.getKey();
            BeanWithDefinition bwd = entry.getValue();
            if (!BeanPostProcessorUtil.postProcessorsChanged(beanFactory, beanName, bwd.getBean())) {
                continue;
            }

            log.info("Removing singleton with changed post processors: " + beanName);
            ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, beanName);
            destroyed.add(beanName);
        }

        return destroyed;
    }

    /**
     * Matches the annotation on the class itself or on one of its annotations, one level deep, so
     * a stereotype annotated with it counts; deeper nesting does not.
     */
    private boolean isController(Class<?> klass) {
        if (controllerAnnotation == null) {
            return false;
        }

        if (klass.isAnnotationPresent(controllerAnnotation)) {
            return true;
        }

        Annotation[] annotations = klass.getDeclaredAnnotations();
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().isAnnotationPresent(controllerAnnotation)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects unwrapped singletons whose class is the changed class or a subclass of it.
     * Factory-bean definitions and beans that unwrap to null are skipped.
     */
    private Map<String, BeanWithDefinition> unwrapSingletons(Class<?> klass) {
        StopWatch sw = log.createStopWatch("Spring.unwrapSingletons");
        try {
            Map<String, BeanWithDefinition> singletons = new HashMap<String, BeanWithDefinition>();

            for (Map.Entry<String, BeanWithDefinition> beanEntry : new LinkedHashMap<String, BeanWithDefinition>(beanFactory.jrGetSingletons()).entrySet()) {
                String beanName = beanEntry.getKey();
                BeanWithDefinition bwd = beanEntry.getValue();
                RootBeanDefinition bd = bwd.getBeanDefinition();

                if (isFactoryBeanDefinition(bd)) {
                    if (log.isTraceEnabled()) {
                        log.trace("Skip unwrapping factory bean '" + beanName + "'.");
                    }
                    continue;
                }

                Object bean = JrBeanWrapper.unwrap(bwd.getBean());

                if (bean == null) {
                    log.trace("Unwrapped bean '{}' is null.", beanName);
                    continue;
                }

                Class<?> beanClass = bean.getClass();
                String beanClassName = beanClass.getName();

                if (!klass.isAssignableFrom(beanClass)) {
                    continue;
                }

                log.debug("Unwrapped bean '{}' to class '{}'.", beanName, beanClassName);

                singletons.put(beanName, new BeanWithDefinition(bd, bean));
            }
            return singletons;
        } finally {
            sw.stop();
        }
    }

    /**
     * Singleton and non-singleton reprocessing are wrapped separately, so a failure in one is
     * logged and the other still runs.
     */
    private void reprocess(JrBeanClassFilter filter, Map<String, BeanWithDefinition> singletons, Class<?> klass) {
        try {
            doReprocessSingletons(filter, singletons);
        } catch (Exception e) {
            log.error(e);
        }

        try {
            nonSingletonBeans.reprocessBeans(filter, klass);
        } catch (Exception e) {
            log.error(e);
        }

    }

    private void doReprocessSingletons(JrBeanClassFilter filter, Map<String, BeanWithDefinition> singletons) {
        for (Map.Entry<String, BeanWithDefinition> beanEntry : singletons.entrySet()) {
            String beanName = beanEntry.getKey();
            BeanWithDefinition bwd = beanEntry.getValue();

            if (filter != null) {
                filter.beforeBeanReprocessed(beanName);
            }

            reprocessBean(bwd, beanName);
        }
    }

    /**
     * A factory-bean definition is refused. A missing definition is not an error: it switches to
     * autowiring with the definition the bean was created with.
     */
    void reprocessBean(BeanWithDefinition bwd, String beanName) {
        boolean hasValidDefinition = true;
        try {
            BeanDefinition bd = beanFactory.getBeanDefinition(beanName);
            if (isFactoryBeanDefinition(bd)) {
                log.error("Bean '{}' is a factory bean.", beanName);
                return;
            }
        } catch (NoSuchBeanDefinitionException e) {
            hasValidDefinition = false;
            log.trace("Bean '{}' does not have a valid definition.", beanName);
        }

        reprocessBean(beanName, bwd, hasValidDefinition);
    }

    /**
     * Configures each bean at most once per pass through the reconfigured record. Classes that
     * JrBeanTypeFilter rejects are skipped, and any failure is logged instead of ending the pass.
     */
    private void reprocessBean(String beanName, BeanWithDefinition bwd, boolean hasValidDefinition) {
        StopWatch sw = log.createStopWatch("JrBeanReloader.reprocessBean");
        try {
            Object bean = bwd.getBean();
            try {
                if (bean instanceof FactoryBean) {
                    log.error("Bean '{}' is a factory bean.", beanName);
                    return;
                }

                if (!hasValidDefinition) {
                    if (AUTOWIRE_BEAN_ENABLED) {
                        log.echo("Autowiring annotations for bean of type [" + bean.getClass().getName() + "]");
                        // no valid bean definition, so autowire the bean with the definition it was created with
                        beanFactory.jrAutowire(beanName, bean, bwd.getBeanDefinition());
                    }
                    return;
                }

                String beanClassName = bean.getClass().getName();
                if (JrBeanTypeFilter.isReloadable(beanClassName)) {
                    if (!isReconfigured(beanFactory, bean, beanName)) {
                        if (!isAnyReconfigured(beanFactory, beanName)) {
                            log.echo("Reconfiguring bean '" + beanName + "' [" + bean.getClass().getName() + "]");
                        }

                        setReconfigured(beanFactory, bean, beanName);
                        beanFactory.configureBean(bean, beanName);
                    }
                } else {
                    log.info("Skipping reconfiguring bean '{}' [{}]", beanName, beanClassName);
                }
            } catch (Exception e) {
                log.echo("Failed to reconfigure bean '" + beanName + "' [" + bean.getClass().getName() + "]");
                log.error(e);
            }
        } finally {
            sw.stop();
        }
    }

    public static void scheduleAnnotatedBeansForReload(JrDefaultListableBeanFactory beanFactory) {
        if (!ANNOTATED_BEANS_ENABLED) {
            return;
        }

        JrBeanReloader reloader = beanFactory.getReloader();
        if (reloader != null) {
            reloader.scheduleAnnotatedBeansForReload();
        }
    }

    /**
     * Queues the class of every live singleton defined by a Component or Configuration annotation,
     * except property configurers, and requests configuration post-processing.
     */
    private void scheduleAnnotatedBeansForReload() {
        Map<String, BeanDefinition> beanDefinitions = beanFactory.jrGetBeanDefinitionMap();

        for (Map.Entry<String, BeanDefinition> entry : beanDefinitions.entrySet()) {
            String beanName = entry.getKey();
            BeanDefinition beanDef = entry.getValue();

            if (beanDef instanceof AnnotatedBeanDefinition) {
                AnnotationMetadata metadata = ((AnnotatedBeanDefinition) beanDef).getMetadata();
                if (metadata.hasAnnotation("org.springframework.stereotype.Component")
                        || metadata.hasAnnotation("org.springframework.context.annotation.Configuration")) {
                    Object bean = beanFactory.getSingleton(beanName);
                    if (bean != null) {
                        if (bean instanceof PropertyResourceConfigurer) {
                            log.info("Annotated bean of type {} will not be scheduled for reload", PropertyResourceConfigurer.class.getName());
                            continue;
                        }

                        if (log.isTraceEnabled()) {
                            log.trace("Scheduling annotated bean '{}' for reload: {}", beanName, bean.getClass().getName());
                        }
                        needsConfigurationPostProcessing = true;
                        queueClassChanged(bean.getClass());
                    }
                }
            }
        }
    }

    /**
     * Tries to resolve an unresolved class first, ignoring load failures. If no class is
     * available, it falls back to a name ending in "FactoryBean"; for example, "x.MyFactoryBean"
     * counts as a factory bean.
     */
    private boolean isFactoryBeanDefinition(BeanDefinition bdf) {
        if (bdf instanceof AbstractBeanDefinition) {
            AbstractBeanDefinition abdf = (AbstractBeanDefinition) bdf;
            try {
                if (!abdf.hasBeanClass()) {
                    // we don't want to throw exception when bean class can not
                    // be resolved, so we first try to get actual bean class
                    abdf.resolveBeanClass(beanFactory.getBeanClassLoader());
                }
                if (abdf.hasBeanClass()) {
                    return FactoryBean.class.isAssignableFrom(abdf.getBeanClass());
                }
            } catch (ClassNotFoundException e) {
                // cannot load class - ignore
            } catch (IllegalStateException e) {
                // cannot load class - ignore
            }
        }
        return bdf.getBeanClassName() != null && bdf.getBeanClassName().endsWith("FactoryBean");
    }

    /**
     * Passing false enables reloading for this factory.
     */
    public void setSpringInitializing(boolean springInitializing) {
        this.springInitializing = springInitializing;
        log.info(springInitializing ? "Spring is initializing, reloading is blocked for {}"
                : "Spring initialization finished, enable reloading for {}", id);
    }

    /**
     * Only while definitions are being compared, strips the text from the last '#': "myBean#1"
     * becomes "myBean" and "a#b#2" becomes "a#b". At any other time the name is returned
     * unchanged.
     */
    public static String processBeanName(String beanName) {
        if (!isComparingBeanDefinitions()) {
            return beanName;
        }
        int i = beanName.lastIndexOf('#');
        if (i != -1) {
            return beanName.substring(0, i);
        }
        return beanName;
    }

    public void addBeanCreationListener(JrBeanCreationListener processor) {
        beanCreationListeners.addListener(processor);
    }

    /**
     * Creation events are queued only during a reload, and releaseEvents hands them out at the end
     * of the pass. Every creation is registered with the non-singleton support.
     */
    public void onBeanCreation(Object bean, String name, RootBeanDefinition bdf) {
        if (isReloadingBeanDefinitions()) {
            log.trace("Re-created bean {} with class {}", name, bean.getClass());
            JrBeanCreationEvent event = new JrBeanCreationEvent(bean, name, bdf, this);
            beanCreationListeners.queueEvent(event);
        }
        nonSingletonBeans.registerBean(bean, name, bdf);
    }

    public String getId() {
        return id;
    }

    public ExpressionDependencyRegistry getExpressionDependencyRegistry() {
        return expressionDependencyRegistry;
    }

    private void registerController(String beanName) {
        log.info("Controller '{}' registered.", beanName);
        knownControllers.add(beanName);
    }

    public static void registerController(Object beanFactory, String beanName) {
        if (beanFactory instanceof JrDefaultListableBeanFactory) {
            JrBeanReloader reloader = ((JrDefaultListableBeanFactory) beanFactory).getReloader();
            if (reloader != null) {
                reloader.registerController(beanName);
            }
        }
    }

    /**
     * Collects the unwrapped class of each current singleton that the reloader reports as
     * reloadable; the list may hold a class more than once.
     */
    public List<Class<?>> getReloadableSingletonClasses() {
        String[] names = beanFactory.getSingletonNames();
        List<Class<?>> list = new ArrayList<Class<?>>();
        for (String name : names) {
            Object bean = beanFactory.getSingleton(name);
            if (bean != null) {
                bean = unwrap(bean);
                Class<?> klass = bean.getClass();
                if (ReloaderFactory.getInstance().isReloadableClass(klass)) {
                    list.add(klass);
                }
            }
        }

        return list;
    }

    public boolean isInitialized() {
        return !springInitializing;
    }

    public JrBeanFactoryPostProcessorRegistry getPostProcessorRegistry() {
        return postProcessorRegistry;
    }

    /**
     * Registrars offered while a reload is running are ignored, so rerunning one cannot register
     * it again.
     */
    public static void registerBeanDefinitionRegistrar(BeanFactory beanFactory, RerunnableImportBeanDefinitionRegistrar registrar) {
        if (isReloadingBeanDefinitions()) {
            return;
        }

        if (beanFactory instanceof JrDefaultListableBeanFactory) {
            JrBeanReloader reloader = ((JrDefaultListableBeanFactory) beanFactory).getReloader();
            if (reloader != null) {
                reloader.bdRegistrars.add(registrar);
            }
        }
    }

    public void registerPropertyResourceConfigurer(PropertyResourceConfigurer prc) {
        propertyResourceConfigurers.add(prc);
    }

    public Collection<PropertyResourceConfigurer> getPropertyResourceConfigurers() {
        synchronized (propertyResourceConfigurers) {
            return new ArrayList<PropertyResourceConfigurer>(propertyResourceConfigurers);
        }
    }

    /**
     * Returns null when the annotation class cannot be loaded, which turns off all controller
     * handling.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Annotation> loadControllerAnnotation() {
        try {
            return (Class<? extends Annotation>) JrBeanReloader.class.getClassLoader().loadClass("org.springframework.stereotype.Controller").asSubclass(Annotation.class);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Requires both the AnnotatedBeanDefinition class and a Java 5 runtime; any failure means
     * false. The result is logged once.
     */
    private static boolean isAnnotatedBeansEnabled() {
        boolean result;
        try {
            JrBeanReloader.class.getClassLoader().loadClass("org.springframework.beans.factory.annotation.AnnotatedBeanDefinition");
            result = EnvironmentUtil.hasJava5();
        } catch (Throwable t) {
            result = false;
        }
        log.info("AnnotatedBeanDefinition enabled: " + result);
        return result;
    }

    private static boolean isAutowireBeanEnabled() {
        boolean result;
        try {
            AutowireCapableBeanFactory.class.getDeclaredMethod("autowireBean", Object.class);
            result = true;
        } catch (Throwable t) {
            result = false;
        }
        log.info("AutowireCapableBeanFactory.autowireBean() found: " + result);
        return result;
    }

    /**
     * Depends on ANNOTATED_BEANS_ENABLED, which its static field has already set by the time this
     * runs.
     */
    private static boolean isJavaconfigEnabled() {
        boolean result = false;
        if (ANNOTATED_BEANS_ENABLED) {
            try {
                AutowireCapableBeanFactory.class.getClassLoader().loadClass("org.springframework.context.annotation.Configuration");
                result = true;
            } catch (Throwable e) {
            }
        }

        log.info("org.springframework.context.annotation.Configuration found: " + result);
        return result;
    }

    /**
     * Removes all post processors registered for the bean.
     *
     * @param beanName name of the bean
     */
    public void clearPostProcessors(String beanName) {
        beanPostProcessors.remove(beanName);
    }

    /**
     * Register a post processor that is applied to a bean.
     *
     * @param beanName of the bean that the post processor should be applied to
     * @param beanProcessor post processor that is applied
     */
    public void registerPostProcessor(String beanName, JrBeanPostProcessor beanProcessor) {
        // Locks the map so that two threads cannot each create a set for the same bean name.
        synchronized (beanPostProcessors) {
            Set<JrBeanPostProcessor> processors = beanPostProcessors.get(beanName);
            if (processors == null) {
                processors = WeakUtil.createWeakIdentityHashSet();
                beanPostProcessors.put(beanName, processors);
            }
            processors.add(beanProcessor);
        }
    }

    /**
     * Returns a copy, or an empty set for an unknown name, so callers can iterate without holding
     * the lock.
     */
    public Set<JrBeanPostProcessor> getPostProcessors(String beanName) {
        synchronized (beanPostProcessors) {
            Set<JrBeanPostProcessor> processors = beanPostProcessors.get(beanName);
            return processors == null ? Collections.<JrBeanPostProcessor> emptySet() : new HashSet<JrBeanPostProcessor>(processors);
        }
    }

    public JrBeanDisposer getBeanDisposer() {
        return beanDisposer;
    }

}
