/*
 * On every raw request, asks Jboss7EjbReloader to reload EJBs for that request's context, then
 * returns false. The other two hooks do nothing.
 */
package org.zeroturnaround.javarebel.jboss7.as.helpers.ejb;

import org.zeroturnaround.javarebel.RequestListener;

public class EjbRequesListener implements RequestListener {

    @Override
    public boolean rawRequest(Object context, Object request, Object response) {
        Jboss7EjbReloader.reload(context);
        return false;
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public void requestFinally() {
    }

}
