package com.talnolio.javarebel;

/**
 * The lookup scope a ServletContextFinder was made for.
 */
interface ResourceFinder {
}
