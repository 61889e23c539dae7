package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Non-anonymous privileged action to check if a file exists.
 */
class FileExistsAction implements PrivilegedAction {

	private final File file;

	FileExistsAction(File file) {
		this.file = file;
	}

	/**
	 * The result is boxed as Boolean because PrivilegedAction.run returns Object.
	 */
	public Object run() {
		return new Boolean(file.exists());
	}
}
