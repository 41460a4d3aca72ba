package si.alteto.kobein.Utils;

/**
 * ESC/POS command bytes sent to the Bluetooth printer.
 */
public class PrinterCommands {
    /**
     * ESC M 1: selects character font B, the smaller font.
     */
    public static final byte[] SELECT_FONT_B = new byte[]{0x1B, 0x4D, 0x01};
}
