/*
 * Holds bean-creation listeners and defers creation events: queueEvent stores events, and
 * releaseEvents later delivers each queued event to every listener in registration order, then
 * empties the queue. All public methods synchronize on the group, so another thread cannot add or
 * remove listeners while events are being delivered.
 */
package org.springframework.beans;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class JrBeanCreationListenerGroup {
	private static Logger log = LoggerFactory.getLogger( "Spring" );

	private LinkedList< JrBeanCreationListener > listeners = new LinkedList< JrBeanCreationListener >();
	private List< JrBeanCreationEvent > queue = new ArrayList< JrBeanCreationEvent >();

	public synchronized boolean addListener( JrBeanCreationListener processor ) {
		return listeners.add( processor );
	}

	public synchronized boolean removeListener( JrBeanCreationListener processor ) {
		return listeners.remove( processor );
	}
	
	public synchronized void clear() {
	    listeners.clear();
	}

	public synchronized void queueEvent( JrBeanCreationEvent event ) {
		queue.add( event );
	}

	public synchronized void releaseEvents() {

		for ( JrBeanCreationEvent event : queue ) {
			onCreationEvent( event );
		}

		queue.clear();
	}

	private synchronized void onCreationEvent( JrBeanCreationEvent event ) {
		for ( JrBeanCreationListener listener : listeners ) {
			try {
				listener.onBeanCreate( event );
			} catch ( Exception e ) {
				log.error( "Exception occured while processing bean creation event", e );
			}
		}
	}

}
