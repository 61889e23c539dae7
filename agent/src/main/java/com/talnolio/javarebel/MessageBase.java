/*
 * Exception type that only passes an optional message on to BaseException.
 */
package com.talnolio.javarebel;

public class MessageBase extends BaseException {

    public MessageBase() { }

    public MessageBase( String message ) { super(message); }

}
