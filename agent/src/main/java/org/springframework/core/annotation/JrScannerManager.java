package org.springframework.core.annotation;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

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

    /**
     * @return the paths (relative to dir) added or changed since the last check of the current scanner,
     *   or null when there is no scanner on this thread or it does not watch dir
     */
    public static Set<String> getAddedOrChangedPaths(File dir) {
        ScannedClassManager m = current.get();
        return m == null ? null : m.getAddedOrChangedPaths(dir);
    }

    /**
     * The same as {@link #getAddedOrChangedPaths(File)}, as the paths a walk of dir would give.
     */
    public static Stream<Path> getAddedOrChangedPathsStream(Path dir) {
        Set<String> paths = getAddedOrChangedPaths(dir.toFile());
        if (paths == null) {
            return null;
        }
        List<Path> result = new ArrayList<Path>();
        for (String p : paths) {
            result.add(dir.resolve(p));
        }
        return result.stream();
    }

    public static void scannedPath(Path path) {
        scannedDir(path.toFile());
    }

    public static void enterScanner(ScannedClassManager m) {
        current.set(m);
    }

    public static void exitScanner() {
        current.set(null);
    }
}
