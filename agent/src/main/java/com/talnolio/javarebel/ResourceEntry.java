package com.talnolio.javarebel;

import java.net.URL;

import org.zeroturnaround.javarebel.Resource;

/**
 * Bytes served under a name, and the resource they were read from.
 */
class ResourceEntry {

  final Source source;
  private final byte[] bytes;

  ResourceEntry(Resource resource, byte[] bytes) {
    this.source = new Source(resource);
    this.bytes = bytes;
  }

  byte[] getBytes() {
    return bytes;
  }

  static class Source {
    private final Resource resource;

    Source(Resource resource) {
      this.resource = resource;
    }

    URL getUrl() {
      return resource.toURL();
    }
  }
}
