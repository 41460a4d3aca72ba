// Stand-in for the card-terminal SDK's handler of the terminal link. It keeps the currency and
// the application context it is given, and answers from the USB link state in
// PaxUsbConnectionHandler. It never opens a link itself.
package com.fenlalio.slavesdk;

import android.app.Application;
import android.content.Context;

public class POSHandler {
    private static POSHandler instance;
    private static Currency currency;
    private static Context context;

    public static void setCurrency(Currency currency) {
        POSHandler.currency = currency;
    }

    public static void setApplicationContext(Application application) {
        context = application;
    }

    public static Context getContext() {
        return context;
    }

    public static synchronized POSHandler getInstance() {
        if (instance == null)
            instance = new POSHandler();

        return instance;
    }

    /**
     * True only while a terminal is connected over USB and has a printer.
     */
    public boolean hasPrinter() {
        PaxUsbConnectionHandler connection = PaxUsbConnectionHandler.getInstance();
        return connection.isConnected() && connection.mHasPrinter;
    }
}
