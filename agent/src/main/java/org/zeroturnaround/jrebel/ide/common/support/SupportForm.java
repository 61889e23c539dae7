/*
 * A Swing panel that collects a support request: a comment, an email address and an opt-in to
 * attach log files supplied by a SupportFormInfoProvider. The constructor fills the fields from
 * the provider, shows each log file in one of three underlined labels with its size, opens the
 * file on double click, and hides the unused labels. checkDataAndGetErrorDescriptionIfDetected
 * validates the input and shows or hides the error label. getData does no validation of its own;
 * it packages the trimmed comment, the email and the chosen files into SupportFormData for
 * SupportDataSender.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.EmailFormFieldVerifier;

public class SupportForm extends JPanel {

  private static final long serialVersionUID = 8134892044199278205L;

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SupportForm.class);
  /**
   * Validates the trimmed email text in checkDataAndGetErrorDescriptionIfDetected.
   */
  private final EmailFormFieldVerifier EMAIL_VERIFIER = new EmailFormFieldVerifier();
  /**
   * A copy of the provider's array taken in the constructor, so later changes to the provider's
   * array do not change what getData returns.
   */
  private final File[] logFiles;

  /** Creates new form SupportForm */
  public SupportForm(@NotNull SupportFormInfoProvider provider) {
    // Must come first: every component field stays null until initComponents creates it.
    initComponents();
    // The error label stays hidden until validation reports a problem.
    labelError.setVisible(false);
    editorComment.setText(provider.getCommentText());
    textEmail.setText(provider.getEmail());
    this.logFiles = provider.getLogFiles().clone();
    // Display order: file i is shown in labels[i].
    final JLabel[] labels = { labelLog1, labelLog2, labelLog3 };

    //
    // Handling log files info
    //
    if (logFiles.length == 0) {
      checkBoxAddLogs.setSelected(false);
      checkBoxAddLogs.setEnabled(false);
      for (JLabel l : labels) {
        l.setVisible(false);
      }
    } else {
      // Declared outside the loop so the next loop can continue from the first unused label. For
      // example, two files fill labelLog1 and labelLog2, and then labelLog3 is hidden.
      int i;
      for (i = 0; i < logFiles.length; i++) {
        // A separate final local for each pass, so each anonymous listener opens its own file.
        final File theFile = logFiles[i];
        // Name and size are HTML-escaped because the label renders HTML, so a '<' in a file name
        // shows as text rather than markup.
        labels[i].setText("<html><u>" + StringEscapeUtils.escapeHtml3(theFile.getName()) + "</u> " + "("
              + StringEscapeUtils.escapeHtml3(sizeToHumanString(logFiles[i].length())) + ")</html>");
        labels[i].setToolTipText(theFile.getAbsolutePath());

        labels[i].addMouseListener(new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) {
            // Acts only on a non-popup click with a count above one, and only where the desktop
            // supports OPEN; otherwise the click is ignored.
            if (!e.isPopupTrigger() && e.getClickCount() > 1 && Desktop.isDesktopSupported()) {
              final Desktop desk = Desktop.getDesktop();
              if (desk.isSupported(Desktop.Action.OPEN)) {
                try {
                  desk.open(theFile);
                } catch (Exception ex) {
                  log.error("Can't open file " + theFile, ex);
                }
              }
            }
          }
        });
      }
      for (; i < labels.length; i++) {
        labels[i].setVisible(false);
      }
      // The provider's default for attaching logs applies only when there are files to attach.
      checkBoxAddLogs.setSelected(provider.doSendLogs());
    }

    // The log level is escaped because it is inserted into HTML label text.
    labelCurrentLevelInfo
      .setText(String.format("<html>JRebel agent log level is currently set to <b>%s</b>",
        StringEscapeUtils.escapeHtml3(provider.getCurrentJRebelLogLevel())));
    labelCurrentLevelInfo.setToolTipText(provider.getTooltipHowToChangeLogLevel());
  }

  /**
   * Human size representation
   */
  public static String sizeToHumanString(long sizeInBytes) {
    // Sizes below 1024, including zero, are printed as plain bytes.
    int unit = 1024; // 1 KiB = 1024 Bytes
    if (sizeInBytes < unit) {
      return sizeInBytes + " B";
    }
    // exp is the whole number of times 1024 fits into the size by logarithm. For 5,000,000 bytes,
    // log ratio ≈ 2.22, so exp = 2, prefix "Mi" and 5000000/1048576 ≈ 4.77, giving "4.8 MiB".
    // String.format uses the default locale, so the decimal separator may be a comma.
    int exp = (int) (Math.log(sizeInBytes) / Math.log(unit));
    // exp is at least 1 here, and Long.MAX_VALUE is below 1024^7, so exp stays in 1..6 and charAt
    // stays inside "kMGTPE". The kilo prefix is lowercase, so 1536 bytes gives "1.5 kiB".
    String pre = ("kMGTPE").charAt(exp - 1) + "i";
    return String.format("%.1f %sB", sizeInBytes / Math.pow(unit, exp), pre);
  }

  @Nullable
  public String checkDataAndGetErrorDescriptionIfDetected() {
    String result = null;
    if (editorComment.getText().trim().isEmpty()) {
      result = "Please provide a comment";
    }
    if (!EMAIL_VERIFIER.isValid(textEmail.getText().trim()) ) {
      result = "Invalid email address";
    }
    setError(result);
    return result;
  }

  /**
   * null hides the label and puts back placeholder text; any other value is shown.
   */
  private void setError(String text) {
    if (text == null) {
      labelError.setText("...");
      labelError.setVisible(false);
    } else {
      labelError.setText(text);
      labelError.setVisible(true);
    }
  }

  /**
   * The comment is trimmed and the email is passed as typed. An unchecked box yields an empty
   * array, which makes SupportDataSender skip zipping.
   */
  public SupportFormData getData() {
    return new SupportFormData(editorComment.getText().trim(),
                                textEmail.getText(),
                                checkBoxAddLogs.isSelected() ? logFiles : new File[0]);
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    labelTitle = new javax.swing.JLabel();
    labelComment = new javax.swing.JLabel();
    jLabel4 = new javax.swing.JLabel();
    checkBoxAddLogs = new javax.swing.JCheckBox();
    labelLog1 = new javax.swing.JLabel();
    labelLog2 = new javax.swing.JLabel();
    labelLog3 = new javax.swing.JLabel();
    labelCurrentLevelInfo = new javax.swing.JLabel();
    textEmail = new org.zeroturnaround.jrebel.ide.common.ui.WatermarkTextField();
    jScrollPane2 = new javax.swing.JScrollPane();
    editorComment = new javax.swing.JEditorPane();
    jLabel1 = new javax.swing.JLabel();
    labelError = new javax.swing.JLabel();

    // Builds every child component; the constructor then replaces placeholder texts such as "..."
    // on the log labels and the sample log level.
    setMinimumSize(new java.awt.Dimension(500, 400));

    labelTitle.setFont(new java.awt.Font("Dialog", 1, 18));
    labelTitle.setText("JRebel Support");

    labelComment.setText("Comment");

    jLabel4.setText("Your email");

    checkBoxAddLogs.setText("Add logs");

    labelLog1.setText("...");
    labelLog1.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));

    labelLog2.setText("...");
    labelLog2.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));

    labelLog3.setText("...");
    labelLog3.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));

    labelCurrentLevelInfo.setText("<html>JRebel agent log level is currently set to <b>info</b></html>");

    textEmail.setBorder(javax.swing.BorderFactory.createEtchedBorder());
    textEmail.setHint("Enter your email");

    jScrollPane2.setBorder(javax.swing.BorderFactory.createEtchedBorder());

    editorComment.setBorder(null);
    jScrollPane2.setViewportView(editorComment);

    jLabel1.setText("<html>Describe the nature of your problem for JRebel Support. Product feedback is also welcome.</html>");

    labelError.setForeground(new java.awt.Color(255, 102, 102));
    // The icon is loaded from the classpath, and ImageIcon cannot be built if getResource finds
    // nothing at this path.
    labelError.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/zeroturnaround/jrebel/ide/common/icons/message-error18.png"))); // NOI18N
    labelError.setText("Label to show error text");

    // In the horizontal layout, captions sit in a left column and the email field and comment pane
    // in a right column. The log labels are indented 106 px so they line up under that right
    // column.
    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
              .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                .addComponent(checkBoxAddLogs, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
              .addComponent(labelComment, javax.swing.GroupLayout.PREFERRED_SIZE, 82, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
              .addGroup(layout.createSequentialGroup()
                .addComponent(textEmail, javax.swing.GroupLayout.PREFERRED_SIZE, 308, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 112, Short.MAX_VALUE))
              .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)))
          .addGroup(layout.createSequentialGroup()
            .addGap(12, 12, 12)
            .addComponent(labelTitle))
          .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(labelCurrentLevelInfo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
          .addGroup(layout.createSequentialGroup()
            .addGap(106, 106, 106)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
              .addComponent(labelLog1)
              .addComponent(labelLog2)
              .addComponent(labelLog3)))
          .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
          .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(labelError, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
        .addContainerGap())
    );
    // Top to bottom: title, error label (42 px), description (48 px), comment pane (128 px), email
    // row, the checkbox sharing a baseline with the first log label, the other two log labels, a
    // 20 px gap, then the log-level line.
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(labelTitle)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(labelError, javax.swing.GroupLayout.PREFERRED_SIZE, 42, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 48, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(labelComment)
          .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 128, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel4)
          .addComponent(textEmail, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(checkBoxAddLogs)
          .addComponent(labelLog1))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(labelLog2)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(labelLog3)
        .addGap(20, 20, 20)
        .addComponent(labelCurrentLevelInfo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap(20, Short.MAX_VALUE))
    );
  }// </editor-fold>//GEN-END:initComponents

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JCheckBox checkBoxAddLogs;
  private javax.swing.JEditorPane editorComment;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel4;
  private javax.swing.JScrollPane jScrollPane2;
  private javax.swing.JLabel labelComment;
  private javax.swing.JLabel labelCurrentLevelInfo;
  private javax.swing.JLabel labelError;
  private javax.swing.JLabel labelLog1;
  private javax.swing.JLabel labelLog2;
  private javax.swing.JLabel labelLog3;
  private javax.swing.JLabel labelTitle;
  private org.zeroturnaround.jrebel.ide.common.ui.WatermarkTextField textEmail;
  // End of variables declaration//GEN-END:variables
}
