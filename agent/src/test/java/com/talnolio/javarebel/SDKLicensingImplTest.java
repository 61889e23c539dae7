/*
 * Tests license activation and license info in SDKLicensingImpl against a port with no listener
 * and against a local TLS server from LicenseServerStandIn. assertRefused is shared by both
 * failure tests: a refused key must throw ActivationException with LS_CONNECT_FAILURE and leave
 * the info invalid, unlicensed, with an error message and not enterprise. startServer runs once
 * before all tests; it creates a key with keytool, makes this JVM trust it, serves TLS with it,
 * and publishes the port and user as system properties. The server keeps every request path in
 * order, and each test reads from an index counted just before its own calls.
 */
package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

import licenseserver.LicenseServerStandIn;

public class SDKLicensingImplTest {

  static void assertRefused(SDKLicensingImpl licensing, String key) {
    try {
      licensing.activateFromKey(key);
      fail("activated");
    } catch (Licensing.ActivationException e) {
      // Both an absent listener and a refusing server must produce this same fault code, since
      // both tests go through this helper.
      assertEquals(Licensing.ActivationException.LS_CONNECT_FAILURE, e.getFaultCode());
    }
    Licensing.SDKLicenseInfo info = licensing.getLicenseInfo();
    assertFalse(info.isValid());
    assertEquals(Licensing.SDKLicenseInfo.LICENSE_TYPE_UNLICENSED, info.getLicenseType());
    assertNotNull(info.getErrorMessage());
    assertFalse(licensing.isEnterprise());
  }

  @Test
  public void builderMapsLicenceTypeToItsCode() {
    // Builder maps the enum to its numeric code and name; with no type set it gives the unlicensed
    // code.
    SDKLicenseInfoImpl info = new SDKLicenseInfoImpl.Builder().licenseType(LicenceType.ENTERPRISE).build();
    assertEquals(Licensing.SDKLicenseInfo.LICENSE_TYPE_ENTERPRISE, info.getLicenseType());
    assertEquals("ENTERPRISE", info.getTypeAsString());
    assertEquals(Licensing.SDKLicenseInfo.LICENSE_TYPE_UNLICENSED, new SDKLicenseInfoImpl.Builder().build().getLicenseType());
  }

  @Test
  public void activationFailsWhenServerUnreachable() throws Exception {
    // Port 0 picks a free port; closing the socket at once leaves a port with nothing listening,
    // so the connection is refused.
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    assertRefused(new SDKLicensingImpl("localhost", port), "ABC-123");
  }

  public static LicenseServerStandIn server;

  /**
   * The stand-in with a fresh certificate that this JVM trusts; the heartbeat goes to it through
   * rebel.license.host/port, read when ReloadFlags loads.
   */
  @BeforeClass
  public static void startServer() throws Exception {
    File store = File.createTempFile("lsrv", ".p12");
    // The empty temp file is removed so keytool creates the store itself instead of finding an
    // empty file at that path.
    store.delete();
    store.deleteOnExit();
    // The certificate's CN and SAN are localhost, so hostname checks pass when the client connects
    // to "localhost".
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ls",
        "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
        "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
        .redirectErrorStream(true).start();
    assertEquals(0, p.waitFor());
    // The JVM's default SSL context reads these properties when it is first built, so they must be
    // set before any HTTPS client in this JVM connects.
    System.setProperty("javax.net.ssl.trustStore", store.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

    // The server side loads the same store, so the certificate it presents is the one the client
    // trusts.
    KeyStore ks = KeyStore.getInstance("PKCS12");
    FileInputStream in = new FileInputStream(store);
    ks.load(in, "changeit".toCharArray());
    in.close();
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "changeit".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);

    // Port 0 lets the system choose; getPort returns the bound port for the properties and the
    // tests.
    server = new LicenseServerStandIn(0, ctx);
    System.setProperty("rebel.license.port", String.valueOf(server.getPort()));
    // This user name appears in the heartbeat query asserted in
    // refusedHeartbeatHoldsBackAChangedClass.
    System.setProperty("rebel.user", "tester");
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Test
  public void activationFailsWhenServerRefuses() throws Exception {
    int before = server.getRequests().size();
    assertRefused(new SDKLicensingImpl("localhost", server.getPort()), "ABC 123");
    // The space in the key is form-encoded as '+', e.g. "ABC 123" becomes key=ABC+123.
    assertEquals("/activate?key=ABC+123", server.getRequests().get(before));
  }

  @Test
  public void refusedHeartbeatHoldsBackAChangedClass() throws Exception {
    File classFile = File.createTempFile("Greeter", ".class");
    classFile.deleteOnExit();
    ClassWatcher watcher = new ClassWatcher(null, "Greeter", ResourceUtil.asResource(classFile.toURI().toURL()));
    // Moving the file time back 10 s after the watcher was created makes the file differ from what
    // the watcher recorded.
    assertTrue(classFile.setLastModified(classFile.lastModified() - 10000));
    while (Clock.counter == 0) {
      Thread.sleep(100);
    }
    // Counted after the wait, so the request at this index is the one caused by isModified.
    int before = server.getRequests().size();
    // The file has changed, yet the check must report no change, and it must have sent a
    // heartbeat.
    assertFalse(watcher.isModified());
    String heartbeat = server.getRequests().get(before);
    // Only the path and user prefix are fixed; the ip value varies.
    assertTrue(heartbeat, heartbeat.startsWith("/headless/heartbeat?rebel.user=tester&ip="));
  }
}
