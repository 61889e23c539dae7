/*
 * Decides whether reloading may go on by asking a license server over HTTPS for a signed heartbeat
 * from time to time. isLicenseValid returns true without any network call while Clock.counter
 * stays within 1200 of the last success. Otherwise the synchronized contactLicenseServer logs the
 * attempt, runs performHeartbeat and, on success, records the counter. performHeartbeat sends the
 * user and local IP as query parameters, then checks the response bytes as a signature over IP,
 * user and "true" with the public key from LicenseKeys. The static initializer points the shared
 * HttpClient at the configured host before any check runs.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.LicenseKeys;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class LicenseChecker {
  private static String localIp = findLocalIp();
  /**
   * Because of the -1200 start, the first check contacts the server as soon as Clock.counter is
   * above 0.
   */
  private static volatile long lastSuccessTime = -1200L;
  private static final ServerEndpoint licenseServer = new ServerEndpoint("https",
          new SslSocketFactory(), 443);
  private static final HttpClient client = new HttpClient();

  static {
    client.getHostConfiguration().setHost(ReloadFlags.licenseServerHost,
            ReloadFlags.licenseServerPort, licenseServer);
  }

  public static boolean isLicenseValid() {
    // For example, a success at counter 5000 means no further contact until the counter passes
    // 6200.
    if (Clock.counter > lastSuccessTime + 1200L) {
      return contactLicenseServer();
    }
    return true;
  }

  private static synchronized boolean contactLicenseServer() {
    String message = "Contacting license server " + ReloadFlags.licenseServerHost
            + ":" + ReloadFlags.licenseServerPort + ".";
    RebelLog.echoPrefix(message);
    boolean isSuccess = performHeartbeat();
    if (isSuccess) {
      lastSuccessTime = Clock.counter;
    } else {
      RebelLog.echo("");
      RebelLog.echoPrefix("WARNING! WARNING! WARNING! WARNING! WARNING!");
      RebelLog.echoPrefix("COULD NOT ACQUIRE LICENSE FROM THE SERVER; RELOADING DISABLED!");
      RebelLog.echoPrefix("WARNING! WARNING! WARNING! WARNING! WARNING!");
      RebelLog.echo("");
    }
    return isSuccess;
  }

  private static boolean performHeartbeat() {
    long startTime = System.currentTimeMillis();

    String user = "?";
    if (RebelConfig.getProperty("rebel.user") != null) {
      user = user + "rebel.user=" + RebelConfig.getProperty("rebel.user") + "&";
    }
    user = user + "ip=" + localIp;

    byte[] signatureHex = null;
    HttpRequest request = new HttpRequest("/headless/heartbeat" + user);
    try {
      client.execute(request);
      signatureHex = request.getResponseBody();
      // The signed message joins IP, user and "true" with no separators, and a missing user
      // property becomes "null" through string concatenation.
      String message = localIp + RebelConfig.getProperty("rebel.user") + Boolean.toString(true);

      SignatureVerifier v = new SignatureVerifier(new Sha1Digest());
      v.init(false, LicenseKeys.getPublicKey());

      v.update(message.getBytes(), 0, message.getBytes().length);
      return v.verifySignature(signatureHex);
    } catch (LicenseException e) {
      RebelLog.error(e);
    } catch (IOException e) {
      RebelLog.error(e);
    } finally {
      // This runs after success and after failure alike, so the connection is always released and
      // the round-trip time logged.
      request.releaseConnection();
      RebelLog.log("JRebel: licserver rountrip took " + (System.currentTimeMillis() - startTime) + "ms");
    }
    return false;
  }

  private static String findLocalIp() {
    try {
      Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
      while (interfaces.hasMoreElements()) {
        NetworkInterface iface = (NetworkInterface) interfaces.nextElement();
        if ("lo".equals(iface.getName())) {
          continue;
        }
        Enumeration addrs = iface.getInetAddresses();
        while (addrs.hasMoreElements()) {
          InetAddress addr = (InetAddress) addrs.nextElement();
          // Takes the first address whose text contains a dot, skipping the interface named "lo",
          // and returns null if there is none or listing fails.
          if (addr.toString().indexOf('.') != -1) {
            return addr.getHostAddress();
          }
        }
      }
    } catch (SocketException se) {
      RebelLog.error(se);
    }
    return null;
  }
}
