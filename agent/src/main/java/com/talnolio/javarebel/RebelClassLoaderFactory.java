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

      /**
       * A class the loader already holds is kept: redefining an instrumented class instruments it
       * again, which asks for its generated classes once more.
       */
      public Class defineRebelClass(String name, byte[] bytes, ProtectionDomain protectionDomain) {
        try {
          return AccessFlags.defineClass(loader, name, bytes, protectionDomain);
        } catch (LinkageError e) {
          try {
            return Class.forName(name, false, loader);
          } catch (ClassNotFoundException notThere) {
            throw e;
          }
        }
      }
    };
  }
}
