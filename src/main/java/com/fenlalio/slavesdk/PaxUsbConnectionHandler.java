/*
 * Manages one USB link to a Pax peer device and reads framed responses from it. getInstance gives
 * the single handler, and connect finds the first Pax device on a background thread, opens it,
 * tells the listener and starts a reader thread. The reader first sends a status command, then
 * loops reading length-prefixed frames. Each frame is parsed into an MPOSResponse and passed to
 * IPPSlaveCommunication. A failed send resets all link state and reconnects, and the next reader
 * created then builds a new IPPSlaveCommunication.
 */
package com.fenlalio.slavesdk;

import android.hardware.usb.UsbDevice;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.GLCommDebug;
import com.pax.gl.commhelper.impl.PaxGLComm;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PaxUsbConnectionHandler {
    /**
     * 2 × 60 × 1000 = 120000 ms, applied as the receive timeout when the reader starts.
     */
    private static final int TRAN_TIMEOUT = 2 * 60 * 1000;
    /**
     * getInstance is synchronized, so concurrent first calls still create only one handler.
     */
    private static PaxUsbConnectionHandler instance;
    private IComm mCommunication;
    private ConnectionListener mConnectionListener;
    private UsbDevice mPaxDevice;
    private ListenMPOSData mListenThread = null;
    /**
     * Cleared by reset and by reconnecting after a disconnect. The reader recreates it when it is
     * null.
     */
    IPPSlaveCommunication mIPPSlaveCommunication = null;
    boolean mHasPrinter = true;
    private ICommUsbHost mManager;

    /**
     * Private, so instances come only from getInstance. GLComm debug output is switched off here.
     */
    private PaxUsbConnectionHandler() {
        mManager = PaxGLComm.getInstance(POSHandler.getContext()).createUsbHost();
        GLCommDebug.setDebugLevel(GLCommDebug.EDebugLevel.DEBUG_LEVEL_NONE);
    }

    void setConnectionListener(ConnectionListener mConnectionListener) {
        this.mConnectionListener = mConnectionListener;
    }

    public synchronized static PaxUsbConnectionHandler getInstance() {
        if (instance == null)
            instance = new PaxUsbConnectionHandler();

        return instance;
    }

    /**
     * Leaves mPaxDevice null when no peer is reported or none is flagged as a Pax device.
     * Otherwise it holds the first flagged one.
     */
    private void getPeerDevice() {
        mPaxDevice = null;

        ArrayList<ICommUsbHost.IUsbDeviceInfo> result = mManager.getPeerDevice();
        if (result.size() == 0)
            return;

        for (int i = 0; i < result.size(); i++) {
            if (result.get(i).isPaxDevice()) {
                mPaxDevice = result.get(i).getDevice();
                break;
            }
        }
    }

    /**
     * Returns at once and does the work on a new thread. Callers learn of success only through
     * onConnected.
     */
    void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // After a dropped link, clearing the reader and slave objects lets
                // listenDataThread start a fresh reader below.
                if (mCommunication != null && mCommunication.getConnectStatus() == IComm.EConnectStatus.DISCONNECTED) {
                    mListenThread = null;
                    mIPPSlaveCommunication = null;
                    mManager = PaxGLComm.getInstance(POSHandler.getContext()).createUsbHost();
                }

                getPeerDevice();

                // With no Pax device the thread ends quietly and the listener is not called.
                if (mPaxDevice == null) {
                    return;
                }

                mManager.setPaxSpecialDevice(true);
                mManager.setUsbDevice(mPaxDevice, mPaxDevice.getInterface(0), 0xff);
                mCommunication = mManager;
                try {
                    mCommunication.connect();
                    if (mConnectionListener != null)
                        mConnectionListener.onConnected(null);
                    // Reached only if connect did not throw. A CommException skips both the
                    // listener call and the reader.
                    listenDataThread();
                } catch (CommException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Any exception, not only CommException, is caught and logged, and triggers reset and a new
     * connect. The caller never sees it.
     */
    void send(byte[] data) throws CommException {
        try {
            mCommunication.send(data);
        } catch (Exception e) {
            e.printStackTrace();
            reset();
            connect();
        }
    }

    private void disconnect() {
        try {
            mCommunication.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Afterwards isConnected is false, and the next listenDataThread call builds a new reader
     * because mListenThread is null.
     */
    private void reset() {
        try {
            mCommunication.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mCommunication = null;
        mListenThread = null;
        mIPPSlaveCommunication = null;
        mManager = PaxGLComm.getInstance(POSHandler.getContext()).createUsbHost();
    }

    private void cancelReceive() {
        mCommunication.cancelRecv();
    }

    boolean isConnected() {
        return mCommunication != null && mCommunication.getConnectStatus() == IComm.EConnectStatus.CONNECTED;
    }

    /**
     * Decodes only the first length bytes as UTF-8 and replaces characters outside the listed set
     * with '*' before logging.
     */
    private void printResponse(byte[] data, int length) {
        byte[] trimmedData = new byte[length];
        System.arraycopy(data, 0, trimmedData, 0, length);

        String responseString = "";
        try {
            responseString = new String(trimmedData, "UTF-8");
            responseString = responseString.replaceAll("[^\\dA-Za-z=><.,:;%#$&*-+!@^()\"{} ]", "*");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Logger.log("MPOS RESPONSE", responseString);
    }

    /**
     * Synchronized, so one reader is started for each time mListenThread is cleared.
     */
    private synchronized void listenDataThread() {
        if (mListenThread == null) {
            mListenThread = new ListenMPOSData();
            mListenThread.start();
        }
    }

    private class ListenMPOSData extends Thread {
        /**
         * Runs on the calling thread before start. It waits 350 ms, marks the terminal not ready
         * and sends a status command before any reading begins. An interrupted sleep skips the
         * flag and the command.
         */
        public ListenMPOSData() {
            try {
                if (mIPPSlaveCommunication == null)
                    mIPPSlaveCommunication = new IPPSlaveCommunication();

                Thread.sleep(350);
                Utils.mTerminalReady = false;
                new CommandGetStatus().sendCommand();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            try {
                byte[] data = new byte[4096];
                mCommunication.setRecvTimeout(TRAN_TIMEOUT);
                byte[] received = null;
                int size = 0;
                int length = 0;

                // Each frame starts with a two-byte hex length that counts the length bytes too
                while (true) {
                    received = mCommunication.recv(2);
                    if (received.length > 0) {
                        // The header may arrive split over several reads. length counts header
                        // bytes gathered so far and is capped at 2.
                        int headerCount = Math.min(received.length, 2 - length);
                        System.arraycopy(received, 0, data, length, headerCount);
                        length = length + headerCount;
                        if (length == 2) {
                            // The first four characters of ByteArray.bytesToHex(data) are read as
                            // base 16. If those characters are "001A", size is 26: 2 header bytes
                            // plus 24 body bytes.
                            size = Integer.parseInt(ByteArray.bytesToHex(data).substring(0, 4), 16);
                            // A size of 0 or 1 cannot even cover its own header, so it is dropped
                            // and header reading starts over.
                            if (size < length) {
                                length = 0;
                                continue;
                            }
                            // Frames over 4096 bytes get an exact-size buffer, with the header
                            // bytes copied in.
                            if (size > data.length) {
                                byte[] frame = new byte[size];
                                System.arraycopy(data, 0, frame, 0, length);
                                data = frame;
                            }
                            // Keeps asking for the remaining bytes until the frame is full or a
                            // read returns nothing.
                            do {
                                received = mCommunication.recv(size - length);
                                int count = Math.min(received.length, size - length);
                                System.arraycopy(received, 0, data, length, count);
                                length += count;
                            } while (received.length > 0 && length < size);
                            printResponse(data, length);
                            MPOSResponse mposMessage = MPOSResponse.Parse(data, 2, length);
                            // Resets the counters for the next frame. The fresh buffer below also
                            // drops any enlarged one.
                            length = 0;
                            if (mIPPSlaveCommunication == null)
                                mIPPSlaveCommunication = new IPPSlaveCommunication();

                            mIPPSlaveCommunication.processData(mposMessage);
                            data = new byte[4096];
                        }


                    } else {
                        // An empty header read pauses 200 ms before polling again.
                        Thread.sleep(200);
                    }
                }

            } catch (Exception e) {
                // Any exception ends the loop and the thread. mListenThread stays set, so
                // listenDataThread starts no new reader until reset or a reconnect clears it.
                e.printStackTrace();
            }
        }
    }


}
