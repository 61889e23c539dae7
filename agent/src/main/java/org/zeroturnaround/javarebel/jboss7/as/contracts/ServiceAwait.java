/*
 * Contract for waiting on a service controller that is passed as a plain object.
 */
package org.zeroturnaround.javarebel.jboss7.as.contracts;

public interface ServiceAwait {
    void jrWaitFor(Object serviceController);
}
