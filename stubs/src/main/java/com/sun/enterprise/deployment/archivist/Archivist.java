// Stand-in for GlassFish's com.sun.enterprise.deployment.archivist.Archivist as a type only: neither archive
// type of GlassFish 3 or 2 is on the stand-in class path, so ArchivistCBP adds just its no-op rereadAnnotations.
package com.sun.enterprise.deployment.archivist;

public abstract class Archivist {
}
