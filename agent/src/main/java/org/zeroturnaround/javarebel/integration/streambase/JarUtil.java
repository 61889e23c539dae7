package org.zeroturnaround.javarebel.integration.streambase;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.LoggerFactory;

public class JarUtil {

	public static final String URL_PROTOCOL_FILE = "file";

	/**
	 * URL protocol of a JAR entry: "jar"
	 */
	public static final String URL_PROTOCOL_JAR = "jar";

	/**
	 * URL prefix for loading from a JAR file on the file system: "jar:file:"
	 */
	public static final String JAR_FILE_URL_PREFIX = URL_PROTOCOL_JAR + ":" + URL_PROTOCOL_FILE + ":";

	/**
	 * Separator between JAR URL and file path within the JAR
	 */
	public static final String JAR_URL_SEPARATOR = "!/";

	/**
	 * Builds "jar:file:" + jar name + "!/" + entry name, e.g. jar "/opt/a.jar" and entry "x/y.txt"
	 * give "jar:file:/opt/a.jar!/x/y.txt". Neither name is escaped. Returns null for a null
	 * argument or a malformed URL, which is logged.
	 */
	public static URL toURL(JarFile jar, JarEntry entry) {
		if (jar == null || entry == null) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(JAR_FILE_URL_PREFIX);
		sb.append(jar.getName());
		sb.append(JAR_URL_SEPARATOR);
		sb.append(entry.getName());

		String urlString = sb.toString();
		try {
			return new URL(urlString);
		} catch (MalformedURLException e) {
			LoggerFactory.getInstance().error(e);
		}
		return null;
	}
}
