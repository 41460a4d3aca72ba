package si.alteto.kobein.Utils;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws a barcode of the given text as a black-on-white square bitmap.
 */
public class QRCodeEncoder {
    private String contents;
    private BarcodeFormat format;
    private int dimension;

    /**
     * Only the "TEXT_TYPE" type is used, for which data is encoded as given; bundle carries no
     * data for it. format is a BarcodeFormat name such as "QR_CODE", and dimension is the side of
     * the bitmap in pixels.
     */
    public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
        this.contents = data;
        this.format = BarcodeFormat.valueOf(format);
        this.dimension = dimension;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        BitMatrix result = new MultiFormatWriter().encode(contents, format, dimension, dimension);
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
