package com.talnolio.javarebel;

import java.security.ProtectionDomain;

/**
 * Defines the classes a RebelRuntime generates in the loader of the runtime.
 */
class RebelClassLoaderFactory {

  static RebelRuntimeHost getRebelClassLoader(final ClassLoader loader) {
    return new RebelRuntimeHost() {
      public RebelRuntime getRebelRuntime() {
        return ClassRegistry2.getRuntime(loader);
      }

      public Class defineRebelClass(String name, byte[] bytes, ProtectionDomain protectionDomain) {
        return AccessFlags.defineClass(loader, name, bytes, protectionDomain);
      }
    };
  }
}
