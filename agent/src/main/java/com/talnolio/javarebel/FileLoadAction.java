package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Non-anonymous privileged action that resolves the given file through FileHelper.
 */
class FileLoadAction implements PrivilegedAction {

    private final File file;

    FileLoadAction(File file) {
        this.file = file;
    }

    /**
     * Returns whatever FileHelper.canonicalFile yields for the stored file, typed as Object for
     * PrivilegedAction.
     */
    public Object run() {
        return FileHelper.canonicalFile(file);
    }
}
