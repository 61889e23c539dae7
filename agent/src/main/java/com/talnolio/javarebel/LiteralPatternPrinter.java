/*
 * Appends a fixed piece of text and ignores the calendar, and length reports that text's character
 * count.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

class LiteralPatternPrinter implements OffsetPrinter {

    LiteralPatternPrinter(String pattern) {
        this.text = pattern;
    }

    public int length() {
        return text.length();
    }

    public void appendTo(StringBuffer output, Calendar calendar) {
        output.append(this.text);
    }

    private final String text;
}
