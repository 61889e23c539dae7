/*
 * Parses rebel.xml bytes into a project identity and extra settings, keeping each successful
 * result in a static cache keyed by a ConfigKey built from the bytes. parse() checks the cache
 * first. On a miss, parseBytes logs and records the bytes, parseStream reads the XML document, and
 * parseElement builds the config. getWebDirs runs parse() over every rebel.xml a class loader can
 * see.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

import org.zeroturnaround.javarebel.integration.util.IoUtil;

import com.talnolio.javarebel.live.LiveRebelMode;

/**
 * Represents the fragments of XML elements from rebel.xml.
 */
public class RebelXmlConfig implements Serializable {

	private final ProjectIdentity identity;

	private final PluginConfig pluginsConfig;

	private final ExtraConfig extras;

	private RebelXmlConfig(ProjectIdentity identity, ExtraConfig extras) {
		this.identity = identity;
		this.extras = extras;
		// Plugin config is taken from the identity, so it is null whenever identity is.
		this.pluginsConfig = (identity == null) ? null : identity.getDescriptor();
	}

	public ProjectIdentity getIdentity() {
		return identity;
	}

	public PluginConfig getPluginsConfig() {
		return pluginsConfig;
	}

	public ExtraConfig getExtras() {
		return extras;
	}

	public String toString() {
		return "rebel.xml" + "[" + identity + ", " + extras + "]";
	}

	private static Map cache = new HashMap();

	/**
	 * Synchronized on the class so the shared HashMap and parsing are serialized. Null results are
	 * not cached, so bad bytes are reparsed and logged again on every call.
	 */
	public static synchronized RebelXmlConfig parse(byte[] config, String source) {
		if (config == null) { // nothing to parse
			return null;
		}
		ConfigKey key = new ConfigKey(config);
		RebelXmlConfig out = (RebelXmlConfig) cache.get(key);
		if (out == null) {
			out = parseBytes(config, source);
			if (out != null) {
				cache.put(key, out);
			}
		}
		return out;
	}

	/**
	 * The web root dirs (File) of every rebel.xml the loader sees, in the loader's order.
	 */
	public static List getWebDirs(ClassLoader loader) {
		List dirs = new ArrayList();
		if (loader == null) return dirs;
		Enumeration en;
		// A failing getResources call yields an empty list. A failing URL is logged and skipped so
		// later files still contribute, and configs without extras add nothing.
		try {
			en = loader.getResources("rebel.xml");
		} catch (Exception e) {
			RebelLog.error(e);
			return dirs;
		}
		while (en.hasMoreElements()) {
			URL url = (URL) en.nextElement();
			try {
				RebelXmlConfig config = parse(IoUtil.getBytesAndClose(url.openStream()), url.toString());
				if (config != null && config.extras != null) dirs.addAll(config.extras.getWebDirs());
			} catch (Exception e) {
				RebelLog.error(e);
			}
		}
		return dirs;
	}

	private static RebelXmlConfig parseBytes(byte[] config, String source) {
		if (RebelLog.isEnabled()) {
			RebelLog.log("rebel.xml contents: " + new String(config));
		}
		TraceRecorder.record("Config: rebel.xml");
		return parseStream(new ByteArrayInputStream(config), source);
	}
	
	private static RebelXmlConfig parseStream(InputStream in, String source) {
		try {
			Document document = XmlDocumentReader.read(in);
			if (document == null) {
				return null;
			}
			TraceRecorder.record("Config: rebel.xml");
			return parseElement(document.getDocumentElement(), source);
		} catch (Exception e) {
		    // Parse errors and IllegalStateException are reported with their message inline; any
		    // other exception is echoed whole. Either way the caller gets null.
		    if (e instanceof SAXParseException ||
		            e instanceof IllegalStateException) {
		        RebelLog.echoPrefix("Error! Failed to read rebel.xml: " + e.getMessage());
		        RebelLog.error(e);
		    } else {
		        RebelLog.echoPrefix("Error! Failed to read rebel.xml:");
	            RebelLog.errorEcho(e);
		    }
			return null;
		}
	}
    
    private static RebelXmlConfig parseElement(Element root, String source) {
        ProjectIdentity identity = ProjectIdentity.fromXml(root); // may be null
        ExtraConfig extras = ExtraConfig.fromXml(root, source);
        
        // need one of the elements
        if (identity == null && extras == null) {
            return null;
        }
        // In LiveRebel mode a config without identity is still returned, only with a warning.
        if (LiveRebelMode.isEnabled() && identity == null) {
            RebelLog.echo("LiveRebel: rebel.xml (" + source + ") is missing <name> and <version> elements.");            
        }

        return new RebelXmlConfig(identity, extras);
    }
}
