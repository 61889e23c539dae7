package com.talnolio.javarebel;

/**
 * Marks a method adapter that adds code around or inside the method it passes on.
 */
public interface CodeAdvice {
}
