/*
 * Tracks the directories a scan reports and keeps one DirWatcher per topmost directory, so nested
 * directories are not watched twice. scannedNewDir registers a root and drops watchers for
 * directories under it. isDirty polls every watcher, records each watcher's changed paths in
 * changedPaths and reports whether any changed. getAddedOrChangedPaths reads that snapshot, so it
 * must be called after isDirty. The synchronized methods share the added set, while the polling
 * methods run unsynchronized over the synchronized maps.
 */
package org.springframework.core;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.watcher.DirWatcher;

public class ScannedClassManager {
    private static final Logger LOG = LoggerFactory.getLogger("Spring");

    /**
     * Holds every directory seen so far, in both the given and the absolute form, plus the
     * ancestors walked when a covering parent was found; scannedNewDir ignores any directory
     * already in this set.
     */
    private final Set<File> added = new HashSet<>();
    private final Map<File, DirWatcher> dirWatchers = Collections.synchronizedMap(new HashMap<>());
    private final Map<File, Set<String>> changedPaths = Collections.synchronizedMap(new HashMap<>());

    public synchronized void scannedNewDir(File f) {
        // 1. allow only new
        if (added.add(f)) {

            StopWatch sw = LoggerFactory.getInstance().createStopWatch("ScannedClassManager.scannedNewDir");
            try {

                f = f.getAbsoluteFile();
                // 2. ok, register new
                added.add(f);

                // 3. optimization - allow only top-for-now
                Set<File> hierarchy = new HashSet<>();
                // Walks up to the filesystem root. For /a/b/c with /a already added, /a/b is
                // recorded and the method returns without a watcher, because the watcher on /a
                // covers it.
                File parent = f.getParentFile();
                while (parent != null) {
                    if (added.contains(parent)) {
                        // parent already reported earlier, don't track his sub-dirs
                        // remember the walked hierarchy before leaving
                        added.addAll(hierarchy);
                        return;
                    }
                    hierarchy.add(parent);
                    parent = parent.getParentFile();
                }

                // this is now one of - if not the topmost scanned directory
                // see what should be erased
                File[] oldDirs = dirWatchers.keySet().toArray(new File[0]);
                for (File old : oldDirs) {
                    // The string prefix is only a cheap filter. /a/bc starts with /a/b, but its
                    // parent chain /a/bc, /a, / never equals /a/b, so its watcher stays.
                    if (old.toString().startsWith(f.toString())) {
                        File inDir = old;
                        while (inDir != null) {
                            if (f.equals(inDir)) {
                                // means we need to remove it
                                dirWatchers.remove(old);
                                break;
                            }
                            inDir = inDir.getParentFile();
                        }
                    }
                }

                // 4. add watcher
                dirWatchers.put(f, DirWatcher.make(f, null));

            } finally {
                sw.stop();
            }

        }
    }

    public synchronized void destroy() {
        added.clear();
        dirWatchers.clear();
        clearDirty();
    }

    public void clearDirty() {
        changedPaths.clear();
    }

    /**
     * If anything changed.
     */
    public boolean isDirty() {
        StopWatch sw = LOG.createStopWatch("ScannedClassManager#isDirty");
        try {
            // Each poll replaces the previous snapshot, so paths from an earlier round are not
            // kept.
            clearDirty();
            boolean isDirty = false;
            File[] fileKeys = dirWatchers.keySet().toArray(new File[0]);
            for (File f : fileKeys) {
                DirWatcher w = dirWatchers.get(f);
                // scannedNewDir or destroy may have removed this key between copying the keys and
                // this lookup.
                if (w == null) {
                    continue;
                }
                Set<String> paths = w.getAddedOrChangedPaths();
                isDirty |= !paths.isEmpty();
                changedPaths.put(f, paths);
            }
            return isDirty;
        } finally {
            sw.stop();
        }
    }

    /**
     * Get changes for some dir.
     */
    public Set<String> getAddedOrChangedPaths(File f) {
        // Returns null when the directory has no watcher, or when isDirty has not run since the
        // last clear.
        Set<String> paths = changedPaths.get(f);
        LOG.info("Retrieved changed paths from rebel for {}: {}", f, paths);
        return paths;
    }

    public void addScannedClassManager(ScannedClassManager adapter) {
        // Re-registers each of the other manager's watched roots here, which creates new watchers
        // for them.
        for (File f : adapter.dirWatchers.keySet().toArray(new File[0])) {
            scannedNewDir(f);
        }
    }

    @Override
    public String toString() {
        return MiscUtil.identityToString(this) + "; Dirs: " + dirWatchers.keySet();
    }
}
