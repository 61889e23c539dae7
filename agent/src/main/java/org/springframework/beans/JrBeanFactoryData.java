/*
 * Per-bean-factory state used while reloading: monitored XML and property resources, component
 * scanners, config-bean factory and dependency maps, known reloadable classes, and a stack of XML
 * resources being parsed. Most collections are synchronized wrappers returned directly, so every
 * caller shares and mutates the same instances and must lock a collection while iterating it.
 * pushResource and popResource are called in pairs, and bean definitions removed while parsing are
 * recorded against the resource on top of the stack. getReuseBeanName keeps the first generated
 * name per class, so later scans of that class get the same name.
 */
package org.springframework.beans;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.spring.beans.InnerBeanTracker;
import org.zeroturnaround.javarebel.integration.spring.beans.ScannedClassManager;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionResource;
import org.zeroturnaround.javarebel.integration.support.AtomicBoolean;

/**
 * Data that's interesting to track for single bean factory.
 */
public class JrBeanFactoryData {
    /** Generated bean names which are not tracked */
    private final Set<String> generatedNamesNoTrack = Collections.synchronizedSet( new HashSet<String>() );

    /** Component scanners registered to this specific bean factory, scanners with the same spec count as 1 */
    private final Map<Object, JrComponentScanner> componentScanners = Collections
            .synchronizedMap( new HashMap<Object, JrComponentScanner>() );

    /**
     * getScanInProgress hands out this one shared flag object rather than its current value.
     */
    private final AtomicBoolean scanInProgress = new AtomicBoolean( false );

    /** These xmls must be monitored trough for changes */
    private final List< XmlBeanDefinitionResource > monitoredXmls = Collections
            .synchronizedList( new ArrayList< XmlBeanDefinitionResource >() );

    /** Resources selected to scan for property placeholders */
    private final Map< String, MonitoredResource > monitoredPropertyResources = Collections
            .synchronizedMap( new HashMap< String, MonitoredResource >() );

    /** Monitored locations per PropertiesFactoryBean name */
    private final Map< String, Map< String, MonitoredResource >> propertiesFactoryBeanInfo = Collections
            .synchronizedMap( new HashMap< String, Map< String, MonitoredResource >>() );

    /**
     * Also supplies the file monitor returned by getScannedFilesMonitor.
     */
    private final ScannedClassManager scannedClassManager = new ScannedClassManager();

    /** Xml files being parsed */
    private final LinkedList< ResourceContext > resourceContextStack = new LinkedList< ResourceContext >();

    /** Monitored class files per package */
    private final Map< String, Map< File, MonitoredResource > > packagesToMonitoredClassesMap = Collections
            .synchronizedMap( new HashMap< String, Map< File, MonitoredResource >>() );

    /** When monitoredXmls was last checked */
    private volatile long lastXmlCheck = System.currentTimeMillis();

    /** Tracks factory -> bean mapping */
    private final Map< String, Set< String >> configBeanFactories = Collections
            .synchronizedMap( new HashMap< String, Set< String >>() );

    /** Tracks reversed factory -> bean mapping */
    private final Map< String, String > configBeanToFactory = Collections
            .synchronizedMap( new HashMap< String, String >() );

    /** Tracks dependent beans */
    private final Map< String, Set< String >> configBeanDependencies = Collections
            .synchronizedMap( new HashMap< String, Set< String >>() );

    /** Reloadable classes registered for this factory */
    private final Set<Class<?>> knownClasses = Collections.synchronizedSet( new HashSet< Class<?> >() );

    /** Already processed configuration classes */
    private final Map<String, Boolean> processedConfigurationClasses = Collections
            .synchronizedMap( new HashMap< String, Boolean >() );

    /**
     * Maps a bean class name to the first bean name generated for it; a plain map guarded by
     * synchronizing on itself in getReuseBeanName.
     */
    private final Map<String, String> scannedBeanNames = new HashMap< String, String >();

    /**
     * Unlike most fields this map is a plain HashMap returned as-is by getInnerBeanHolders, so
     * callers coordinate any concurrent access themselves.
     */
    private final Map<String, InnerBeanTracker.BeanHolder> innerBeanHolders = new HashMap< String, InnerBeanTracker.BeanHolder >();

