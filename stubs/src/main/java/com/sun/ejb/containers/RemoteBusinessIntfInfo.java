// Stand-in for GlassFish's com.sun.ejb.containers.RemoteBusinessIntfInfo: only the remote business interface,
// which BaseContainerCBP's inserted code reads.
package com.sun.ejb.containers;

public class RemoteBusinessIntfInfo {
  public Class remoteBusinessIntf;
}
