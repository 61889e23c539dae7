package org.hibernate.boot.archive.internal;

/**
 * A file stream access that keeps the bytes it read until cleared; see FileInputStreamAccessCBP.
 */
public interface JrCachingStreamAccess {
	byte[] jrGetBytes();

	void jrClear();
}
