// Stand-in for the USB comm helper's USB host link; only the members the tree calls.
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

public interface ICommUsbHost extends IComm {

    interface IUsbDeviceInfo {
        boolean isPaxDevice();

        UsbDevice getDevice();
    }

    ArrayList<IUsbDeviceInfo> getPeerDevice();

    void setPaxSpecialDevice(boolean special);

    void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int endpoint);
}
