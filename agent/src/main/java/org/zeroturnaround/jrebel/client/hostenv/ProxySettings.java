package org.zeroturnaround.jrebel.client.hostenv;

/**
 * The network proxy that the host IDE uses for a URL (see JRebelClientSettings.getProxySettings).
 */
public class ProxySettings {
}
