/*
 * Parses the arguments, starts a SupportUploadServer only when rebel.support.url is unset, and
 * builds the form and frame on the Swing event thread. The Send button checks the form, disables
 * itself and runs SupportDataSender.syncPackAndSend on a new thread, so the event thread stays
 * free while the stages are printed; afterwards it lists what the local server received. With
 * --send the button is clicked by code once the frame is visible.
 */
import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.zeroturnaround.jrebel.client.spi.SimpleJRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.support.CancelFlagProvider;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;
import org.zeroturnaround.jrebel.ide.common.support.SupportForm;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormInfoProvider;

import stubs.support.SupportUploadServer;

/**
 * Shows the support form in a frame and sends its data when "Send" is pressed (at once with --send).
 * Arguments: [--send] comment email logfile...  Without -Drebel.support.url the upload goes to the
 * stand-in from stubs/, started here on localhost. See the README for the class path.
 */
public class SupportFormExample {

  public static void main(String[] args) throws Exception {
    // Argument layout: e.g. "--send c e a.log b.log" gives at = 1, comment "c", email "e" and 5 -
    // 1 - 2 = 2 log files; fewer than at + 2 arguments make the indexing below throw.
    final boolean autoSend = args.length > 0 && args[0].equals("--send");
    final int at = autoSend ? 1 : 0;
    final String comment = args[at];
    final String email = args[at + 1];
    final File[] logs = new File[args.length - at - 2];
    for (int i = 0; i < logs.length; i++) {
      logs[i] = new File(args[at + 2 + i]);
    }
    // When the property is already set the upload goes there, server stays null and no uploads are
    // listed.
    final SupportUploadServer server = System.getProperty("rebel.support.url") == null ? new SupportUploadServer() : null;
    if (server != null) {
      System.setProperty("rebel.support.url", server.getUrl());
    }
    // Runs after the property is set and before the form is built.
    SimpleJRebelClientAdapter.init();

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        final SupportForm form = new SupportForm(new SupportFormInfoProvider() {
          public String getCurrentJRebelLogLevel() { return "info"; }
          public String getTooltipHowToChangeLogLevel() { return "Set the log level in the agent settings"; }
          public File[] getLogFiles() { return logs; }
          public String getCommentText() { return comment; }
          public String getEmail() { return email; }
          public boolean doSendLogs() { return true; }
        });
        final JFrame frame = new JFrame("Support");
        final JButton send = new JButton("Send");
        send.addActionListener(e -> {
          // A non-null result is an error description; the button stays enabled and nothing is
          // sent.
          if (form.checkDataAndGetErrorDescriptionIfDetected() != null) {
            return;
          }
          // Disabled for the rest of the run, so one press sends at most once.
          send.setEnabled(false);
          new Thread(() -> {
            // The send is never cancelled.
            CancelFlagProvider notCancelled = () -> false;
            new SupportDataSender(notCancelled, form.getData(),
                (sender, stage, message) -> System.out.println("stage " + stage + (message == null ? "" : ": " + message)))
                .syncPackAndSend();
            if (server != null) {
              // Lists every upload the server has recorded so far, including ones from earlier
              // sends.
              for (SupportUploadServer.Upload u : server.getUploads()) {
                System.out.println("stand-in received " + u.body.length + " bytes from " + u.headers.get("x-meta-email"));
              }
            }
          }).start();
        });
        frame.getContentPane().add(form, BorderLayout.CENTER);
        frame.getContentPane().add(send, BorderLayout.SOUTH);
        // Closing the frame ends the JVM, and with it the local server.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
        if (autoSend) {
          send.doClick();
        }
      }
    });
  }
}
