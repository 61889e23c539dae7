package com.talnolio.javarebel;

/**
 * An entry handed to the log writer's queue.
 */
abstract class ResourceBase {
}
