/*
 * Keeps one endpoint class per endpoint id when several classes claim the same id.
 * provideChangedClasses records recently changed classes and lifts their ban. The filter methods
 * then prefer a recently changed class, put the losing classes in the forbidden set, and empty the
 * changed set. Both sets persist across calls on one instance, and the public methods synchronize
 * on it.
 */
package org.springframework.boot;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.springframework.boot.actuate.endpoint.Endpoint;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class MvcEndpointUtil {
    private static final Logger log = LoggerFactory.getLogger("Spring-Boot-Actuator");
    /**
     * Classes reported as changed since the last filter run.
     */
    private Set<Class<?>> latelyChanged = new HashSet();
    /**
     * Classes that lost an id conflict; they stay excluded until reported as changed again.
     */
    private Set<Class<?>> forbidden = new HashSet();

    /**
     * Removes endpoints in place. Example: [A "health", B "health"] with B recently changed: A is
     * kept at first, then banned when B is seen, so a second pass removes it.
     */
    public synchronized void filterCollection(Collection<Endpoint<?>> collection) {
        Iterator it = collection.iterator();
        Map localMap = new HashMap();

        boolean recursive = false;
        while (it.hasNext()) {
            Endpoint endpoint = (Endpoint) it.next();
            if (this.forbidden.contains(((Object) endpoint).getClass())) {
                it.remove();
            } else {
                // Holds the first class seen for each id, which later endpoints with the same id
                // are compared against.
                Class oldClass = (Class) localMap.get(endpoint.getId());
                if (oldClass != null) {
                    if (!oldClass.equals(((Object) endpoint).getClass())) {
                        // If neither class was recently changed, both endpoints stay.
                        if (this.latelyChanged.contains(((Object) endpoint).getClass())) {
                            this.forbidden.add(oldClass);
                            // The iterator has already passed the old endpoint, so only a further
                            // pass can remove it.
                            recursive = true;
                        } else if (this.latelyChanged.contains(oldClass)) {
                            it.remove();
                            this.forbidden.add(((Object) endpoint).getClass());
                        }
                    }
                } else localMap.put(endpoint.getId(), ((Object) endpoint).getClass());
            }
        }
        // Cleared before recursing, so the second pass only drops forbidden classes and cannot set
        // recursive again.
        this.latelyChanged.clear();
        if (recursive) {
            filterCollection(collection);
        }
    }

    /**
     * Keeps beans whose class survives conflict resolution. When two beans share a class, the
     * later id overwrites the earlier in the map. The result is a new HashSet, so order is not
     * kept.
     */
    public synchronized Collection<JrEndPointBean> filterEndpoints(Collection<JrEndPointBean> endPointBeans) {
        Map canonicalEndPoints = new HashMap();
        for (JrEndPointBean endPointBean : endPointBeans) {
            canonicalEndPoints.put(endPointBean.jrGetClass(), endPointBean.jrGetId());
        }
        Map<Class<?>, String> filteredCanonicalEndPoints = filterCanonicalEndpoints(canonicalEndPoints);
        Set<JrEndPointBean> filteredEndpoints = new HashSet();
        for (JrEndPointBean endPointBean : endPointBeans) {
            if (filteredCanonicalEndPoints.containsKey(endPointBean.jrGetClass())) {
                filteredEndpoints.add(endPointBean);
            }
        }
        return filteredEndpoints;
    }

    public synchronized Map<Class<?>, JrDiscoveredEndpoint> filterEndpoints(Map<Class<?>, JrDiscoveredEndpoint> endpoints) {
        Map canonicalEndPoints = new HashMap();
        for (Map.Entry<Class<?>, JrDiscoveredEndpoint> entry : endpoints.entrySet()) {
            canonicalEndPoints.put((Class) entry.getKey(), ((JrDiscoveredEndpoint) entry.getValue()).jrGetInfo().getId());
        }

        // Mutates and returns the caller's own map.
        endpoints.keySet().retainAll(filterCanonicalEndpoints(canonicalEndPoints).keySet());

        return endpoints;
    }

    /**
     * Groups classes by id. For each id with several classes, it keeps resolveConflict's pick,
     * then bans the other classes and removes them from the given map.
     */
    private Map<Class<?>, String> filterCanonicalEndpoints(Map<Class<?>, String> endpoints) {
        Map<String, Set<Class<?>>> idToClasses = new HashMap();
        for (Map.Entry<Class<?>, String> entry : endpoints.entrySet()) {
            String id = (String) entry.getValue();
            if (!idToClasses.containsKey(id)) {
                idToClasses.put(id, new HashSet());
            }
            ((Set) idToClasses.get(id)).add((Class) entry.getKey());
        }

        for (Set<Class<?>> conflictingClasses : idToClasses.values()) {
            if (conflictingClasses.size() > 1) {
                Class resolution = resolveConflict(conflictingClasses);
                for (Class conflictingClass : conflictingClasses) {
                    // When resolution is null, every class in the group is banned and removed.
                    if (conflictingClass != resolution) {
                        this.forbidden.add(conflictingClass);
                        endpoints.remove(conflictingClass);
                    }
                }
            }
        }
        // Must come after the loop, because resolveConflict reads latelyChanged for each group.
        this.latelyChanged.clear();

        return endpoints;
    }

    /**
     * Prefers a recently changed class, then a non-forbidden one, and otherwise returns null. With
     * several candidates, it takes whichever comes first in HashSet order.
     */
    private Class<?> resolveConflict(Set<Class<?>> classes) {
        if (classes.size() < 2) {
            throw new IllegalArgumentException("Conflict is possible between 2 or more classes");
        }
        Set nonForbidden = new HashSet();
        Set inLastChangeset = new HashSet();

        for (Class klass : classes) {
            if (this.latelyChanged.contains(klass)) {
                inLastChangeset.add(klass);
            }
            if (!this.forbidden.contains(klass)) {
                nonForbidden.add(klass);
            }
        }

        if (!inLastChangeset.isEmpty()) {
            if (inLastChangeset.size() > 1) {
                log.info("Cannot resolve URL mapping conflict, two endpoints mapping to same class were updated recently: {}", inLastChangeset);
            }
            return (Class) inLastChangeset.iterator().next();
        }
        if (!nonForbidden.isEmpty()) {
            if (nonForbidden.size() > 1) {
                log.info("Cannot resolve URL mapping conflict, two endpoint\u044b mapping to same class: {}", nonForbidden);
            }
            return (Class) nonForbidden.iterator().next();
        }
        log.warn("Cannot resolve URL mapping conflict, all endpoints are forbidden: {}", nonForbidden);
        return null;
    }

    public synchronized void provideChangedClasses(Collection<Class<?>> collection) {
        // Lifting the ban lets a reloaded class win its next conflict.
        this.latelyChanged.addAll(collection);
        this.forbidden.removeAll(collection);
    }
}
