/*
 * Unchecked exception that carries only a message, for a directory that cannot be used.
 */
package org.zeroturnaround.javarebel.jboss7.as.helpers.cpscanner;

public class InvalidDirectoryException extends RuntimeException {

    public InvalidDirectoryException(String msg) {
        super(msg);
    }

}