    /** Bean name of the config bean currently being processed */
    private String currentConfigBean;

    /**
     * Free-form per-factory values set through setData and read through getData; a missing key
     * yields null.
     */
    private final Map<String, Object> data = Collections.synchronizedMap( new HashMap<String, Object>() );

    public boolean isUntrackedGeneratedBeanName( String generatedName ) {
        return generatedNamesNoTrack.contains( generatedName );
    }

    public void addUntrackedGeneratedBeanName( String generatedName ) {
        generatedNamesNoTrack.add( generatedName );
    }

    public AtomicBoolean getScanInProgress() {
        return scanInProgress;
    }

    public List< XmlBeanDefinitionResource > getMonitoredXmls() {
        return monitoredXmls;
    }

    public Map< String, MonitoredResource > getMonitoredPropertyResources() {
        return monitoredPropertyResources;
    }

    /**
     * Replaces any earlier entry for the same bean name; the given map is stored as passed, not
     * copied.
     */
    public void addPropertiesFactoryBeanInfo( String beanName, Map< String, MonitoredResource > monitoredResources ) {
        propertiesFactoryBeanInfo.put( beanName, monitoredResources );
    }

    public Map< String, Map< String, MonitoredResource >> getPropertiesFactoryBeanInfo() {
        return propertiesFactoryBeanInfo;
    }

    public long getLastXmlCheck() {
        return lastXmlCheck;
    }

    public void setLastXmlCheck( long aLastXmlCheck ) {
        lastXmlCheck = aLastXmlCheck;
    }

    /**
     * Scanners are keyed by getSpec(), so a later scanner with an equal spec is ignored and the
     * first one stays registered.
     */
    public void addComponentScanner( JrComponentScanner scanner ) {
        Object spec = scanner.getSpec();
        if (!componentScanners.containsKey(spec)) {
            componentScanners.put(spec, scanner);
        }
    }

    /**
     * Returns a live view backed by the scanner map, not a copy.
     */
    public Collection getComponentScanners() {
        return componentScanners.values();
    }

    public ScannedClassManager getScannedClassManager() {
        return scannedClassManager;
    }

    public FileMonitorAdapter getScannedFilesMonitor() {
        return scannedClassManager.getScannedFilesMonitor();
    }

    /**
     * New resources go to the head of the list, which makes the head the current resource.
     */
    public void pushResource( XmlBeanDefinitionResource resource ) {
        synchronized ( resourceContextStack ) {
            resourceContextStack.addFirst( new ResourceContext( resource ) );
        }
    }

    /**
     * On an empty stack the exception is caught, logged at info level and null returned, so an
     * unbalanced pop does not throw.
     */
    public XmlBeanDefinitionResource popResource() {
        synchronized ( resourceContextStack ) {
            try {
                return resourceContextStack.removeFirst().resource;
            } catch ( NoSuchElementException e ) {
                LoggerFactory.getLogger( "Spring" ).info( "Empty stack, pop failed" );
                return null;
            }
        }
    }

    public XmlBeanDefinitionResource getCurrentResource() {
        ResourceContext rc = getCurrentResourceContext();
        if ( rc != null ) {
            return rc.resource;
        }
        return null;
    }

    /**
     * Lists resources from newest to oldest, e.g. pushing a then b gives "b, a"; a context whose
     * resource is null prints as null, and an empty stack gives an empty string.
     */
    public String getResourceContextFootprint() {
        StringBuffer strb = new StringBuffer();
        synchronized ( resourceContextStack ) {
            for ( Iterator i = resourceContextStack.iterator(); i.hasNext(); ) {
                ResourceContext resource = ( ResourceContext ) i.next();
                if ( resource != null ) {
                    if ( resource.resource != null ) {
                        strb.append( resource.resource.toString() );
                    } else {
                        strb.append( "null" );
                    }
                    strb.append( ", " );
                }
            }
        }
        // Removes the trailing ", " left after the last entry, e.g. "b, a, " becomes "b, a".
        if ( strb.length() > 2 ) {
            strb.delete( strb.length() - 2, strb.length() );
        }
        return strb.toString();
    }

