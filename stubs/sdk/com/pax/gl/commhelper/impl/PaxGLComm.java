// Stand-in for the USB comm helper's factory. This machine has no USB link: the USB host it makes
// finds no peer device, never connects, and fails every send and receive.
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.util.ArrayList;

/**
 * getInstance hands out one shared factory and ignores its context. Each createUsbHost gives a
 * new, stateless host whose setters, disconnect, reset, cancelRecv and setRecvTimeout do nothing
 * with their arguments.
 */
public class PaxGLComm {
    private static PaxGLComm instance;

    public static synchronized PaxGLComm getInstance(Context context) {
        if (instance == null)
            instance = new PaxGLComm();

        return instance;
    }

    public ICommUsbHost createUsbHost() {
        return new UsbHost();
    }

    private static class UsbHost implements ICommUsbHost {

        @Override
        public ArrayList<IUsbDeviceInfo> getPeerDevice() {
            return new ArrayList<>();
        }

        @Override
        public void setPaxSpecialDevice(boolean special) {
        }

        @Override
        public void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int endpoint) {
        }

        @Override
        public EConnectStatus getConnectStatus() {
            return EConnectStatus.DISCONNECTED;
        }

        @Override
        public void connect() throws CommException {
            throw new CommException("no USB link");
        }

        @Override
        public void disconnect() {
        }

        @Override
        public void reset() {
        }

        @Override
        public void cancelRecv() {
        }

        @Override
        public void send(byte[] data) throws CommException {
            throw new CommException("no USB link");
        }

        @Override
        public byte[] recv(int length) throws CommException {
            throw new CommException("no USB link");
        }

        @Override
        public void setRecvTimeout(int timeout) {
        }
    }
}
