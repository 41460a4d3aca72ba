/*
 * Logs each broadcast intent it receives at info level under the tag RECEIVERKOBEIN, and does
 * nothing else.
 */
package si.alteto.kobein.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("RECEIVERKOBEIN", intent.toString());
    }}