    /**
     * Returns the head of the stack, skipping null entries, or null when the stack is empty; every
     * current-resource lookup goes through here.
     */
    private ResourceContext getCurrentResourceContext() {
        synchronized ( resourceContextStack ) {
            for ( Iterator i = resourceContextStack.iterator(); i.hasNext(); ) {
                ResourceContext resource = ( ResourceContext ) i.next();
                if ( resource != null ) {
                    return resource;
                }
            }
            return null;
        }
    }

    /**
     * With an empty stack the record is dropped; otherwise it belongs to the top resource and is
     * discarded when that resource is popped.
     */
    public void recordRemovedBeanDefinition( String beanName, BeanDefinition def ) {
        ResourceContext rc = getCurrentResourceContext();
        if ( rc != null ) {
            rc.removedBeanDefinitions.put( beanName, def );
        }
    }

    /**
     * Looks only at the top resource's records, so a definition removed while an outer resource
     * was current is not found while an inner one is on top.
     */
    public BeanDefinition getRemovedBeanDefinition( String beanName ) {
        ResourceContext rc = getCurrentResourceContext();
        if ( rc != null ) {
            return rc.removedBeanDefinitions.get( beanName );
        }
        return null;
    }

    /**
     * Pairs a resource with the bean definitions removed while it was the current one.
     */
    private static class ResourceContext {
        final XmlBeanDefinitionResource resource;
        final Map<String, BeanDefinition> removedBeanDefinitions = new HashMap<String, BeanDefinition>();

        ResourceContext( XmlBeanDefinitionResource resource ) {
            this.resource = resource;
        }
    }

    public Map< String, Set< String >> getConfigBeanFactories() {
        return configBeanFactories;
    }

    public Map< String, String > getConfigBeanToFactory() {
        return configBeanToFactory;
    }

    public Map< String, Set< String >> getConfigBeanDependencies() {
        return configBeanDependencies;
    }

    public String getCurrentConfigBean() {
        return currentConfigBean;
    }

    /**
     * Returns the previous value so the caller can restore it after a nested config bean, e.g.
     * setting "b" while "a" is current returns "a".
     */
    public String setCurrentConfigBean( String currentConfigBean ) {
        String parentConfigBean = this.currentConfigBean;
        this.currentConfigBean = currentConfigBean;
        return parentConfigBean;
    }

    public Map< String, Map< File, MonitoredResource > > getPackagesToMonitoredClassesMap() {
        return packagesToMonitoredClassesMap;
    }

    public void setData( String key, Object value ) {
        data.put( key, value );
    }

    public Object getData( String key ) {
        return data.get( key );
    }

    /**
     * Ignores null and classes the reloader does not report as reloadable, so the known-class set
     * only ever holds reloadable classes.
     */
    public void registeClass( Class<?> klass ) {
        if ( klass != null && ReloaderFactory.getInstance().isReloadableClass( klass ) ) {
            knownClasses.add( klass );
        }
    }

    /**
     * Returns the synchronized set itself; callers iterating it must synchronize on it.
     */
    public Set<Class<?>> getKnownClasses() {
        return knownClasses;
    }

    public Map<String, Boolean> getProcessedConfigurationClasses() {
        return processedConfigurationClasses;
    }

    public Map<String, InnerBeanTracker.BeanHolder> getInnerBeanHolders() {
        return innerBeanHolders;
    }

    /**
     * The first call for a class stores and returns the given name, and later calls return the
     * stored name and ignore theirs: ("x.Foo", "foo#0") returns foo#0, then ("x.Foo", "foo#1")
     * also returns foo#0. Lookup and store share one lock, so two threads cannot store different
     * names for one class.
     */
    public String getReuseBeanName(String beanClass, String generatedName) {
        synchronized (scannedBeanNames) {
            String oldName = scannedBeanNames.get(beanClass);
            if (oldName != null) {
                LoggerFactory.getLogger("Spring").info("reusing bean name: {} -> {}", beanClass, oldName);
                return oldName;
            }

            scannedBeanNames.put(beanClass, generatedName);
            return generatedName;
        }
    }
}
