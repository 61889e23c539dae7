package com.talnolio.javarebel;

import java.security.ProtectionDomain;

/**
 * A <code>RebelRuntimeHost</code> provides access to
 * a <code>RebelRuntime</code> object and facilitates
 * creation of new rebel classes.
 *
 */
public interface RebelRuntimeHost {
   RebelRuntime getRebelRuntime();
   /**
    * Defines a class from raw bytes under the given protection domain.
    */
   Class        defineRebelClass(String name, byte[] bytes, ProtectionDomain protectionDomain);
}
