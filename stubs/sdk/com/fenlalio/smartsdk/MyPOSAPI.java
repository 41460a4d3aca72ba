// Stand-in for the card-terminal SDK's entry points. This machine has no card terminal: nothing
// is registered and no payment screen is started. A print broadcast is sent as a plain broadcast.
package com.fenlalio.smartsdk;

import android.app.Activity;
import android.content.Intent;

public class MyPOSAPI {

    /**
     * No terminal reports its information here, so the listener is never called.
     */
    public static void registerPOSInfo(Activity activity, OnPOSInfoListener listener) {
    }

    /**
     * No terminal takes the payment here: nothing is started and no result comes back for
     * requestCode.
     */
    public static void openPaymentActivity(Activity activity, MyPOSPayment payment, int requestCode) {
    }

    public static void sendExplicitBroadcast(Activity activity, Intent intent) {
        activity.sendBroadcast(intent);
    }
}
