/*
 * Finds the jar that holds AgentUtil by asking a class loader for the class's own .class resource,
 * then cutting the jar path out of the returned URL. The result is null when that URL has no !/
 * separator.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

public class AgentUtil {
	public static File getRebelJarPath() {
		return getJarFileForClass(AgentUtil.class);
	}

	private static File getJarFileForClass(Class c) {
		ClassLoader cl = c.getClassLoader();
		// A null loader means the class came from the bootstrap loader, so the system loader is
		// used for the lookup instead.
		if (cl == null) {
			cl = ClassLoader.getSystemClassLoader();
		}
		String resource = new StringBuffer().append(c.getName().replace('.', '/')).append(".class").toString();
		if (cl == null) {
			return getJarFileForURL(ClassLoader.getSystemResource(resource));
		} else {
			return getJarFileForURL(cl.getResource(resource));
		}
	}

	private static File getJarFileForURL(URL url) {
		// Plus signs are escaped first so the decoder keeps them rather than turning them into
		// spaces; decoding uses the platform default charset.
		String jarPath = URLDecoder.decode(url.getPath().replaceAll("\\+", "%2B"));
		int i = jarPath.indexOf("!/");
		if (i == -1) {
			return null;
		} else {
			// Example: file:/opt/my%20dir/a+b.jar!/x.class decodes, then the text between the
			// first colon and !/ gives /opt/my dir/a+b.jar.
			return new File(jarPath.substring(jarPath.indexOf(":") + 1, i));
		}
	}
}
