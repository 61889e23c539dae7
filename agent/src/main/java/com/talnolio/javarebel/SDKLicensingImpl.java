/*
 * Every grant passes through verified, which checks the answer against the signed message, and
 * granted, which builds a valid info from the type. activateFromKey, activateFromFile and
 * reserveSeat store the result in info; the validate methods only return it. The other server
 * calls discard the granted type but still fail when the answer is not properly signed. Failures
 * go through fail, which keeps a valid licence and otherwise replaces info with an unlicensed one
 * carrying the error text.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;

import com.talnolio.licensing.LicenseKeys;

/**
 * Licensing through the licence server at the given host and port (HTTPS). Every answer that grants
 * something must read "TYPE SIGNATURE", where SIGNATURE is the hex ECDSA signature under the
 * built-in public key of the request path, a space and TYPE (a LicenceType name). A licence file
 * holds the same: its first line is signed as the path would be. Until such an answer arrives the
 * state is unlicensed and invalid. The agent start hands an instance to LicensingFactory.
 */
public class SDKLicensingImpl implements Licensing {

  private final HttpClient client = new HttpClient();
  /**
   * Replaced as a whole and never changed in place, so a reader that copies it once sees one
   * consistent state.
   */
  private volatile SDKLicenseInfo info = new SDKLicenseInfoImpl.Builder().build();

  public SDKLicensingImpl(String host, int port) {
    // The endpoint supplies the https scheme and the TLS sockets of SslSocketFactory, which check
    // the host name.
    client.getHostConfiguration().setHost(host, port, new ServerEndpoint("https", new SslSocketFactory(), 443));
  }

  public boolean isEnterprise() {
    // Reads info once, so validity and type come from the same object even if another thread
    // replaces it.
    SDKLicenseInfo i = info;
    return i.isValid() && i.getLicenseType() == SDKLicenseInfo.LICENSE_TYPE_ENTERPRISE;
  }

  public SDKLicenseInfo getLicenseInfo() {
    return info;
  }

  public SDKLicenseInfo getCurrentLicense() throws ActivationException {
    return info;
  }

  public SDKLicenseInfo activateFromKey(String activationKey) throws ActivationException {
    return activateFromKey(activationKey, null);
  }

  public SDKLicenseInfo activateFromKey(String activationKey, String subscribedEmail) throws ActivationException {
    // Key and email are trimmed and URL-encoded. This whole path is the signed prefix, so a key "
    // ab " gives the prefix "/activate?key=ab".
    String path = "/activate?key=" + encode(checkKey(activationKey))
        + (subscribedEmail == null ? "" : "&email=" + encode(subscribedEmail));
    return info = granted(serverAnswer(path), SDKLicenseInfo.LICENSE_SOURCE_LSERVER2, null);
  }

  public SDKLicenseInfo validateFromKey(String activationKey) throws ActivationException {
    // Same check as activation, but on success info is left as it is.
    return granted(serverAnswer("/validate?key=" + encode(checkKey(activationKey))),
        SDKLicenseInfo.LICENSE_SOURCE_LSERVER2, null);
  }

  public SDKLicenseInfo activateFromFile(File licenseFile) throws ActivationException {
    return info = validateFromFile(licenseFile);
  }

