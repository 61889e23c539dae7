/*
 * Drives SupportForm and SupportDataSender against a SupportUploadServer started before each test,
 * whose URL goes into the rebel.support.url system property, and then inspects what the server
 * recorded. Each test builds a form from provider, whose answers come from the test's arguments
 * and the addLogs field. send runs syncPackAndSend with a listener that appends every stage to
 * stages and, when asked, raises the cancel flag on reaching SEND. The upload body is read back
 * with unzip as a map from log file name to text.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JLabel;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.jrebel.client.spi.SimpleJRebelClientAdapter;

import stubs.support.SupportUploadServer;

/**
 * The support form (headless) fills the data, the sender packs the logs (or, with "Add logs" unticked,
 * none) and uploads them to the stand-in backend; the comment arrives unchanged.
 */
public class SupportUploadTest {

  static {
    // The static block runs when the class initializes, before any test builds a SupportForm, so
    // Swing components are created without a display.
    System.setProperty("java.awt.headless", "true");
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private SupportUploadServer server;
  private final List<SupportDataSender.Stage> stages = new ArrayList<SupportDataSender.Stage>();
  /**
   * Written only by the stage listener and read through CancelFlagProvider.isCancelled; once true
   * it stays true, since the listener only ORs into it.
   */
  private volatile boolean cancelled;
  /**
   * Returned by doSendLogs of every provider built later in the same test, so a test must set it
   * before calling provider or send.
   */
  private boolean addLogs = true;

  @Before
  public void start() throws Exception {
    SimpleJRebelClientAdapter.init();
    server = new SupportUploadServer();
    // Points the sender at the local server; stop clears the property so it does not carry over.
    System.setProperty("rebel.support.url", server.getUrl());
  }

  @After
  public void stop() {
    server.stop();
    System.clearProperty("rebel.support.url");
  }

  @Test
  public void uploadsZipOfBothLogs() throws Exception {
    File a = log("agent.log", "first log");
    File b = log("ide.log", "second log");
    // The comment holds double quotes and non-ASCII letters, so the header check below shows they
    // arrive unchanged.
    SupportForm form = new SupportForm(provider("it fails to start: \"Gr\u00fc\u00dfe\"", "dev@localhost.localdomain", a, b));
    // A null result means the form found no error in its data.
    assertNull(form.checkDataAndGetErrorDescriptionIfDetected());

    send(form.getData(), false);

    // A successful send reports exactly these four stages in this order, with no repeats.
    assertEquals(Arrays.asList(SupportDataSender.Stage.INIT, SupportDataSender.Stage.PACK,
        SupportDataSender.Stage.SEND, SupportDataSender.Stage.COMPLETED), stages);
    assertEquals(1, server.getUploads().size());
    SupportUploadServer.Upload upload = server.getUploads().get(0);
    assertEquals("dev@localhost.localdomain", upload.headers.get("x-meta-email"));
    assertEquals("it fails to start: \"Gr\u00fc\u00dfe\"", upload.headers.get("x-meta-comment"));
    // Entries are keyed by name, so each log file appears under its own file name in the zip.
    Map<String, String> entries = unzip(upload.body);
    assertEquals(2, entries.size());
    assertEquals("first log", entries.get("agent.log"));
    assertEquals("second log", entries.get("ide.log"));
  }

  @Test
  public void sendsWithoutLogs() throws Exception {
    // With doSendLogs false the body is empty even though a log file exists, yet the send still
    // completes with one upload.
    addLogs = false;
    send(new SupportForm(provider("comment", "dev@localhost.localdomain", log("agent.log", "x"))).getData(), false);
    assertEquals(SupportDataSender.Stage.COMPLETED, stages.get(stages.size() - 1));
    assertEquals(1, server.getUploads().size());
    assertEquals(0, server.getUploads().get(0).body.length);
  }

  @Test
  public void invalidEmailIsRefusedWithErrorLabel() throws Exception {
    SupportForm form = new SupportForm(provider("comment", "not-an-address", log("agent.log", "x")));
    assertEquals("Invalid email address", form.checkDataAndGetErrorDescriptionIfDetected());
    boolean shown = false;
    // Only direct children of the form are scanned, so the error label must be one of them and
    // visible.
    for (Component c : form.getComponents()) {
      shown |= c instanceof JLabel && c.isVisible() && "Invalid email address".equals(((JLabel) c).getText());
    }
    assertTrue(shown);
  }

  @Test
  public void cancelDuringSendEndsCanceled() throws Exception {
    SupportForm form = new SupportForm(provider("comment", "dev@localhost.localdomain", log("agent.log", "x")));
    // The listener raises the cancel flag as soon as SEND is reported, so cancellation is seen
    // during the upload step.
    send(form.getData(), true);
    assertEquals(SupportDataSender.Stage.CANCELED, stages.get(stages.size() - 1));
    // A cancelled send must end in CANCELED and never report COMPLETED.
    assertTrue(!stages.contains(SupportDataSender.Stage.COMPLETED));
  }

  private void send(SupportFormData data, final boolean cancelOnSend) {
    new SupportDataSender(new CancelFlagProvider() {
      public boolean isCancelled() {
        return cancelled;
      }
    }, data, new SupportDataSender.StageListener() {
      public void onStageChanged(SupportDataSender sender, SupportDataSender.Stage stage, String message) {
        stages.add(stage);
        // Raised only for the SEND stage and only when cancelOnSend is true; earlier stages leave
        // the flag unchanged.
        cancelled |= cancelOnSend && stage == SupportDataSender.Stage.SEND;
      }
    }).syncPackAndSend();
  }

  private File log(String name, String text) throws Exception {
    // TemporaryFolder.newFile fails if the name already exists, so each name can be used once per
    // test.
    File f = tmp.newFile(name);
    FileOutputStream out = new FileOutputStream(f);
    out.write(text.getBytes("UTF-8"));
    out.close();
    return f;
  }

  private static Map<String, String> unzip(byte[] zip) throws Exception {
    Map<String, String> result = new HashMap<String, String>();
    ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
    // ZipInputStream reads return end of stream at the end of each entry, so IOUtils.toString
    // reads exactly one entry's text; an entry name that repeats overwrites the earlier one.
    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
      result.put(e.getName(), IOUtils.toString(in, "UTF-8"));
    }
    return result;
  }

  /**
   * The log level and tooltip are fixed; the files come from the varargs and the log choice from
   * addLogs at the time of the call.
   */
  private SupportFormInfoProvider provider(final String comment, final String email, final File... logs) {
    return new SupportFormInfoProvider() {
      public String getCurrentJRebelLogLevel() {
        return "info";
      }

      public String getTooltipHowToChangeLogLevel() {
        return "";
      }

      public File[] getLogFiles() {
        return logs;
      }

      public String getCommentText() {
        return comment;
      }

      public String getEmail() {
        return email;
      }

      public boolean doSendLogs() {
        return addLogs;
      }
    };
  }
}
