/*
 * Uploads a support report in two requests: it zips the attached files, posts email and comment to
 * a backend that answers with an upload URL, a content type and metadata, then PUTs the zip to
 * that URL with each metadata pair as a header. syncPackAndSend moves through INIT, PACK, SEND and
 * then COMPLETED, CANCELED or ERROR, reporting each stage to the optional listener. The cancel
 * flag is checked before starting, after packing and after sending. Only the last check reports
 * CANCELED; the earlier two return without any notification.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.utils.StringUtils;

public class SupportDataSender {
  /**
   * The message is non-null only for ERROR notifications; every other stage passes null.
   */
  public static interface StageListener {
    void onStageChanged(@NotNull SupportDataSender sender, @NotNull Stage newStage, @Nullable String message);
  }

  public enum Stage {
    INIT, PACK, SEND, CANCELED, COMPLETED, ERROR
  }

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SupportDataSender.class);

  private final SupportFormData data;
  private final StageListener listener;
  private final CancelFlagProvider cancelProvider;

  public SupportDataSender(@NotNull CancelFlagProvider cancelFlagProvider, @NotNull SupportFormData data,
      @Nullable StageListener listener) {
    this.cancelProvider = cancelFlagProvider;
    this.data = data;
    this.listener = listener;
  }

  private void notifyListener(@NotNull Stage stage) {
    notifyListener(stage, null);
  }

  private void notifyListener(@NotNull Stage stage, @Nullable String note) {
    if (listener != null) {
      listener.onStageChanged(this, stage, note);
    }
  }

  /**
   * Blocking: packing and both HTTP requests run on the calling thread.
   */
  public void syncPackAndSend() {
    if (cancelProvider.isCancelled()) {
      return;
    }
    notifyListener(Stage.INIT);
    // ZIP ATTACHED FILES
    log.info("Detected " + (data.getFiles().length == 0 ? "no" : Integer.toString(data.getFiles().length)) + " attached files");
    notifyListener(Stage.PACK);
    final byte[] packedAttachedFiles;
    try {
      // With no files the payload is null, which doSendToBackend turns into an empty PUT body. An
      // exception of any type from Zipper ends in ERROR.
      packedAttachedFiles = data.getFiles().length == 0 ? null : new Zipper(cancelProvider, data.getFiles()).pack();
    } catch (Exception ex) {
      notifyListener(Stage.ERROR, "Oops! Can't pack report files!");
      log.error("Can't send report data because can't pack files", ex);
      return;
    }
    // A cancel during packing makes Zipper stop copying, so the bytes may be truncated; returning
    // here discards them.
    if (cancelProvider.isCancelled()) {
      return;
    }
    if (packedAttachedFiles != null) {
      log.info("Attached files zipped into " + packedAttachedFiles.length + " byte(s)");
    }

    // SEND DATA
    notifyListener(Stage.SEND);
    log.debug("Start sending");
    try {
      // The client id and secret key are sent as empty header values.
      doSendToBackend("", "", data.getEmail(), data.getComment(), packedAttachedFiles);
    } catch (IOException ex) {
      notifyListener(Stage.ERROR, "Can't send report for transport issues");
      log.error("Can't send report data to backend", ex);
      return;
    }

    // finishing
    if (cancelProvider.isCancelled()) {
      notifyListener(Stage.CANCELED);
      log.info("Support report sending has been canceled");
      return;
    }
    log.info("Sending has been completed");
    notifyListener(Stage.COMPLETED);
  }

  static void doSendToBackend(@NotNull String clientId, @NotNull String secretKey,
      @NotNull String email, @NotNull String comment, @Nullable byte[] zipContainingFiles) throws IOException {
    // Get url from server, possible to archive in 2 steps
    HttpPost post = new HttpPost(System.getProperty("rebel.support.url", "https://api-devel.vendor.example/aws/sign_s3/jr-support-tickets"));
    String body = String.format("{\"metadata\": {\"email\" : \"%s\",\"comment\" : \"%s\"}}", StringUtils.escapeJSON(email),
        StringUtils.escapeJSON(comment));

    post.setHeader("Zt-Client-Id", clientId);
    post.setHeader("Zt-Secret-Key", secretKey);
    post.setHeader("Content-Type", "application/json");
    post.setEntity(new StringEntity(body, "UTF-8"));

    // One client serves both requests, and the finally block shuts its connection manager down on
    // every outcome.
    HttpClient client = new DefaultHttpClient();
    try {
    HttpResponse response = client.execute(post);

    // Only status 200 counts as success; any other code, including other 2xx codes, becomes an
    // IOException.
    if (response.getStatusLine().getStatusCode() == 200) {
      // Parse response
      String text = EntityUtils.toString(response.getEntity(), "UTF-8");
      String metadata = StringUtils.extractJSONField("metadata", text);
      String url = StringUtils.extractJSONField("url", text);
      String contentType = StringUtils.extractJSONField("Content-Type", text);

      // All three fields are required, and a missing one aborts before anything is uploaded.
      if (metadata == null) {
        throw new IOException("There is no metadata in response");
      }
      if (url == null) {
        throw new IOException("There is no URL in response");
      }
      if (contentType == null) {
        throw new IOException("There is no Content-Type in response");
      }

      log.debug("Got 1st step response from support backend : " + text);

      HttpPut put = new HttpPut(StringUtils.unescapeJSON(url));

      put.setHeader("Content-Type", contentType);
      put.setEntity(new ByteArrayEntity(zipContainingFiles == null ? new byte[0] : zipContainingFiles)); // no logs: an empty body

      // each "name" : "value" pair of the metadata becomes a request header
      Pattern pattern = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*\\,?", Pattern.MULTILINE);
      Matcher metaParser = pattern.matcher(metadata);
      while (metaParser.find()) {
        String name = StringUtils.unescapeJSON(metaParser.group(1));
        String value = StringUtils.unescapeJSON(metaParser.group(2));
        log.debug("Detected support metafield : " + name + " = " + value);
        // setHeader replaces any earlier header of the same name, so for a repeated name the last
        // pair wins.
        put.setHeader(name, value);
      }

      log.debug("Sending support data");
      HttpResponse putresponse = client.execute(put);

      if (putresponse.getStatusLine().getStatusCode() == 200) {
        log.info("Support data has been sent successfuly");
      } else {
        throw new IOException("Can't put support data : " + putresponse.getStatusLine().getReasonPhrase() + " "
            + putresponse.getStatusLine().getStatusCode());
      }

    } else {
      throw new IOException("Can't get link from backend to send info : " + response.getStatusLine().getReasonPhrase() + " "
          + response.getStatusLine().getStatusCode());
    }
    } finally {
      client.getConnectionManager().shutdown();
    }
  }
}
