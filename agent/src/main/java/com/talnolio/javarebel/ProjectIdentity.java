/*
 * fromXml builds an identity from an XML project element by reading a plugin descriptor and a
 * "version" value, and it returns null when no descriptor is found. toString prints the descriptor
 * followed by the version in parentheses.
 */
package com.talnolio.javarebel;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Project identity made of a plugin descriptor and a version.
 * <p>
 * A missing version is stored as "default".
 */
public class ProjectIdentity implements Serializable {
  private final PluginConfig descriptor;
  private final String version;

  private ProjectIdentity(PluginConfig descriptor, String version) {
    this.descriptor = descriptor;
    this.version = version != null ? version : "default";
  }

  public PluginConfig getDescriptor() {
    return descriptor;
  }

  public String getVersion() {
    return version;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(descriptor.toString());
    // After the constructor the version is never null, so the parentheses are always added: a
    // descriptor that prints as X with no version gives "X(default)".
    if (version != null) {
      sb.append("(").append(version).append(")");
    }
    return sb.toString();
  }

  static ProjectIdentity fromXml(Element project) {
    PluginConfig descriptor = PluginConfig.fromXml(project);
    // The version is read before the null check, but it is only used when a descriptor exists.
    String version = XmlDocumentReader.getValue(project, "version");
    if (descriptor == null) {
      return null;
    }
    return new ProjectIdentity(descriptor, version);
  }

  public static ProjectIdentity[] asArray(ProjectIdentity project) {
    // Null gives null, not an empty array.
    return project == null ? null : new ProjectIdentity[] {project};
  }
}
