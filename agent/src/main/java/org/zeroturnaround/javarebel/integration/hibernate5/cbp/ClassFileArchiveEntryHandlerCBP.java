/*
 * Rewrites the handleEntry method with Javassist so that, while ReloadContext reports a reload, an
 * archive entry whose bytes lack the text "RuntimeVisibleAnnotations" is skipped before the
 * original body runs. The bytes come from jrGetBytes when the entry's stream access is a
 * JrCachingStreamAccess, otherwise from reading and closing its input stream. A stop watch times
 * the check, and after handleEntry finishes, jrClear is called on a caching stream access.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.hibernate.boot.archive.internal.JrCachingStreamAccess;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassFileArchiveEntryHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source use short names such as InputStream, Logger,
    // StopWatch, IoUtil and MiscUtil, so they must come before CtField.make and insertBefore
    // compile it.
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addField(CtField.make(
        "private static final Logger jrLogger = LoggerFactory.getLogger(\"Hibernate\");",
        ctClass));
    // Class files store attribute names as UTF-8 constant pool entries, so a class carrying
    // runtime-visible annotations must contain these bytes. A class without them can be skipped
    // safely during a reload.
    ctClass.addField(CtField.make(
        "private static final byte[] rva = \"RuntimeVisibleAnnotations\".getBytes();",
        ctClass));

    // The finally block stops the stop watch even when reading the stream throws. The plain return
    // skips the original handleEntry body for classes without annotations.
    ctClass.getDeclaredMethod("handleEntry").insertBefore(
        "if (" + ReloadContext.class.getName() + ".isReloading()) {"
            + "  StopWatch sw = jrLogger.createStopWatch(\"Hibernate#testIfHasAnnotations\");"
            + "  try {" + "    byte[] bytes;"
            + "    if (entry.getStreamAccess() instanceof " + JrCachingStreamAccess.class.getName() + ") {"
            + "      bytes = ((" + JrCachingStreamAccess.class.getName()
            + ")entry.getStreamAccess()).jrGetBytes();"
            + "    } else {" + "      InputStream is = entry.getStreamAccess().accessInputStream();"
            + "      bytes = IoUtil.getBytesAndClose(is);" + "    }"
            + "    if (MiscUtil.indexOf(bytes, rva) == -1)" + "      return;"
            + "  } finally {" + "    sw.stop();" + "  }" + "}");

    // insertAfter code runs only on a normal return, so jrClear is not reached if handleEntry
    // throws.
    ctClass.getDeclaredMethod("handleEntry").insertAfter(
        "if (entry.getStreamAccess() instanceof " + JrCachingStreamAccess.class.getName() + ") {"
            + "  ((" + JrCachingStreamAccess.class.getName() + ")entry.getStreamAccess()).jrClear();"
            + "}");

  }
}
