/*
 * Static registry of bean unwrappers held through weak references. unwrap passes a bean through
 * every live unwrapper in registration order, each receiving the previous one's result, and prunes
 * entries whose unwrapper has been collected.
 */
package org.springframework.beans;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class JrBeanWrapper {
    private static final List< WeakReference< JrBeanWrapper >> unwrappers = Collections.synchronizedList( new ArrayList< WeakReference< JrBeanWrapper >>() );

    public static Object unwrap( Object bean ) {

        // The explicit lock is needed because iterating and removing through a synchronized list's
        // iterator is not itself synchronized.
        synchronized ( unwrappers ) {
            for ( Iterator i = unwrappers.iterator(); i.hasNext(); ) {
                WeakReference ref = ( WeakReference ) i.next();
                JrBeanWrapper jbw = ( JrBeanWrapper ) ref.get();
                if ( jbw == null ) {
                    i.remove();
                } else {
                    bean = jbw.doUnwrap( bean );
                }
            }
        }

        return bean;
    }

    protected static void register( JrBeanWrapper jbw ) {
        // Being weakly held, a registered unwrapper is dropped once nothing else references it.
        unwrappers.add( new WeakReference( jbw ) );
    }

    protected abstract Object doUnwrap( Object bean );
}
