/*
 * Declares one query asking whether a handler accepts a given class name.
 */
package org.zeroturnaround.javarebel.jetty.servlet;

public interface JrAnnotationHandler {
    public boolean jrHandlesClass(String className);
}
