package org.zeroturnaround.jrebel.ide.common.ui;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;

/**
 * A text field that shows a grey hint while it is empty and has no focus.
 */
public class WatermarkTextField extends JTextField {

  private static final long serialVersionUID = 1L;

  private String hint;

  public void setHint(String hint) {
    this.hint = hint;
    repaint();
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (hint != null && getText().isEmpty() && !hasFocus()) {
      Insets in = getInsets();
      g.setColor(getDisabledTextColor());
      g.setFont(getFont());
      g.drawString(hint, in.left + 2, in.top + g.getFontMetrics().getAscent());
    }
  }
}
