/*
 * Builds a receipt as one string of printer directives, each a 0x0C byte followed by a
 * two-character code and a value. Every row ends with 0x0A, and getReceiptData returns the text
 * accumulated so far.
 */
package com.fenlalio.slavesdk;

public class ReceiptData {
    private String mReceiptData = "";
    private static final byte[] ESCAPE = {0x0c};
    private static final byte[] NEW_LINE = {0x0A};
    private static final String SET_ALIGN = "02";
    private static final String SET_FONT = "01";
    private static final String SET_LOGO = "03";

    public void addLogo(int index) {
        // The index is appended in decimal, so index 3 adds 0x0C, "033" and a newline.
        mReceiptData += new String(ESCAPE) + SET_LOGO + index + new String(NEW_LINE);
    }

    public void addRow(String text, Align align, FontSize fontSize) {
        String alignString = "";
        String fontString = "";

        if (align == Align.LEFT)
            alignString = new String(ESCAPE) + SET_ALIGN + "1";
        else if (align == Align.CENTER)
            alignString = new String(ESCAPE) + SET_ALIGN + "2";
        else if (align == Align.RIGHT)
            alignString = new String(ESCAPE) + SET_ALIGN + "3";

        // Each size emits two font directives: codes 1 and 2 for SINGLE, 3 and 4 for DOUBLE. A
        // null align or size adds no directive, so CENTER and DOUBLE with "Hi" give
        // "\f022\f013\f014Hi\n".
        if (fontSize == FontSize.SINGLE)
            fontString = new String(ESCAPE) + SET_FONT + "1" + new String(ESCAPE) + SET_FONT + "2";
        else if (fontSize == FontSize.DOUBLE)
            fontString = new String(ESCAPE) + SET_FONT + "3" + new String(ESCAPE) + SET_FONT + "4";


        mReceiptData += alignString + fontString + text + new String(NEW_LINE);
    }

    public void addEmptyRow() {
        mReceiptData += new String(NEW_LINE);
    }

    String getReceiptData() {
        return mReceiptData;
    }

    public enum FontSize {
        SINGLE,
        DOUBLE
    }

    public enum Align {
        LEFT,
        CENTER,
        RIGHT
    }
}
