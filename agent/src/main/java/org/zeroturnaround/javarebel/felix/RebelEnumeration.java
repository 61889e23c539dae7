/*
 * Lists a jar's entry names merged with every path from the jar's rebel.xml class-path sources;
 * the HashSet drops duplicates and does not keep the original order, and wrap returns the original
 * unchanged when no sources exist.
 */
package org.zeroturnaround.javarebel.felix;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

public class RebelEnumeration implements Enumeration<String> {

	private final Iterator<String> it;

	/**
	 * Drains the original enumeration up front, so it is spent after construction.
	 */
	private RebelEnumeration(Enumeration<String> original, RebelSource[] sources) {
		Set<String> elems = new HashSet<String>();
		while (original.hasMoreElements()) {
			elems.add(original.nextElement());
		}

		for (RebelSource source : sources) {
			Set<String> candidates = source.getAllPaths();
			// the empty root path is not returned as an entry
			candidates.remove("");
			elems.addAll(candidates);
		}

		it = elems.iterator();
	}

	public static Enumeration<String> wrap(Enumeration<String> original, File originalJarFile) {
		RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(originalJarFile);
		if (rebelSources == null) {
			return original;
		}
		return new RebelEnumeration(original, rebelSources);
	}

	public boolean hasMoreElements() {
		return it.hasNext();
	}

	public String nextElement() {
		return it.next();
	}

	/**
	 * Returns the same iterator, so it shares its position with nextElement.
	 */
	public Iterator<String> asIterator() {
		return it;
	}

}
