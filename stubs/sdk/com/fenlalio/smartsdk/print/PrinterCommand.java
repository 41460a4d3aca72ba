// Stand-in for the card-terminal SDK's print command. The app puts these in a list and turns the
// list into JSON with Gson, so an image is kept as Base64 PNG text rather than as a Bitmap.
package com.fenlalio.smartsdk.print;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class PrinterCommand {

    public enum CommandType {
        TEXT,
        FOOTER,
        IMAGE
    }

    private CommandType type;
    private String text;
    private int fontSize;
    private String image;

    public PrinterCommand(CommandType type) {
        this.type = type;
    }

    public PrinterCommand(CommandType type, String text) {
        this.type = type;
        this.text = text;
    }

    public PrinterCommand(CommandType type, String text, int fontSize) {
        this.type = type;
        this.text = text;
        this.fontSize = fontSize;
    }

    public PrinterCommand(CommandType type, Bitmap image) {
        this.type = type;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        this.image = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }
}
