package com.talnolio.javarebel;

/**
 * A task run with a timeout did not finish in time.
 */
public class TaskTimeoutException extends Exception {
}
