package org.springframework.core.annotation;

import java.io.File;
import java.net.URL;

import org.springframework.core.JrScannerContext;
import org.springframework.core.ScannedClassManager;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class JrScannerManager {

    protected static final ThreadLocal<Boolean> isScanning = new ThreadLocal<Boolean>();
    
    /**
     * An unset thread-local reads as false, so threads that never set the flag count as not
     * scanning.
     */
    public static boolean isScanning() {
        return Boolean.TRUE.equals(isScanning.get());
    }
    private static final ThreadLocal<ScannedClassManager> current = new ThreadLocal<ScannedClassManager>();
    
    public static void scannedDirUrl(URL url) {
        if (ResourceUtils.isFileURL(url)) {
            scannedDir(ResourceUtils.getFile(url));
        }
    }
    
    public static void scannedDir(File f) {
        // A path that is not a directory, including one that does not exist, is replaced by its
        // parent.
        if (!f.isDirectory())
            f = f.getParentFile();
        
        ScannedClassManager m = current.get();
        // Only a manager set through enterScanner on this thread is told; JrScannerContext is
        // always told.
        if (m != null) {
            m.scannedNewDir(f);
        }
        JrScannerContext.scannedDir(f);
    }

    protected static void enterScanner(ScannedClassManager m) {
        current.set(m);
    }

    protected static void exitScanner() {
        current.set(null);
    }
}
