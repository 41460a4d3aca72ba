// Stand-in for the Bluetooth receipt-printer driver. No Bluetooth link is opened: OpenPrinter with
// a Bluetooth address (six hex pairs split by colons) counts as connected until close. While
// connected, everything sent to the printer is kept in order (text as UTF-8, commands as ESC/POS
// bytes) and takePrinted() reads and clears it. ImportData only fills the driver buffer; excute
// sends the buffer and ClearData empties it. What is sent while not connected is lost.
package com.RT_Printer.BluetoothPrinter.BLUETOOTH;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class BluetoothPrintDriver {
    private static boolean connected = false;
    private static StringBuilder data = new StringBuilder();
    private static ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public static synchronized boolean OpenPrinter(String btAddress) {
        connected = btAddress != null && btAddress.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
        return connected;
    }

    public static synchronized void close() {
        connected = false;
    }

    public static synchronized boolean IsNoConnection() {
        return !connected;
    }

    /**
     * Resets the printer (ESC @).
     */
    public static synchronized void Begin() {
        send(new byte[]{0x1B, 0x40});
    }

    public static synchronized void ImportData(String text) {
        data.append(text);
    }

    public static synchronized void excute() {
        send(data.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static synchronized void ClearData() {
        data.setLength(0);
    }

    /**
     * Character size (GS ! n).
     */
    public static synchronized void SetZoom(byte zoom) {
        send(new byte[]{0x1D, 0x21, zoom});
    }

    public static synchronized void printParameterSet(byte[] parameters) {
        send(parameters);
    }

    public static synchronized void printByteData(byte[] bytes) {
        send(bytes);
    }

    public static synchronized void printString(String text) {
        send(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Everything printed since the last call, in order; the record is cleared.
     */
    public static synchronized byte[] takePrinted() {
        byte[] bytes = printed.toByteArray();
        printed.reset();
        return bytes;
    }

    private static void send(byte[] bytes) {
        if (connected)
            printed.write(bytes, 0, bytes.length);
    }
}