  public SDKLicenseInfo validateFromFile(File licenseFile) throws ActivationException {
    if (licenseFile == null || !licenseFile.isFile() || !licenseFile.canRead()) {
      throw fail(new ActivationException(ActivationException.FILE_DOES_NOT_EXIST, null));
    }
    String text;
    try {
      // At most 64 KiB are read and a longer file is cut there; capping before the cast also keeps
      // a huge length within int range.
      byte[] b = new byte[(int) Math.min(licenseFile.length(), 65536)];
      FileInputStream in = new FileInputStream(licenseFile);
      try {
        int n = 0;
        // read may return fewer bytes than asked, so the loop goes on until the buffer is full or
        // the stream ends.
        for (int r; n < b.length && (r = in.read(b, n, b.length - n)) > 0; n += r) {
        }
        text = new String(b, 0, n, "UTF-8");
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw fail(new ActivationException(ActivationException.FILE_DOES_NOT_EXIST, e));
    }
    // The trimmed first line is the signed prefix, and the trimmed rest must be the "TYPE
    // SIGNATURE" answer.
    int nl = text.indexOf('\n');
    String first = (nl < 0 ? text : text.substring(0, nl)).trim();
    String rest = nl < 0 ? "" : text.substring(nl + 1);
    return granted(verified(first, rest.trim().getBytes()), SDKLicenseInfo.LICENSE_SOURCE_FILE, licenseFile);
  }

  public void goOnline() throws ActivationException {
    serverAnswer("/online");
  }

  public void goOffline(int numberOfDays) throws ActivationException {
    serverAnswer("/offline?days=" + numberOfDays);
  }

  public SDKLicenseInfo reserveSeat() throws ActivationException {
    return info = granted(serverAnswer("/seat"), SDKLicenseInfo.LICENSE_SOURCE_LSERVER2, null);
  }

  public void getPendingStatus() throws ActivationException {
    serverAnswer("/pending");
  }

  public void wasEvalHere() throws ActivationException {
    serverAnswer("/trial/footstep");
  }

  public void getTrialEnd() throws ActivationException {
    serverAnswer("/trial/end");
  }

  private String checkKey(String key) throws ActivationException {
    if (key == null || key.trim().length() == 0) {
      throw fail(new ActivationException(ActivationException.INVALID_KEY_STRING, null));
    }
    return key.trim();
  }

  private static String encode(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * Asks the server and returns the licence type its signed answer grants.
   */
  private LicenceType serverAnswer(String path) throws ActivationException {
    HttpRequest request = new HttpRequest(path);
    try {
      client.execute(request);
      // The body is checked against this exact path, so an answer signed for a different request
      // is refused.
      return verified(path, request.getResponseBody());
    } catch (IOException e) {
      throw fail(new ActivationException(ActivationException.LS_CONNECT_FAILURE, e));
    } finally {
      // The connection is released after success and failure alike.
      request.releaseConnection();
    }
  }

  private LicenceType verified(String signedPrefix, byte[] answer) throws ActivationException {
    // A null body counts as empty and so ends in INVALID_LICENSE.
    String text = answer == null ? "" : new String(answer).trim();
    // space > 0 requires a non-empty type before the first space; "T 0a1b" gives type T and
    // signature text "0a1b".
    int space = text.indexOf(' ');
    try {
      if (space > 0) {
        LicenceType type = LicenceType.valueOf(text.substring(0, space));
        // For path "/seat" and type T, the signed message is "/seat T".
        String message = signedPrefix + " " + type.name();
        SignatureVerifier v = new SignatureVerifier(new Sha1Digest());
        v.init(false, LicenseKeys.getPublicKey());
        v.update(message.getBytes("UTF-8"), 0, message.getBytes("UTF-8").length);
        // Even a correctly signed UNLICENSED answer is refused.
        if (v.verifySignature(text.substring(space + 1).getBytes()) && type != LicenceType.UNLICENSED) {
          return type;
        }
      }
    } catch (IllegalArgumentException e) {
      // unknown licence type: invalid answer
    } catch (LicenseException e) {
      // A signature or public key that cannot be read at all is reported as an invalid licence.
      throw fail(new ActivationException(ActivationException.INVALID_LICENSE, e));
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e.getMessage());
    }
    // Reached on every refusal: no space, an unknown type, a signature that does not match, or an
    // UNLICENSED grant.
    throw fail(new ActivationException(ActivationException.INVALID_LICENSE, null));
  }

  private SDKLicenseInfo granted(LicenceType type, int source, File file) {
    // The source number also indexes LICENSES to get its text; file is null for grants from the
    // server.
    return new SDKLicenseInfoImpl.Builder().valid(true).licenseType(type).licenseSource(source)
        .sourceAsString(SDKLicenseInfo.LICENSES[source]).licenseFile(file).build();
  }

  /**
   * A licence in force stays; otherwise the unlicensed state records the failure.
   */
  private ActivationException fail(ActivationException e) {
    if (!info.isValid()) {
      info = new SDKLicenseInfoImpl.Builder().errorMessage(e.getFaultString()).build();
    }
    return e;
  }
}
