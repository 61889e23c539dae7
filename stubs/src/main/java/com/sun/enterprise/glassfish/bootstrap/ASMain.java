// Stand-in for GlassFish 3's launcher com.sun.enterprise.glassfish.bootstrap.ASMain: only its presence on the
// system class path, by which GlassFishPlugin.checkDependencies recognizes a GlassFish server.
package com.sun.enterprise.glassfish.bootstrap;

public class ASMain {
}
