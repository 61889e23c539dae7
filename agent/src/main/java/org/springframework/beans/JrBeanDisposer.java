/*
 * Records DisposableBean instances by bean name, including beans reachable through the
 * contained-bean map, and destroys the recorded instance when a creation event later arrives for
 * that name. trackNameChange makes a recorded bean findable under a new name, and cleanUp forgets
 * all records. Registration must come before the matching creation event, otherwise nothing is
 * destroyed.
 */
package org.springframework.beans;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.DisposableBean;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class JrBeanDisposer implements JrBeanCreationListener {
    private static final Logger log = LoggerFactory.getLogger( "Spring" );

    private Map<String, DisposableBean> toDispose = new HashMap<String, DisposableBean>();

    public JrBeanDisposer() {
    }

    public void registerToDispose( String name, Map<String, DisposableBean> disposableBeans, Map<String, Set<String>> innerBeanMap ) {
        registerToDispose( name, disposableBeans, innerBeanMap, new HashSet<String>() );
    }

    private void registerToDispose( String name, Map<String, DisposableBean> disposableBeans, Map<String, Set<String>> containedBeanMap, Set<String> visited ) {
        // The visited set stops recursion on any repeated name, whether from a real cycle or a
        // bean reached twice through different parents; both cases only log a warning.
        if ( visited.contains( name ) ) {
            log.warn( "cyclic dependencies containedBeanMap, something went horrible wrong" );
            return;
        }
        log.trace( "Bean {} scheduled to dispose", new Object[] { name, disposableBeans, containedBeanMap } );
        visited.add( name );
        DisposableBean bean = disposableBeans.get( name );
        // Names without a disposable instance are not recorded, but their contained beans are
        // still visited.
        if ( bean != null ) {
            toDispose.put( name, bean );
        }
        // recurse on contained beans
        Set<String> containedBeans = containedBeanMap.get( name );
        if ( containedBeans != null ) {
            for ( String innerBeanName : containedBeans ) {
                registerToDispose( innerBeanName, disposableBeans, containedBeanMap, visited );
            }
        }

    }

    public void trackNameChange( String oldName, String newName ) {
        log.trace( "Tracked bean name change {} -> {}", oldName, newName );
        DisposableBean bean = toDispose.get( oldName );
        if ( bean != null ) {
            // The old-name entry is kept, so the bean stays reachable under both names.
            toDispose.put( newName, bean );
        }
    }

    public void cleanUp() {
        toDispose.clear();
    }

    public void onBeanCreate( JrBeanCreationEvent event ) {
        DisposableBean bean = toDispose.get( event.name );
        if ( bean == null ) {
            return;
        }
        try {
            // The entry stays in toDispose after destroy, so each later creation event with this
            // name destroys the same instance again until cleanUp runs.
            bean.destroy();
        } catch ( Exception e ) {
            log.error( "Failed to dispose bean", e );
        }
    }
}
