package si.alteto.kobein.Utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a bitmap into ESC/POS raster data.
 */
public class BitmapUtil {

    /**
     * Returns 1 bit per pixel, the leftmost pixel in the highest bit, ceil(width / 8) bytes per
     * row and height rows, as the GS v 0 raster command expects. A pixel prints (bit 1) when it is
     * mostly opaque and darker than mid grey. Unused bits at the end of a row stay 0.
     */
    public static byte[] convert(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[bytesPerRow * height];
        int[] pixels = new int[width];

        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = pixels[x];
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    data[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
