package org.zeroturnaround.javarebel.integration.classworlds;

/**
 * UberJarRealmClassLoader overrides loadClassDirect and findResource of RealmClassLoader with
 * lookups in the uber jar; the same hooks go in front of its own versions.
 */
public class UberJarRealmClassLoaderCBP extends RealmClassLoaderCBP {
}
