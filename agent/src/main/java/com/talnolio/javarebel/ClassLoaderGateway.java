package com.talnolio.javarebel;

/**
 * Access to a class loader for the bytecode adapters that patch class loading code; held by
 * ResourceBundleAdapter.
 */
public interface ClassLoaderGateway {
}
