package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.javarebel.Resource;

/**
 * What a patched SAP loader answers about its own (not its parents') resources; the CBPs add these
 * methods to the loader.
 */
public interface SapResourceSource {

  Resource getRebelLocalResource(String resourcePath);

  Resource[] getRebelLocalResources(String resourcePath);
}
