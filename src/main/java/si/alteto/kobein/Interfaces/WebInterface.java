/*
 * Calls the point-of-sale REST backend over HTTPS for login, reference data, orders on tables,
 * customers, closures and back-office edits. Each public method starts an AsyncTask. Its
 * doInBackground builds the URL from the selected location id, sends the bearer token (both read
 * through diData), reads the body from the input or error stream and parses it as JSON. A 200
 * usually writes results to the local store through diData and returns the JSON; any other status
 * puts the parsed body into the method's own Message and returns null. onPostExecute turns that
 * into RESULT_OK or RESULT_ERROR for the callback, and login must run first because it stores the
 * token and location settings that later calls read.
 */
package si.alteto.kobein.Interfaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import si.alteto.kobein.Models.CashRegister;
import si.alteto.kobein.Models.User;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import javax.net.ssl.HttpsURLConnection;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import java.net.URLEncoder;
import si.alteto.kobein.Models.Customer;
import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Models.Order;
import si.alteto.kobein.Models.Item;
import si.alteto.kobein.Models.Table;
import si.alteto.kobein.Utils.Constants;
import si.alteto.kobein.Models.Group;
import si.alteto.kobein.Models.Product;
import si.alteto.kobein.Models.Tax;
import si.alteto.kobein.Models.Unit;
import si.alteto.kobein.Models.Payment;
import java.net.HttpURLConnection;
import si.alteto.kobein.Models.ClosurePaymentType;

/**
 * Keeps no per-request state beyond its two fields: each call creates its own Message and
 * AsyncTask. Ordering between calls, as in refreshAll, comes from starting the next call inside
 * the previous call's callback.
 */
public class WebInterface {

    /**
     * Gateway to preferences, network state and the local database. Requests read the token, the
     * location id list and the selected location index from it, and successful responses are
     * written back through it, so its stored values decide which location the location-based
     * requests target.
     */
    private DataInterface diData;
    /**
     * Read only by the two login calls, to look up the installed app's versionCode for the request
     * body.
     */
    private Context context;

    /**
     * Only stores the two collaborators; no request starts here.
     */
    public WebInterface(Context this_context, DataInterface this_diData) {
        context = this_context;
        diData = this_diData;
    }


    /**
     * Checks the cash register's offline settings, shows the matching dialogs,
     * and then loads the reference data in sequence.
     */
    public void refreshAll(final Activity activity, final Handler.Callback callback) {
        // The offline checks run inside this try. An exception from them is printed and execution
        // continues with the network check after the block, so a check that throws does not stop
        // the download chain.
        try{
            // Registers kept in preferences. The loop runs its checks only for the entry whose id
            // equals the stored cash register id, so when no entry matches, none of these dialogs
            // appear.
            final ArrayList<CashRegister> allCashRegisters = diData.preferencesGetAllCashRegisters();

            for(int i=0; i < allCashRegisters.size(); i++) {
                if(allCashRegisters.get(i).getId().equals(diData.preferencesGetCashRegisterId())) {

                    allCashRegisters.get(i).getOfflineCode();

                    allCashRegisters.get(i).getOfflineCode().length();

                    allCashRegisters.get(i).getOfflineCode().equals(diData.preferencesGetOfflineCode().toString());

                    Log.i("$$$$$$",allCashRegisters.get(i).getOfflineCode() +" "+diData.preferencesGetOfflineCode().toString());

                    // A single-device register with no offline code cannot belong to this device.
                    // Each blocking branch shows its dialog, reports RESULT_ERROR to the callback
                    // at once without waiting for the dialog to close, and returns, so one call
                    // shows at most one dialog.
                    if(allCashRegisters.get(i).getSingleDevice() && allCashRegisters.get(i).getOfflineCode() == null) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        alertDialogBuilder.setMessage("Ta blagajna je namenjena uporabi brez internetne povezave na drugi napravi ("+allCashRegisters.get(i).getName()+")");
                        alertDialogBuilder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        Message message = new Message();
                        message.what = Constants.RESULT_ERROR;
                        callback.handleMessage(message);
                        return;
                    }

                    // The offline code is set but differs from the code stored on this device, so
                    // the register belongs to another device; the same dialog and RESULT_ERROR
                    // follow.
                    if(allCashRegisters.get(i).getSingleDevice() && allCashRegisters.get(i).getOfflineCode() != null && !allCashRegisters.get(i).getOfflineCode().equals(diData.preferencesGetOfflineCode().toString())) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        alertDialogBuilder.setMessage("Ta blagajna je namenjena uporabi brez internetne povezave na drugi napravi ("+allCashRegisters.get(i).getName()+")");
                        alertDialogBuilder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        Message message = new Message();
                        message.what = Constants.RESULT_ERROR;
                        callback.handleMessage(message);
                        return;
                    }

                    // The codes match, so this is the register's own device, but offline mode is
                    // off. The dialog offers to turn it on, yet RESULT_ERROR has already been
                    // sent, so the new setting takes effect only when refreshAll runs again.
                    if(allCashRegisters.get(i).getSingleDevice() && allCashRegisters.get(i).getOfflineCode().equals(diData.preferencesGetOfflineCode().toString()) && !diData.preferencesGetOfflineCheckBox()) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        alertDialogBuilder.setMessage("Ta blagajna je namenjena uporabi brez internetne povezave na dotični napravi, sicer način za brez interneta je izklopljen. Želite vklopiti način?");
                        alertDialogBuilder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Only the preference changes here; the dialog starts no
                                        // refresh and sends nothing to the callback.
                                        diData.preferencesSetOfflineCheckBox(true);
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("NE", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        Message message = new Message();
                        message.what = Constants.RESULT_ERROR;
                        callback.handleMessage(message);
                        return;
                    }

                    if(allCashRegisters.get(i).getSingleDevice() && !diData.preferencesGetOfflineCheckBox()) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        alertDialogBuilder.setMessage("Ta blagajna je namenjena uporabi brez internetne povezave na drugi napravi ("+allCashRegisters.get(i).getName()+")");
                        alertDialogBuilder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        Message message = new Message();
                        message.what = Constants.RESULT_ERROR;
                        callback.handleMessage(message);
                        return;
                    }

                    // Offline mode is on, but the register ident saved as this device's offline
                    // register differs from this register's ident, and without network the
                    // mismatch cannot be resolved, so sign-in is refused.
                    if(allCashRegisters.get(i).getSingleDevice() && diData.preferencesGetOfflineCheckBox() && !diData.preferencesGetOfflineCashRegister().equals(allCashRegisters.get(i).getIdent()) && !diData.isNetworkAvailable()) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        alertDialogBuilder.setMessage("Ta blagajna je namenjena uporabi brez internetne povezave na drugi napravi ("+allCashRegisters.get(i).getName()+")");
                        alertDialogBuilder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        Message message = new Message();
                        message.what = Constants.RESULT_ERROR;
                        callback.handleMessage(message);
                        return;
                    }
                }
            }

            // Second pass, run only with offline mode switched on: checks that the selected
            // register may be used in that mode on this device.
            if(diData.preferencesGetOfflineCheckBox()) {
                for(int i=0; i < allCashRegisters.size(); i++) {
                    if(allCashRegisters.get(i).getId().equals(diData.preferencesGetCashRegisterId())) {
                        // Blocked when the register is not single-device, or when its offline code
                        // is set and differs from this device's code. For a single-device register
                        // with a null offline code this condition is false and the else-branch is
                        // tried.
                        if(!allCashRegisters.get(i).getSingleDevice() || (allCashRegisters.get(i).getOfflineCode() != null && !allCashRegisters.get(i).getOfflineCode().equals(diData.preferencesGetOfflineCode().toString()))) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                            alertDialogBuilder.setTitle("Ta naprava je namenjena uporabi brez internetne povezave, na to blagajno se ne morete vpisati.");
                            alertDialogBuilder.setMessage("Želite izklopiti nastavitev v napravi?");
                            alertDialogBuilder.setPositiveButton("Da",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Answering yes switches offline mode off and clears
                                            // the saved offline register ident, so the next
                                            // refreshAll takes the online path. RESULT_ERROR has
                                            // still been reported for this call.
                                            diData.preferencesSetOfflineCheckBox(false);
                                            diData.preferencesSetOfflineCashRegister("");
                                            dialog.cancel();
                                        }
                                    });
                            alertDialogBuilder.setNegativeButton("Ne",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                            Message message = new Message();
                            message.what = Constants.RESULT_ERROR;
                            callback.handleMessage(message);
                            return;
                        } else if(!diData.isNetworkAvailable() && allCashRegisters.get(i).getSingleDevice() && allCashRegisters.get(i).getOfflineCode() != null && allCashRegisters.get(i).getOfflineCode().equals(diData.preferencesGetOfflineCode().toString())) {
                            final ArrayList<String> usersInDevice = diData.preferencesGetUsersInDevice();

                            // true once the current user has already signed in on this device
                            boolean knownUser = false;
                            // With an empty user list the loop never runs and knownUser stays
                            // false, so the sign-in is blocked. The contains() result is the same
                            // on every pass.
                            for(int j=0; j <usersInDevice.size(); j++) {
                                if(usersInDevice.contains(diData.preferencesGetUsername())) {
                                    knownUser = true;
                                }
                            }

                            if(!knownUser) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                                alertDialogBuilder.setMessage("Ta blagajna je namenjena uporabi brez internetne povezave. Prvo prijavo morate narediti z internetno povezavo da se vsi podatki prenesejo (za vsakega uporabnika).");
                                alertDialogBuilder.setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                                Message message = new Message();
                                message.what = Constants.RESULT_ERROR;
                                callback.handleMessage(message);
                                return;
                            }
                        }
                    }
                }
            }


            // Offline mode, no network and at least one known register: reports RESULT_OK without
            // any request, so the app works from data stored by an earlier online refresh.
            if(!diData.isNetworkAvailable() && diData.preferencesGetOfflineCheckBox() && allCashRegisters.size() > 0) {
                Message message = new Message();
                message.what = Constants.RESULT_OK;
                callback.handleMessage(message);
                return;
            } else {
                // With network, or with offline mode off, the current register ident is saved as
                // the device's offline register if none is saved yet; the offline check above
                // compares against this value on later starts. An ident already saved is not
                // overwritten.
                if (diData.preferencesGetOfflineCashRegister().equals("")) {
                    diData.preferencesSetOfflineCashRegister(diData.preferencesGetCashRegisterIdent());
                }
            }
        } catch(Exception e) {
            // Only printed; control goes on to the network check below and then, if that passes,
            // to the downloads.
            e.printStackTrace();
        }

        // No network and offline mode off: reports RESULT_OK without downloading anything, leaving
        // stored data as it is.
        if(!diData.isNetworkAvailable() && !diData.preferencesGetOfflineCheckBox()) {
            Message message = new Message();
            message.what = Constants.RESULT_OK;
            callback.handleMessage(message);
            return;
        }

        // Download chain in order: tables, groups, units, taxes, payments, customers, orders on
        // tables, users. A failure of tables or groups stops the chain and is passed to the
        // caller; from units on, each step starts the next whatever its own result was.
        getTables(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.what == Constants.RESULT_OK) {
                    // The next step is posted to a new Handler with a delay instead of being
                    // called directly. The Handler binds to the Looper of the thread running this
                    // callback, which is the thread that ran onPostExecute.
                    Runnable groupsRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Groups must load before units and taxes: getGroups deletes the
                            // stored units and taxes along with products, and the next two steps
                            // refill them.
                            getGroups(new Handler.Callback() {
                                @Override

                                public boolean handleMessage(Message msg) {
                                    if(msg.what == Constants.RESULT_OK) {
                                        Runnable unitsRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                // The units result is never inspected, so taxes load
                                                // even if units failed.
                                                getUnits(new Handler.Callback() {
                                                    @Override
                                                    public boolean handleMessage(Message msg) {
                                                        Runnable taxesRunnable = new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                getTaxes(new Handler.Callback() {
                                                                    @Override
                                                                    public boolean handleMessage(Message msg) {
                                                                        Runnable paymentsRunnable = new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                getPayments(new Handler.Callback() {
                                                                                    @Override
                                                                                    public boolean handleMessage(Message msg) {
                                                                                        Runnable customersRunnable = new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                getCustomers(new Handler.Callback() {
                                                                                                    @Override
                                                                                                    public boolean handleMessage(Message msg) {
                                                                                                        Runnable ordersRunnable = new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {
                                                                                                                // A null table id asks for the orders on all tables.
                                                                                                                // When table sync is off for the location, the
                                                                                                                // callback gets RESULT_OK with an empty array at
                                                                                                                // once and no request is made.
                                                                                                                getOrdersOnTables(null, new Handler.Callback() {
                                                                                                                    @Override
                                                                                                                    public boolean handleMessage(Message msg) {
                                                                                                                        Runnable usersRunnable = new Runnable() {
                                                                                                                            @Override
                                                                                                                            public void run() {
                                                                                                                                // Last step. Its list is used to update data kept
                                                                                                                                // about the logged-in user, and its message is what
                                                                                                                                // the caller finally receives.
                                                                                                                                getUsers(new Handler.Callback() {
                                                                                                                                    @Override
                                                                                                                                    public boolean handleMessage(Message msg) {

                                                                                                                                        try {
                                                                                                                                            if (msg.what == Constants.RESULT_OK) {
                                                                                                                                                // On RESULT_OK getUsers puts the parsed JSONArray in
                                                                                                                                                // obj. The cast sits inside the outer try, so an
                                                                                                                                                // unexpected type is only printed and the chain
                                                                                                                                                // still completes.
                                                                                                                                                JSONArray allUsersJson = (JSONArray) msg.obj;
                                                                                                                                                for (int i = 0; i < allUsersJson.length(); i++) {
                                                                                                                                                    try {
                                                                                                                                                        User user = ModelFromJsonInterface.getUser(allUsersJson.getJSONObject(i));
                                                                                                                                                        // Only an active user whose username equals the
                                                                                                                                                        // stored username is used, and the first such match
                                                                                                                                                        // ends the loop. If none matches, nothing is stored.
                                                                                                                                                        if (user.getActive_record() && user.getUsername().equals(diData.preferencesGetUsername())) {
                                                                                                                                                            diData.preferencesSetUserTaxNumber(user.getTax_number());
                                                                                                                                                            // Username, password and user id come from
                                                                                                                                                            // preferences; tax number and names come from the
                                                                                                                                                            // server record.
                                                                                                                                                            diData.preferencesSetUserInDevice(diData.preferencesGetUsername(), diData.preferencesGetPassword(), user.getTax_number(), user.getFirst_name(), user.getLast_name(), diData.preferencesGetUserId());
                                                                                                                                                            break;
                                                                                                                                                        }
                                                                                                                                                    } catch (JSONException e) {
                                                                                                                                                        e.printStackTrace();
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        } catch (Exception e) {
                                                                                                                                            e.printStackTrace();
                                                                                                                                        }

                                                                                                                                        // The sync time is set whatever the users result
                                                                                                                                        // was, including after failures in the steps from
                                                                                                                                        // units to orders.
                                                                                                                                        diData.preferencesSetLastSync(System.currentTimeMillis());

                                                                                                                                        // The caller receives the users message, so
                                                                                                                                        // RESULT_OK here means the users request succeeded,
                                                                                                                                        // not that every step of the chain did.
                                                                                                                                        callback.handleMessage(msg);
                                                                                                                                        return false;
                                                                                                                                    }
                                                                                                                                });
                                                                                                                            }
                                                                                                                        };

                                                                                                                        new Handler().postDelayed(usersRunnable, 50);
                                                                                                                        return false;
                                                                                                                    }
                                                                                                                });
                                                                                                            }
                                                                                                        };

                                                                                                        new Handler().postDelayed(ordersRunnable, 50);
                                                                                                        return false;
                                                                                                    }
                                                                                                });
                                                                                            }
                                                                                        };

                                                                                        new Handler().postDelayed(customersRunnable, 100);
                                                                                        return false;
                                                                                    }
                                                                                });
                                                                            }
                                                                        };

                                                                        new Handler().postDelayed(paymentsRunnable, 100);
                                                                        return false;
                                                                    }
                                                                });
                                                            }
                                                        };

                                                        new Handler().postDelayed(taxesRunnable, 100);
                                                        return false;
                                                    }
                                                });
                                            }
                                        };

                                        // 150 ms before units. The delays along the chain are 200,
                                        // 150, 100, 100, 100, 50 and 50 ms.
                                        new Handler().postDelayed(unitsRunnable, 150);
                                    } else {
                                        // Groups failed: the chain stops and the groups error
                                        // message goes to the caller.
                                        callback.handleMessage(msg);
                                    }

                                    return false;
                                }
                            });
                        }
                    };

                    // Groups start 200 ms after the tables reply.
                    new Handler().postDelayed(groupsRunnable, 200);
                } else {
                    // Tables failed: nothing else is downloaded and the caller gets the tables
                    // error.
                    callback.handleMessage(msg);
                }

                return false;
            }
        });
    }

    /**
     * Posts the app version and both credentials to the login endpoint, stores the returned user data
     * and reports the parsed response (or the failure) through the callback.
     * @param username The username supplied by the user
     * @param password The password supplied by the user
     * @param rememberUserInDevice Not used by this call
     * @param promise Callback handler
     */
    public void getApiTokenWithUsernameAndPassword(final String username,final String password,final boolean rememberUserInDevice,final Handler.Callback promise) {
        // Shared between the background thread and onPostExecute. On a non-200 reply
        // doInBackground puts the parsed error body here and returns null, and onPostExecute keeps
        // that body rather than replacing it.
        final Message responseMessage = new Message();
        Log.i("up","u"+username);
        // The Handler.Callback varargs are never read; the task reaches the caller through the
        // captured promise.
        new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    URL url = null;
                    HttpsURLConnection urlConnection = null;
                    // The login request carries no bearer token; the token comes back in the reply
                    // and is stored below.
                    url = new URL("https://pos.vendor.example/api/v1/login");
                    urlConnection = (HttpsURLConnection) url .openConnection();
                    urlConnection.setRequestProperty("Accept-Charset", "utf-8");
                    urlConnection.setRequestMethod("POST");
                    // Stays -1 when the package lookup fails and is then sent as the string "-1";
                    // otherwise the installed versionCode is sent as text, e.g. 42 as "42".
                    Integer version_android = -1;
                    try {
                        version_android = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("username",username);
                    jsonParam.put("password",password);
                    jsonParam.put("version_android",version_android.toString());
                    urlConnection.setDoInput (true);
                    urlConnection.setDoOutput (true);
                    // The fixed length is the byte count of the same toString().getBytes() call
                    // used for the write, so declared and sent lengths match; both use the
                    // platform default charset.
                    urlConnection.setFixedLengthStreamingMode(jsonParam.toString().getBytes().length);
                    //make some HTTP header nicety
                    urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                    os.write(jsonParam.toString().getBytes());
                    os.flush();

                    if (urlConnection != null) {
                        Integer responseCode = -1;
                        JSONObject out = null;
                        InputStream in = null;
                        try {
                            try {
                                in = new BufferedInputStream(urlConnection.getInputStream());
                            } catch(IOException e) {
                                // non-2xx responses carry their body in the error stream
                                try {
                                    in = new BufferedInputStream(urlConnection.getErrorStream());
                                } catch(Exception errorStreamError) {
                                    errorStreamError.printStackTrace();
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                            // The status is read after a stream is opened. For a non-2xx reply
                            // getInputStream throws and the error stream supplies the body
                            // instead.
                            responseCode = urlConnection.getResponseCode();
                            // With no stream at all the body defaults to "{}", so the parse below
                            // still succeeds.
                            String output = "{}";
                            if(in != null) {
                                output = IOUtils.toString(in, "UTF-8");
                            }
                            Log.i("WEB RESPONSE TOKEN:",responseCode.toString());
                            // A body that is not a JSON object throws here. The catch below
                            // returns the exception, and onPostExecute reports RESULT_ERROR with
                            // that exception in obj.
                            out = new JSONObject(output);
                            // Any status other than 200, e.g. 401 or 500, clears the stored
                            // username and password before the error is reported.
                            if(responseCode != 200) {
                                diData.preferencesSetPassword("");
                                diData.preferencesSetUsername("");
                                responseMessage.obj = out;
                                // Null marks failure; onPostExecute then keeps the error body
                                // already stored in the message.
                                return null;
                            }
                            try {
                                // Locations are stored in their own try, so a missing list does
                                // not stop the token and user fields below from being saved.
                                diData.preferencesSetLocations(out.getJSONObject("user").getJSONArray("locations"));
                            } catch (Exception locationsError) {
                                locationsError.printStackTrace();
                            }
                            try {
                                // Stores the typed password but the username returned by the
                                // server. If a key below is missing, the remaining assignments of
                                // this block are skipped, yet the parsed body is still returned
                                // and the call reports RESULT_OK.
                                diData.preferencesSetPassword(password);
                                diData.preferencesSetToken(out.getJSONObject("token").getString("token"));
                                diData.preferencesSetUserId(out.getJSONObject("user").getString("id"));
                                diData.preferencesSetAccountId(out.getJSONObject("user").getString("account_id"));
                                diData.preferencesSetUserFirstname(out.getJSONObject("user").getString("first_name"));
                                diData.preferencesSetUserLastname(out.getJSONObject("user").getString("last_name"));
                                diData.preferencesSetUsername(out.getJSONObject("user").getString("username"));
                                diData.preferencesSetClosures(out.getJSONObject("user").getJSONArray("closures"));
                                try {
                                    // Each location's table refresh interval is reset to 0 ms,
                                    // then taken from "tables-refresh-intervals" when that object
                                    // has the location id as a key. Example: {"7":"15000"} gives
                                    // 15000 ms for location 7 and 0 for the rest.
                                    for(int i=0;i<out.getJSONObject("user").getJSONArray("locations").length();++i) {
                                        Integer location_id = out.getJSONObject("user").getJSONArray("locations").getJSONObject(i).getInt("id");
                                        diData.preferencesSetSyncMillis(location_id.toString(),0L);
                                        if(out.has("tables-refresh-intervals") && out.getJSONObject("tables-refresh-intervals").has(location_id.toString())) {
                                            // The value is read as a string and converted, so a
                                            // JSON number works too, but a fraction such as "1.5"
                                            // throws and ends the loop for the remaining
                                            // locations.
                                            Long ms = Long.valueOf(out.getJSONObject("tables-refresh-intervals").getString(location_id.toString()));
                                            diData.preferencesSetSyncMillis(location_id.toString(),ms);
                                        }
                                    }
                                } catch (Exception syncMillisError) {
                                    syncMillisError.printStackTrace();
                                }
                                try {
                                    for (int i = 0; i < out.getJSONObject("user").getJSONArray("locations").length(); ++i) {
                                        JSONObject t = out.getJSONObject("user").getJSONArray("locations").getJSONObject(i);
                                        Integer location_id = t.getInt("id");
                                        // The location's addons are cleared first, so a location
                                        // with no "addons" setting ends with an empty string; if
                                        // several entries are named "addons", the last one wins.
                                        diData.preferencesSetAddons(location_id.toString(),"");
                                        for(int j=0;j<t.getJSONArray("settings").length();++j) {
                                            JSONObject addonData = t.getJSONArray("settings").getJSONObject(j);
                                            // Entries without a name are skipped here, whereas in
                                            // the sync-settings loop below a missing name throws.
                                            if(!addonData.has("name"))continue;
                                            if(!addonData.getString("name").equals("addons"))continue;
                                            diData.preferencesSetAddons(location_id.toString(), addonData.getString("value"));
                                        }
                                    }
                                } catch (Exception addonsError) {
                                    addonsError.printStackTrace();
                                }
                                try {
                                    // Analytics default to hidden and are shown only when a user
                                    // setting named "show-analytics" has value 1; a missing
                                    // settings array leaves them hidden.
                                    diData.preferencesSetShowAnalytics(false);
                                    for(int s=0;s<out.getJSONObject("user").getJSONArray("settings").length();++s) {
                                        JSONObject t = out.getJSONObject("user").getJSONArray("settings").getJSONObject(s);
                                        if (t.getString("name").equals("show-analytics") && t.getInt("value") == 1) {
                                            diData.preferencesSetShowAnalytics(true);
                                            break;
                                        }
                                    }
                                } catch (Exception analyticsError) {
                                    analyticsError.printStackTrace();
                                }
                                try {
                                    for(int i=0;i<out.getJSONObject("user").getJSONArray("locations").length();++i) {
                                        JSONObject t = out.getJSONObject("user").getJSONArray("locations").getJSONObject(i);
                                        Integer location_id = t.getInt("id");
                                        // Both per-location flags start false and become true only
                                        // when the matching setting has value 1, e.g.
                                        // {"name":"sync-tables","value":1}. An entry lacking name
                                        // or value throws and ends the loop, so later locations
                                        // keep whatever was stored before.
                                        diData.preferencesSetSyncTables(location_id.toString(),false);
                                        diData.preferencesSetDisabledPreview(location_id.toString(),false);
                                        for(int j=0;j<t.getJSONArray("settings").length();++j) {
                                            JSONObject syncSettings = t.getJSONArray("settings").getJSONObject(j);
                                            if(syncSettings.getString("name").equals("sync-tables") && syncSettings.getInt("value") == 1) {
                                                diData.preferencesSetSyncTables(location_id.toString(),true);
                                            } else if(syncSettings.getString("name").equals("preview-data-disabled") && syncSettings.getInt("value") == 1) {
                                                diData.preferencesSetDisabledPreview(location_id.toString(),true);
                                            }
                                        }
                                    }
                                } catch (Exception syncSettingsError) {
                                    syncSettingsError.printStackTrace();
                                }
                                // With exactly one location it is selected automatically; with
                                // several, the stored selection index is kept as it was.
                                if(diData.preferencesGetLocationsIds().length == 1) {
                                    diData.preferencesSetSelectedLocationIndex(0);
                                }
                            } catch (Exception userDataError) {
                                userDataError.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Reading or parsing failed: the exception becomes the result and is
                            // reported as RESULT_ERROR.
                            return e;
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // The parsed reply; onPostExecute reports it as RESULT_OK even if some of
                        // the stores above failed.
                        return out;
                    }
                    return "Response is null!";
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }
            @Override
            protected void onPostExecute(Object result) {
                // Runs on the main thread after the background work. Success requires a
                // JSONObject; otherwise obj holds the stored error body if there is one, else the
                // returned exception or message.
                if(result != null && result instanceof JSONObject) {
                    responseMessage.what = Constants.RESULT_OK;
                    responseMessage.obj = result;
                    promise.handleMessage(responseMessage);
                } else {
                    responseMessage.what = Constants.RESULT_ERROR;
                    if(responseMessage.obj == null && result != null) {
                        responseMessage.obj = result;
                    }
                    promise.handleMessage(responseMessage);
                }
            }
        }.execute(null,null,null);
    }

    /**
     * Admin variant of the login call that also checks the logged-in user's role for sysadmin or developer access.
     * @param username The username supplied by the user
     * @param password The password supplied by the user
     * @param promise Callback handler
     */
    public void getAdminLoginWithUsernameAndPassword(final String username,final String password,final Handler.Callback promise) {
        // Filled on a non-200 reply, but onPostExecute overwrites it because that path returns
        // Boolean false.
        final Message responseMessage = new Message();
        new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    URL url = null;
                    HttpsURLConnection urlConnection = null;
                    // Same endpoint and body as the regular login, but this call stores no token
                    // or user data.
                    url = new URL("https://pos.vendor.example/api/v1/login");
                    urlConnection = (HttpsURLConnection) url .openConnection();
                    urlConnection.setRequestProperty("Accept-Charset", "utf-8");
                    urlConnection.setRequestMethod("POST");
                    Integer version_android = -1;
                    try {
                        version_android = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("username",username);
                    jsonParam.put("password",password);
                    jsonParam.put("version_android",version_android.toString());
                    urlConnection.setDoInput (true);
                    urlConnection.setDoOutput (true);
                    urlConnection.setFixedLengthStreamingMode(jsonParam.toString().getBytes().length);
                    //make some HTTP header nicety
                    urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                    os.write(jsonParam.toString().getBytes());
                    os.flush();

                    if (urlConnection != null) {
                        Integer responseCode = -1;
                        JSONObject out = null;
                        InputStream in = null;
                        try {
                            try {
                                in = new BufferedInputStream(urlConnection.getInputStream());
                            } catch(IOException e) {
                                // non-2xx responses carry their body in the error stream
                                try {
                                    in = new BufferedInputStream(urlConnection.getErrorStream());
                                } catch(Exception errorStreamError) {
                                    errorStreamError.printStackTrace();
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                            responseCode = urlConnection.getResponseCode();
                            String output = "{}";
                            if(in != null) {
                                output = IOUtils.toString(in, "UTF-8");
                            }
                            out = new JSONObject(output);
                            // A non-200 reply still clears the stored username and password, then
                            // returns Boolean false, which onPostExecute reports as RESULT_OK with
                            // obj false.
                            if(responseCode != 200) {
                                diData.preferencesSetPassword("");
                                diData.preferencesSetUsername("");
                                responseMessage.obj = out;
                                return false;
                            }
                            try {
                                // True only for the role names "sysadmin" and "developer"; any
                                // other role gives false.
                                if(out.getJSONObject("user").getJSONObject("role").getString("name").equals("sysadmin") || out.getJSONObject("user").getJSONObject("role").getString("name").equals("developer")) {
                                    return true;
                                } else {
                                    return false;
                                }
                            } catch(Exception e) {
                                // A reply without user or role lands here and falls through to
                                // returning the parsed body, which onPostExecute reports as
                                // RESULT_ERROR with that body in obj.
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Read or parse failure: Boolean false, reported as RESULT_OK with obj
                            // false.
                            return false;
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return out;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after an outer exception; again Boolean false.
                return false;
            }
            @Override
            protected void onPostExecute(Object result) {
                // Success is judged by the Boolean type, so the caller must read obj: true grants
                // admin access, false covers both a wrong role and a failed request.
                if(result != null && result instanceof Boolean) {
                    responseMessage.what = Constants.RESULT_OK;
                    responseMessage.obj = result;
                    promise.handleMessage(responseMessage);
                } else {
                    responseMessage.what = Constants.RESULT_ERROR;
                    if(responseMessage.obj == null && result != null) {
                        responseMessage.obj = result;
                    }
                    promise.handleMessage(responseMessage);
                }
            }
        }.execute(null,null,null);
    }

    /**
     * Fetches stock for the selected location as a JSONArray and passes it to the callback;
     * nothing is stored locally.
     */
    public void getStock(final Handler.Callback callback) {
        final Message callbackObj = new Message();
        new AsyncTask<Handler.Callback, Object, Object>() {
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    URL url;
                    // The location id is taken from the stored id list at the selected index,
                    // followed by the literal segment "/null". An index outside the list throws
                    // inside the try and is reported as the exception.
                    url = new URL("https://pos-api.example/api/v1/getStock/" + diData.preferencesGetLocationsIds()[diData
                            .preferencesGetSelectedLocationIndex()] + "/null");

                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    conn.setRequestMethod("GET");
                    if (conn != null) {
                        InputStream responseStream;
                        // On failure the body is read from the error stream instead
                        try {
                            responseStream = new BufferedInputStream(conn.getInputStream());
                        } catch (IOException e) {
                            try {
                                responseStream = new BufferedInputStream(conn.getErrorStream());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                responseStream = null;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            responseStream = null;
                        }
                        try {
                            Integer res = conn.getResponseCode();
                            // Defaults to "[]" when no stream could be opened, so an empty array
                            // is parsed.
                            String response = "[]";
                            if (responseStream != null) {
                                response = IOUtils.toString(responseStream, "UTF-8");
                            }
                            Log.i("WEB RESPONSE STOCK:", response);
                            // The body must be a JSON array even on error. An object such as
                            // {"error":"x"} throws a JSONException, which is not an IOException,
                            // so the outer handler catches it and returns the exception.
                            JSONArray json = new JSONArray(response);
                            // Non-200: the parsed body goes into the message and execution falls
                            // through to return null, so the caller gets RESULT_ERROR with that
                            // body.
                            if (res != 200) {
                                callbackObj.obj = json;
                            }
                            else {
                                return json;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        } finally {
                            try {
                                responseStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        return "Response is null!";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
                // Reached only after a non-200 reply.
                return null;
            }

            protected void onPostExecute(Object result) {
                // RESULT_OK needs a JSONArray; otherwise a stored error body is kept, or the
                // returned exception or string is used.
                if (result != null && result instanceof JSONArray) {
                    callbackObj.what = Constants.RESULT_OK;
                    callbackObj.obj = result;
                    callback.handleMessage(callbackObj);
                } else {
                    callbackObj.what = Constants.RESULT_ERROR;
                    if (callbackObj.obj == null && result != null) {
                        callbackObj.obj = result;
                    }
                    callback.handleMessage(callbackObj);
                }
            }
        }.execute(null, null, null);
    }


    /**
     * Asks for the unconfirmed traffic of the selected location and cash register and returns an
     * Integer parsed from the reply body.
     */
    public void getUnconfirmed(final Handler.Callback callback) {
        final Message callbackObj = new Message();
        new AsyncTask<Handler.Callback, Object, Object>() {
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    URL url;
                    // The path is the location id followed by the stored cash register id.
                    url = new URL("https://pos-api.example/api/v1/getUnconfirmedTraffic/" + diData.preferencesGetLocationsIds()[diData
                            .preferencesGetSelectedLocationIndex()] + "/" + diData.preferencesGetCashRegisterId());

                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    conn.setRequestMethod("GET");
                    if (conn != null) {
                        InputStream responseStream;
                        // On failure the body is read from the error stream instead
                        try {
                            responseStream = new BufferedInputStream(conn.getInputStream());
                        } catch (IOException e) {
                            try {
                                responseStream = new BufferedInputStream(conn.getErrorStream());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                responseStream = null;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            responseStream = null;
                        }
                        try {
                            Integer res = conn.getResponseCode();
                            String response = "[]";
                            if (responseStream != null) {
                                response = IOUtils.toString(responseStream, "UTF-8");
                            }
                            Log.i("WEB RESPONSE UNCONF:", response);
                            // A non-200 reply returns null without keeping the body, so the caller
                            // gets RESULT_ERROR with obj null.
                            if (res != 200) {
                                return null;
                            }
                            else {
                                // The body must be a bare integer, e.g. "3" gives 3. A non-numeric
                                // body throws NumberFormatException, which the outer handler
                                // returns as the exception.
                                return Integer.parseInt(response);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        } finally {
                            try {
                                responseStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        return "Response is null!";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }

            protected void onPostExecute(Object result) {
                // Only an Integer counts as success.
                if (result != null && result instanceof Integer) {
                    callbackObj.what = Constants.RESULT_OK;
                    callbackObj.obj = result;
                    callback.handleMessage(callbackObj);
                } else {
                    callbackObj.what = Constants.RESULT_ERROR;
                    if (callbackObj.obj == null && result != null) {
                        callbackObj.obj = result;
                    }
                    callback.handleMessage(callbackObj);
                }
            }
        }.execute(null, null, null);
    }


    /**
     * Fetches the selected location's settings as a JSONArray without storing them; the response
     * handling matches getStock.
     */
    public void getUserSettings(final Handler.Callback callback) {
        final Message callbackObj = new Message();
        new AsyncTask<Handler.Callback, Object, Object>() {
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    URL url;
                    url = new URL("https://pos-api.example/api/v1/getSettings/" + diData.preferencesGetLocationsIds()[diData
                            .preferencesGetSelectedLocationIndex()] + "/location");

                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    conn.setRequestMethod("GET");
                    if (conn != null) {
                        InputStream responseStream;
                        // On failure the body is read from the error stream instead
                        try {
                            responseStream = new BufferedInputStream(conn.getInputStream());
                        } catch (IOException e) {
                            try {
                                responseStream = new BufferedInputStream(conn.getErrorStream());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                responseStream = null;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            responseStream = null;
                        }
                        try {
                            Integer res = conn.getResponseCode();
                            String response = "[]";
                            if (responseStream != null) {
                                response = IOUtils.toString(responseStream, "UTF-8");
                            }
                            Log.i("WEB RESPONSE SETTINGS:", response);
                            // An error body that is not a JSON array throws and is reported as the
                            // exception instead of as the body.
                            JSONArray json = new JSONArray(response);
                            if (res != 200) {
                                callbackObj.obj = json;
                            }
                            else {
                                return json;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        } finally {
                            try {
                                responseStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        return "Response is null!";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
                // Reached only after a non-200 reply, whose body is already in the message.
                return null;
            }

            protected void onPostExecute(Object result) {
                if (result != null && result instanceof JSONArray) {
                    callbackObj.what = Constants.RESULT_OK;
                    callbackObj.obj = result;
                    callback.handleMessage(callbackObj);
                } else {
                    callbackObj.what = Constants.RESULT_ERROR;
                    if (callbackObj.obj == null && result != null) {
                        callbackObj.obj = result;
                    }
                    callback.handleMessage(callbackObj);
                }
            }
        }.execute(null, null, null);
    }


    /**
     * Looks up one partner by id and returns the JSONArray reply; nothing is stored locally.
     */
    public void getPartner(final String partnerId, final Handler.Callback callback) {
        final Message callbackObj = new Message();
        new AsyncTask<Handler.Callback, Object, Object>() {
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    URL url;
                    // The id is appended as given, without URL encoding, so it must already be a
                    // valid path segment.
                    url = new URL("https://pos-api.example/api/v1/getPartner/" + partnerId);

                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    conn.setRequestMethod("GET");
                    if (conn != null) {
                        InputStream responseStream;
                        // On failure the body is read from the error stream instead
                        try {
                            responseStream = new BufferedInputStream(conn.getInputStream());
                        } catch (IOException e) {
                            try {
                                responseStream = new BufferedInputStream(conn.getErrorStream());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                responseStream = null;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            responseStream = null;
                        }
                        try {
                            Integer res = conn.getResponseCode();
                            String response = "[]";
                            if (responseStream != null) {
                                response = IOUtils.toString(responseStream, "UTF-8");
                            }
                            Log.i("WEB RESPONSE PARTNER:", response);
                            JSONArray json = new JSONArray(response);
                            if (res != 200) {
                                callbackObj.obj = json;
                            }
                            else {
                                return json;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        } finally {
                            try {
                                responseStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        return "Response is null!";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                if (result != null && result instanceof JSONArray) {
                    callbackObj.what = Constants.RESULT_OK;
                    callbackObj.obj = result;
                    callback.handleMessage(callbackObj);
                } else {
                    callbackObj.what = Constants.RESULT_ERROR;
                    if (callbackObj.obj == null && result != null) {
                        callbackObj.obj = result;
                    }
                    callback.handleMessage(callbackObj);
                }
            }
        }.execute(null, null, null);
    }

    //GET CUSTOMERS
    public void getCustomers(final Handler.Callback callback) {
        // Filled with the error body on a non-200 reply; onPostExecute keeps it for the caller.
        final Message msg = new Message();

        new AsyncTask<Handler.Callback, Object, Object>(){

            @Override
            protected Object doInBackground(Handler.Callback... params) {
                InputStream is = null;
                try {
                    // Customers of the selected location; on success the stored customer table is
                    // replaced with them.
                    URL url = new URL("https://pos-api.example/api/v1/getLocationCustomers/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

                    Log.i("WEB URL CUSTOMER:",url.toString());
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept-Charset", "utf-8");
                    urlConnection.setRequestMethod("GET");


                    if (urlConnection != null) {
                        // The reply is read in the finally of this stream-opening try, so it runs
                        // however opening ended, with is left null when both streams failed.
                        try {
                            is = new BufferedInputStream(urlConnection.getInputStream());
                        } catch (IOException e) {
                            try {
                                is = new BufferedInputStream(urlConnection.getErrorStream());
                            } catch (Exception s) {
                                s.printStackTrace();
                                is = null;
                            }
                        } catch (Exception s) {
                            s.printStackTrace();
                            is = null;
                        } finally {


                            try {
                                Integer responseCode = urlConnection.getResponseCode();
                                String resp;

                                if (is != null) {
                                    resp = IOUtils.toString(is, "UTF-8");
                                } else {
                                    // No stream: "[]" parses to an empty array; on a 200 the
                                    // delete below would then run with nothing to insert.
                                    resp = "[]";
                                }


                                Log.i("WEB RESPONSE CUSTOMER:", resp);
                                JSONArray response = new JSONArray(resp);
                                if(responseCode==200){
                                    // Every element is read before the local customers are
                                    // deleted, so one that is not an object fails the call and
                                    // leaves them in place.
                                    ArrayList<Customer> customers = new ArrayList<>();
                                    for(int i=0;i<response.length();i++){
                                        customers.add(ModelFromJsonInterface.getCustomer(response.getJSONObject(i)));
                                    }
                                    try{
                                        // Delete and inserts run in one bulk transaction named
                                        // "customers", ended in finally so it closes even when an
                                        // insert throws.
                                        diData.beginTransactionForBulkInsert("customers");
                                        diData.deleteCustomers(false);
                                        for(Customer customer : customers){
                                            diData.insertOrUpdateSingleCustomer(customer,true);
                                        }
                                    }catch (Exception x){
                                        x.printStackTrace();
                                    }finally {
                                        diData.endTransactionBulkInsert("customers");
                                    }
                                    // The raw JSON array, not the parsed list, goes to the caller.
                                    return response;
                                }else {
                                    // Non-200: body kept in msg and null returned, so the caller
                                    // sees RESULT_ERROR with that body.
                                    msg.obj = response;
                                    return null;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                return e;
                            } finally {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }

                        }

                    } else {
                        return "Response is null!";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object o) {

                if(o!=null&& o instanceof JSONArray) {
                    msg.what=Constants.RESULT_OK;
                    msg.obj=o;

                    callback.handleMessage(msg);
                }else{
                    msg.what=Constants.RESULT_ERROR;
                    if(msg.obj==null && o!=null){
                        msg.obj = o;
                    }

                    callback.handleMessage(msg);
                }
            }
        }.execute(null, null, null);
    }

    //FIND SINGLE CUSTOMER
    public void findCustomer(final String name, final String taxNumber, final Handler.Callback callback) {
        // Holds the error body on a non-200 reply.
        final Message msg = new Message();

        new AsyncTask<Handler.Callback, Object, Object>(){

            @Override
            protected Object doInBackground(Handler.Callback... params) {
                InputStream is = null;
                try {
                    String q;
                    // A non-empty tax number takes precedence over the name. With a null or empty
                    // tax number the name is searched, and a null name becomes the text "null".
                    if (taxNumber != null && taxNumber.length()>0) {
                        q = taxNumber;
                    } else {
                        q = name;
                    }
                    // The query is URL-encoded as UTF-8, so a space becomes "+" and letters
                    // outside ASCII are percent-encoded.
                    URL url = new URL("https://pos-api.example/api/v1/findCustomer/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "?q=" + URLEncoder.encode(String.valueOf(q), "UTF-8"));

                    Log.i("WEB URL CUSTOMER:",url.toString());
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept-Charset", "utf-8");
                    urlConnection.setRequestMethod("GET");


                    if (urlConnection != null) {
                        try {
                            is = new BufferedInputStream(urlConnection.getInputStream());
                        } catch (IOException e) {
                            try {
                                is = new BufferedInputStream(urlConnection.getErrorStream());
                            } catch (Exception s) {
                                s.printStackTrace();
                                is = null;
                            }
                        } catch (Exception s) {
                            s.printStackTrace();
                            is = null;
                        } finally {


                            try {
                                Integer responseCode = urlConnection.getResponseCode();
                                String resp;

                                if (is != null) {
                                    resp = IOUtils.toString(is, "UTF-8");
                                } else {
                                    resp = "[]";
                                }


                                Log.i("WEB RESPONSE CUSTOMER:", resp);
                                JSONArray response = new JSONArray(resp);
                                if(responseCode==200){

                                    // Search results go to the caller unchanged and are not stored
                                    // locally.
                                    return response;
                                }else {
                                    msg.obj = response;
                                    return null;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                return e;
                            } finally {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }

                        }

                    } else {
                        return "Response is null!";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object o) {

                if(o!=null&& o instanceof JSONArray) {
                    msg.what=Constants.RESULT_OK;
                    msg.obj=o;

                    callback.handleMessage(msg);
                }else{
                    msg.what=Constants.RESULT_ERROR;
                    if(msg.obj==null && o!=null){
                        msg.obj = o;
                    }

                    callback.handleMessage(msg);
                }
            }
        }.execute(null, null, null);
    }

    //GET CUSTOMER
    public void getCustomer(final String id, final Handler.Callback callback) {
        final Message msg = new Message();

        new AsyncTask<Handler.Callback, Object, Object>(){

            @Override
            protected Object doInBackground(Handler.Callback... params) {
                InputStream is = null;
                try {
                    // Same endpoint as findCustomer, queried by id instead of text; the id is
                    // URL-encoded.
                    URL url = new URL("https://pos-api.example/api/v1/findCustomer/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "?id=" + URLEncoder.encode(String.valueOf(id), "UTF-8"));

                    Log.i("WEB URL CUSTOMER:",url.toString());
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept-Charset", "utf-8");
                    urlConnection.setRequestMethod("GET");


                    if (urlConnection != null) {
                        try {
                            is = new BufferedInputStream(urlConnection.getInputStream());
                        } catch (IOException e) {
                            try {
                                is = new BufferedInputStream(urlConnection.getErrorStream());
                            } catch (Exception s) {
                                s.printStackTrace();
                                is = null;
                            }
                        } catch (Exception s) {
                            s.printStackTrace();
                            is = null;
                        } finally {


                            try {
                                Integer responseCode = urlConnection.getResponseCode();
                                String resp;

                                if (is != null) {
                                    resp = IOUtils.toString(is, "UTF-8");
                                } else {
                                    // An object default, since this endpoint replies with a single
                                    // object rather than an array.
                                    resp = "{}";
                                }


                                Log.i("WEB RESPONSE CUSTOMER:", resp);
                                JSONObject response = new JSONObject(resp);
                                if(responseCode==200){
                                    try{
                                        // The customer is read from the "customer-created" key,
                                        // stored locally, and the Customer model, not JSON, is
                                        // returned.
                                        Customer customer = ModelFromJsonInterface.getCustomerFromSearch(response.getJSONObject("customer-created"));
                                        diData.insertOrUpdateSingleCustomer(customer,false);
                                        return customer;
                                    }catch (Exception x){
                                        x.printStackTrace();
                                        // Without that key the raw reply is returned; since it is
                                        // not a Customer, onPostExecute reports RESULT_ERROR with
                                        // it in obj.
                                        return response;
                                    }
                                }else {
                                    msg.obj = response;
                                    return null;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                return e;
                            } finally {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                    } else {
                        return "Response is null!";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object o) {

                // Success requires a Customer instance; any JSON, exception or string is an error.
                if(o!=null&& o instanceof Customer) {
                    msg.what=Constants.RESULT_OK;
                    msg.obj=o;

                    callback.handleMessage(msg);
                }else{
                    msg.what=Constants.RESULT_ERROR;
                    if(msg.obj==null && o!=null){
                        msg.obj = o;
                    }

                    callback.handleMessage(msg);
                }
            }
        }.execute(null, null, null);
    }

    // E-KNJIŽENJE INTERFACE
    // function for saving customer through rest API
    // callback gets what=1 with JSONObject, otherwise what=0 with error response, exception or message
    public void putCustomer(final String taxName, final String address, final Integer postalNumber, final String postalName, final String taxNumber, final Handler.Callback executeLater) {

        // Filled with the error body on a non-200 reply, otherwise with the result in
        // onPostExecute.
        final Message m = new Message();

        new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... params) {
                HttpsURLConnection conn = null;
                InputStream in = null;

                try {
                    // Posts the new customer to the selected location.
                    URL url = new URL("https://pos.example/api/v1/setCustomer/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type","application/json");
                    conn.setRequestProperty("Accept-Charset","utf-8");
                    conn.setRequestMethod("POST");

                    //Create JSONObject here
                    JSONObject u = new JSONObject();
                    u.put("name", taxName);
                    u.put("address", address);
                    u.put("billing_address_city", postalName);
                    // The postal number goes out as a JSON number; with Android's JSONObject a
                    // null value removes the key instead of sending null.
                    u.put("billing_address_postalcode", postalNumber);
                    // Taxable only when the tax number starts with "SI" in any letter case.
                    // Example: "si12345678" is taxable and sent as "12345678"; "12345678" is not
                    // taxable and sent unchanged.
                    u.put("taxable", taxNumber != null && taxNumber.toUpperCase().startsWith("SI"));
                    // replace removes every "SI" in the upper-cased text, not only the prefix. A
                    // null tax number puts null, which drops the key.
                    u.put("tax_number", taxNumber != null ? taxNumber.toUpperCase().replace("SI", "") : null);

                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // Byte length of the same default-charset bytes written below.
                    conn.setFixedLengthStreamingMode(u.toString().getBytes().length);

                    //send the JSONObject
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(u.toString().getBytes());
                    //clean up
                    os.flush();

                    if (conn == null) {
                        return "Response is null!";
                    }

                    //read response, falling back to the error stream
                    try {
                        in = new BufferedInputStream(conn.getInputStream());
                    } catch (IOException e1) {
                        try {
                            in = new BufferedInputStream(conn.getErrorStream());
                        } catch (Exception e22) {
                            e22.printStackTrace();
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    Integer responseCode = conn.getResponseCode();
                    String strResponse = (in != null) ? IOUtils.toString(in, "UTF-8") : "{}";
                    Log.i("WEB RESPONSE CUSTOMER:", strResponse);

                    // A body that is not a JSON object throws and is returned as the exception.
                    JSONObject jsonObject = new JSONObject(strResponse);

                    if ( responseCode != HttpsURLConnection.HTTP_OK ) {
                        m.obj = jsonObject;
                        return null;
                    }

                    //save into db
                    try {
                        // Stores the customer from the reply's "customer" key; if it is missing
                        // the failure is only printed and the call still reports RESULT_OK.
                        diData.insertOrUpdateSingleCustomer(ModelFromJsonInterface.getCustomer(jsonObject.getJSONObject("customer")), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    in.close();

                    // The whole reply object is passed on to the callback.
                    return jsonObject;
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result != null && result instanceof JSONObject) {
                    m.what = Constants.RESULT_OK;
                    m.obj = result;
                    executeLater.handleMessage(m);
                } else {
                    m.what = Constants.RESULT_ERROR;
                    if (m.obj == null && result != null) {
                        m.obj = result;
                    }
                    executeLater.handleMessage(m);
                }
            }

        }.execute(null, null, null);
    }


    // E-KNJIŽENJE INTERFACE
    // function for printing receipt through rest API
    // callback gets what=1 with JSONObject, otherwise what=0 with error response, exception or message
    public void printTraffic(final String ident, final Handler.Callback executeLater) {

        final Message m = new Message();

        new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... params) {
                HttpsURLConnection conn = null;
                InputStream in = null;

                try {
                    // Asks the server to print the traffic entry whose identifier goes in the
                    // body; nothing is stored locally.
                    URL url = new URL("https://pos.example/api/v1/printTraffic/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type","application/json");
                    conn.setRequestProperty("Accept-Charset","utf-8");
                    conn.setRequestMethod("POST");

                    //Create JSONObject here
                    JSONObject u = new JSONObject();
                    // The body is only {"id": ident}.
                    u.put("id", ident);

                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(u.toString().getBytes().length);

                    //send the JSONObject
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(u.toString().getBytes());
                    //clean up
                    os.flush();

                    if (conn == null) {
                        return "Response is null!";
                    }

                    //read response, falling back to the error stream
                    try {
                        in = new BufferedInputStream(conn.getInputStream());
                    } catch (IOException e1) {
                        try {
                            in = new BufferedInputStream(conn.getErrorStream());
                        } catch (Exception e22) {
                            e22.printStackTrace();
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    Integer responseCode = conn.getResponseCode();
                    String strResponse = (in != null) ? IOUtils.toString(in, "UTF-8") : "{}";
                    Log.i("WEB RESPONSE PRINT:", strResponse);

                    JSONObject jsonObject = new JSONObject(strResponse);

                    if ( responseCode != HttpsURLConnection.HTTP_OK ) {
                        m.obj = jsonObject;
                        return null;
                    }

                    in.close();

                    // The reply object is returned unchanged and reported as RESULT_OK.
                    return jsonObject;
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result != null && result instanceof JSONObject) {
                    m.what = Constants.RESULT_OK;
                    m.obj = result;
                    executeLater.handleMessage(m);
                } else {
                    m.what = Constants.RESULT_ERROR;
                    if (m.obj == null && result != null) {
                        m.obj = result;
                    }
                    executeLater.handleMessage(m);
                }
            }

        }.execute(null, null, null);
    }


    // E-KNJIŽENJE INTERFACE
    // function for sending ORDER to remote server where it gets saved
    // callback gets what=1 with JSONObject, otherwise what=0 with error response, exception or message
    public void postOrder(final Order currentOrder, final Handler.Callback executeLater) {

        final Message m = new Message();

        new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... params) {
                HttpsURLConnection conn = null;
                InputStream in = null;

                try {
                    //init connection
                    URL url = new URL("https://pos.example/api/v1/setTraffic/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type","application/json");
                    conn.setRequestProperty("Accept-Charset","utf-8");
                    conn.setRequestMethod("POST");


                    //ENTRIES
                    JSONObject orderEntries = new JSONObject();
                    // Entries are a JSON object keyed by the item index as text, "0", "1" and so
                    // on, not a JSON array.
                    for (int i = 0; i < currentOrder.getItems().size(); i++) {
                        // The item's own unit price is sent as price_mpc.
                        Double cenaBrezDDV = currentOrder.getItems().get(i).getPrice();
                        Double totalBrezPopusta = currentOrder.getItems().get(i).getQuantity() * currentOrder.getItems().get(i).getPrice();
                        // With quantity 2, price 10.0 and discount 0.1, totalBrezPopusta is 20.0,
                        // totalDiscount is 2.0, and "total" is sent as 18.0.
                        Double totalDiscount = totalBrezPopusta * currentOrder.getItems().get(i).getDiscount();

                        JSONObject p = new JSONObject();
                        p.put("quantity", currentOrder.getItems().get(i).getQuantity());
                        p.put("price_mpc", cenaBrezDDV);
                        // Items keep the discount as a fraction, so 0.1 is sent as 10.0 percent.
                        p.put("discount_percent", currentOrder.getItems().get(i).getDiscount() * 100);
                        // The discount value is the product's price_mpcd times the fraction, for
                        // one unit and independent of the item price; e.g. price_mpcd 12.0 with
                        // discount 0.25 gives 3.0.
                        p.put("discount_value", currentOrder.getItems().get(i).getProduct().getPrice_mpcd() * currentOrder.getItems().get(i).getDiscount());
                        p.put("total", totalBrezPopusta - totalDiscount);
                        p.put("product_name", currentOrder.getItems().get(i).getName());
                        p.put("product_id", currentOrder.getItems().get(i).getProduct().getId());

                        orderEntries.put(String.valueOf(i), p);
                    }

                    //HEAD
                    JSONObject orderHead = new JSONObject();

                    // get correct location
                    orderHead.put("location_id", diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    // cash_register_id and cr_id both carry the stored register id; cr_ident
                    // carries its ident.
                    orderHead.put("cash_register_id", diData.preferencesGetCashRegisterId());
                    orderHead.put("cr_id", diData.preferencesGetCashRegisterId());
                    orderHead.put("cr_ident", diData.preferencesGetCashRegisterIdent());
                    orderHead.put("format", "slip");

                    // Decided by the application from the order's payments: true sends traffic
                    // type "DO" and skips the zoi fields, false sends "PA".
                    boolean dobavnica = MainApplication.getInstance().isDobavnica(currentOrder.getTrafficPayments());

                    // set traffic type
                    if (dobavnica) {
                        orderHead.put("traffic_type", "DO");
                    } else {
                        orderHead.put("traffic_type", "PA");

                        // zoi and created_offline are sent only for "PA" orders whose zoi is
                        // non-empty.
                        if (currentOrder.getInvoice_zoi() != null && currentOrder.getInvoice_zoi().length() > 0) {
                            orderHead.put("zoi", currentOrder.getInvoice_zoi());
                            orderHead.put("created_offline", currentOrder.getInvoice_dateOfflineFormatted());
                        }
                    }

                    //customer
                    if ((currentOrder.getCustomer_ident() != null) && (currentOrder.getCustomer_ident().length() > 0)) {
                        // Sent only when the customer ident is non-empty; otherwise the key is
                        // absent.
                        orderHead.put("customer_id", currentOrder.getCustomer_ident());
                    }

                    //order description
                    if (currentOrder.getComment() != null && currentOrder.getComment().length() > 0) {
                        // Likewise only a non-empty comment becomes the description.
                        orderHead.put("description", currentOrder.getComment());
                    }

                    //order user, falling back to the logged-in user
                    if (currentOrder.getUser_id() != null && currentOrder.getUser_id().length() > 0) {
                        orderHead.put("created_by", currentOrder.getUser_id());
                    } else {
                        orderHead.put("created_by", diData.preferencesGetUserId());
                    }

                    //invoice identifier
                    if (currentOrder.getInvoice_ident() != null) {
                        // Sent whenever not null, so an empty ident goes out as an empty string.
                        orderHead.put("ident", currentOrder.getInvoice_ident());
                    }

                    Log.i("TRAFFIC HEAD", orderHead.toString());

                    //sum everything up for sending
                    JSONObject u = new JSONObject();
                    u.put("head", orderHead);
                    u.put("entries", orderEntries);


                    // ADD PAYMENTS
                    if ( currentOrder.getTrafficPayments() != null && currentOrder.getTrafficPayments().size() > 0 ) {
                        // Payments are added only when the order has at least one; their JSON form
                        // comes from the order itself.
                        u.put("payments", currentOrder.getTrafficPaymentsJson());
                    }

                    //SET INPUT AND OUTPUT STUFF
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // Byte length of the complete request with head, entries and payments, in the
                    // default charset.
                    conn.setFixedLengthStreamingMode(u.toString().getBytes().length);

                    //send the JSONObject
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(u.toString().getBytes());
                    //clean up
                    os.flush();

                    if (conn == null) {
                        return "Response is null!";
                    }

                    //read response, falling back to the error stream
                    try {
                        in = new BufferedInputStream(conn.getInputStream());
                    } catch (IOException e1) {
                        try {
                            in = new BufferedInputStream(conn.getErrorStream());
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Integer responseCode = conn.getResponseCode();
                    String strResponse = (in != null) ? IOUtils.toString(in, "UTF-8") : "{}";
                    Log.i("WEB RESPONSE ORDER:", strResponse);

                    //read
                    JSONObject jsonObject = new JSONObject(strResponse);

                    // handle error response
                    if ( responseCode != HttpsURLConnection.HTTP_OK ) {
                        m.obj = jsonObject;
                        return null;
                    }

                    // handle ok response
                    try {
                        // The local order is marked done and uploaded before the traffic is
                        // stored, so a reply that cannot be parsed as traffic still leaves the
                        // order done; that failure is only printed and RESULT_OK is still
                        // reported.
                        diData.updateSingleOrderStatus(currentOrder, Constants.ORDER_STATUS_DONE);
                        diData.updateSingleOrderUploaded(currentOrder, true);

                        //save Traffic object into db
                        diData.insertOrUpdateSingleTraffic(ModelFromJsonInterface.getTraffic(jsonObject), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    in.close();

                    // The reply object goes to the callback.
                    return jsonObject;
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result != null && result instanceof JSONObject) {
                    m.what = Constants.RESULT_OK;
                    m.obj = result;
                    executeLater.handleMessage(m);
                } else {
                    m.what = Constants.RESULT_ERROR;
                    if (m.obj == null && result != null) {
                        m.obj = result;
                    }
                    executeLater.handleMessage(m);
                }
            }

        }.execute(null, null, null);
    }

    /**
     * Voids a traffic entry on the server with a reason and stores the updated traffic the server
     * returns.
     */
    public void deleteOrder(final String id, final String reason, final Handler.Callback callback) {
        final Message msg = new Message();
        new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... params) {
                HttpsURLConnection connection = null;
                // Stays null on a non-200 reply, which onPostExecute reports as RESULT_ERROR with
                // the body kept in msg.
                JSONObject r = null;

                try {
                    URL url = new URL("https://till.example/api/v1/deleteTraffic/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept-Charset", "utf-8");
                    connection.setRequestMethod("POST");

                    JSONObject delete = new JSONObject();
                    // Body: the traffic id and the storno_reason text.
                    delete.put("id", id);
                    delete.put("storno_reason", reason);

                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(delete.toString().getBytes().length);
                    connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");

                    OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                    os.write(delete.toString().getBytes());
                    os.flush();

                    if (connection != null) {
                        InputStream in = null;
                        try {
                            // Error responses are read from the error stream
                            try {
                                try {
                                    in = new BufferedInputStream(connection.getInputStream());
                                } catch (IOException e) {
                                    in = new BufferedInputStream(connection.getErrorStream());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                in = null;
                            }

                            Integer responseCode = connection.getResponseCode();
                            String response;
                            if (in != null) {
                                response = IOUtils.toString(in, "UTF-8");
                            } else {
                                response = "{}";
                            }

                            Log.i("WEB RESPONSE DEL_O:", response);

                            // Success and error bodies must both be JSON objects; anything else
                            // throws and is returned as the exception.
                            JSONObject tmp = new JSONObject(response);
                            if(responseCode == 200) {
                                r = tmp;
                                try {
                                    // The returned traffic replaces the local copy; a parse
                                    // failure is printed and the call still succeeds.
                                    diData.insertOrUpdateSingleTraffic(ModelFromJsonInterface.getTraffic(r), false);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                r = null;

                                msg.obj = tmp;
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            return ex;
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        return "Response is null!";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }

                // The reply object after a 200, otherwise null.
                return r;
            }

            @Override
            protected void onPostExecute(Object o) {
                if (o != null && o instanceof JSONObject) {
                    msg.what =  Constants.RESULT_OK;
                    msg.obj = o;
                    callback.handleMessage(msg);
                } else {
                    msg.what =  Constants.RESULT_ERROR;
                    if (msg.obj == null && o != null) msg.obj =  o;
                    callback.handleMessage(msg);
                }
            }
        }.execute(null, null, null);
    }

    public void getGroups(final Handler.Callback callback) {
        final Message msg = new Message();
        new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... params) {
                HttpsURLConnection connection = null;
                // Set to the parsed array only on a 200.
                JSONArray r = null;

                try {
                    // Groups of the selected location.
                    URL url = new URL("https://till.example/api/v1/getGroups/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept-Charset", "utf-8");
                    connection.setRequestMethod("GET");

                    if (connection != null) {
                        InputStream in = null;
                        try {
                            // Error responses are read from the error stream
                            try {
                                try {
                                    in = new BufferedInputStream(connection.getInputStream());
                                } catch (IOException e) {
                                    in = new BufferedInputStream(connection.getErrorStream());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                in = null;
                            }

                            Integer responseCode = connection.getResponseCode();
                            String response;
                            if (in != null) {
                                response = IOUtils.toString(in, "UTF-8");
                            } else {
                                response = "[]";
                            }

                            Log.i("WEB RESPONSE GROUPS:", response);

                            JSONArray tmp = new JSONArray(response);
                            if(responseCode == 200) {
                                r = tmp;
                                try {
                                    // One bulk transaction named "groups" deletes the stored
                                    // groups, products, taxes, units and product-group links, then
                                    // inserts the groups; it is ended in finally whatever happens.
                                    diData.beginTransactionForBulkInsert("groups");
                                    diData.deleteGroups(false);
                                    diData.deleteProducts(false);
                                    diData.deleteTaxs(false);
                                    diData.deleteUnits(false);
                                    diData.deleteProductsInGroups(false);

                                    // A group that fails to parse stops the loop. The deletes have
                                    // already run, so later groups stay missing until the next
                                    // refresh, yet the array is returned and RESULT_OK reported.
                                    for (int k = 0; k < r.length(); k++) {
                                        diData.insertOrUpdateSingleGroup(ModelFromJsonInterface.getGroup(r.getJSONObject(k)), true);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    diData.endTransactionBulkInsert("groups");
                                }
                            } else {
                                r = null;

                                // Non-200: the body is kept for the caller and r stays null.
                                msg.obj = tmp;
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            return ex;
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        return "Response is null!";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }

                return r;
            }

            @Override
            protected void onPostExecute(Object o) {
                if (o != null && o instanceof JSONArray) {
                    msg.what =  Constants.RESULT_OK;
                    msg.obj = o;
                    callback.handleMessage(msg);
                } else {
                    msg.what =  Constants.RESULT_ERROR;
                    if (msg.obj == null && o != null) msg.obj =  o;
                    callback.handleMessage(msg);
                }
            }
        }.execute(null, null, null);
    }

    public void getTables(final Handler.Callback callback) {

        final Message msg = new Message();

        new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... params) {


                try {

                    // Table list of the selected location.
                    String myUrl = "https://api.example/api/v1/getTables/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()];

                    URL url = new URL(myUrl);


                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();


                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    conn.setRequestMethod("GET");

                    if (conn != null) {

                        InputStream response = null;


                        try {

                            try {
                                response = new BufferedInputStream(conn.getInputStream());
                            } catch (IOException ioe) {

                                // Non-2xx responses deliver their body on the error stream
                                try {
                                    response = new BufferedInputStream(conn.getErrorStream());
                                } catch (Exception e) {

                                    e.printStackTrace();

                                }

                            }
                            catch(Exception e)
                            {

                                e.printStackTrace();

                            }

                            Integer responseCode = conn.getResponseCode();

                            String responseString = "";

                            if (response != null) responseString = IOUtils.toString(response, "UTF-8");
                            else responseString = "[]";

                            Log.i("WEB RESPONSE TABLES:",responseString);


                            // Success and error bodies must both be JSON arrays; an object throws
                            // and is returned as the exception.
                            JSONArray array = new JSONArray(responseString);

                            if (responseCode == 200) {

                                try {
                                    // Stored tables are replaced inside a bulk transaction named
                                    // "tables", ended in finally.
                                    diData.beginTransactionForBulkInsert("tables");

                                    diData.deleteTables(false);



                                    for (int i = 0; i < array.length(); i++){

                                        // Tables whose active_record is false are skipped; a table
                                        // without that field counts as active.
                                        if(!array.getJSONObject(i).has("active_record") || array.getJSONObject(i).getBoolean("active_record")) {
                                            diData.insertOrUpdateSingleTable(ModelFromJsonInterface.getTable(array.getJSONObject(i)), true);
                                        }

                                    }

                                    // After the server's tables a local table with an empty id and
                                    // the name "Brez mize" is added on each successful refresh,
                                    // since the delete above removed it.
                                    Table table = new Table();
                                    table.setId("");
                                    table.setName("Brez mize");
                                    diData.insertOrUpdateSingleTable(table, true);



                                } catch (Exception ex) {

                                    ex.printStackTrace();

                                }
                                finally {
                                    diData.endTransactionBulkInsert("tables");
                                }




                                // The raw array goes to the caller, including inactive tables that
                                // were not stored.
                                return array;




                            } else {

                                // Non-200: body kept in msg, and the method returns null further
                                // down.
                                msg.obj = array;

                            }

                        } catch (IOException e) {

                            e.printStackTrace();

                            return e;

                        } finally {


                            try {
                                response.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }


                    } else {

                        return "Response is null!";

                    }

                } catch (Exception e) {


                    e.printStackTrace();


                    return e;


                }


                // Reached only after a non-200 reply.
                return null;

            }


            @Override
            protected void onPostExecute(Object result) {


                if (result != null && result instanceof JSONArray) {

                    msg.what = Constants.RESULT_OK;
                    msg.obj = result;
                    callback.handleMessage(msg);

                } else {

                    msg.what = Constants.RESULT_ERROR;
                    if (msg.obj == null && result != null) msg.obj = result;
                    callback.handleMessage(msg);

                }


            }


        }.execute(new Handler.Callback[]{null, null, null});

    }

    /**
     * Downloads the orders open on one table, or on all tables when tableId is null, and rebuilds
     * the local orders that came from the web, provided table sync is on.
     */
    public void getOrdersOnTables(final Integer tableId, final Handler.Callback callback) {

        final Message msg = new Message();

        // The sync flag for the selected location, stored at login from its "sync-tables" setting.
        boolean synchronize = MainApplication.getInstance().getDiData().preferencesGetSyncTables(diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

        // Sync off: the callback runs at once, on the calling thread and before this method
        // returns, with RESULT_OK and an empty array.
        if (!synchronize) {


            msg.what = Constants.RESULT_OK;
            msg.obj = new JSONArray();
            callback.handleMessage(msg);
            return;


        }

        new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... params) {


                try {

                    // Path: location id, the literal 1, then the table id, or an empty last
                    // segment when tableId is null.
                    String myUrl = "https://api.example/api/v1/getTables/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "/" + 1 + "/" + (tableId == null ? "" : tableId);

                    URL url = new URL(myUrl);


                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();


                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    conn.setRequestMethod("GET");

                    if (conn != null) {

                        InputStream response = null;


                        try {

                            try {
                                response = new BufferedInputStream(conn.getInputStream());
                            } catch (IOException ioe) {

                                // Non-2xx responses deliver their body on the error stream
                                try {
                                    response = new BufferedInputStream(conn.getErrorStream());
                                } catch (Exception e) {

                                    e.printStackTrace();

                                }

                            }
                            catch(Exception e)
                            {

                                e.printStackTrace();

                            }

                            Integer responseCode = conn.getResponseCode();

                        String responseString = "";

                        // The default body has the expected shape: "{}" for one table, "[]" for
                        // all tables.
                        if (response != null) responseString = IOUtils.toString(response, "UTF-8");
                        else if(tableId != null)responseString = "{}";
                        else responseString = "[]";

                        Log.i("WEB RESPONSE TABLES:",responseString);


                        // A single table comes back as an object, all tables as an array
                        JSONArray array = new JSONArray(tableId == null ? responseString: "[]");

                        // A single table's object is appended to the empty array built above, so
                        // one loop handles both cases.
                        if(tableId != null)
                        {
                            // A body that is not a JSON object throws here and is returned as the
                            // exception.
                            JSONObject obj = new JSONObject(responseString);
                            array.put(obj);

                        }



                            // Local orders change only on a 200; otherwise the body is passed back
                            // as the error.
                            if (responseCode == 200) {



                            for (int i = 0; i < array.length(); i++){


                                try {

                                    // A table whose entries are missing, null or empty: its local
                                    // web order is deleted and nothing is inserted.
                                    if (!array.getJSONObject(i).has("entries") || array.getJSONObject(i).isNull("entries") || array.getJSONObject(i).getJSONArray("entries").length() <= 0) {

                                        Integer tableID = array.getJSONObject(i).getInt("id");

                                            diData.deleteOrderForTableFromWeb(tableID.toString());

                                            Long orderId = System.currentTimeMillis();


                                            Order prevOrder = diData.selectOrderForTable(tableID.toString());


                                            if (prevOrder != null && prevOrder.getId() != null)
                                                orderId = prevOrder.getId();


                                    }
                                    else
                                    {

                                        // A table with entries: its local web order is deleted
                                        // first, then each entry is inserted again, so the stored
                                        // items follow the server's list.
                                        JSONArray arrItems = array.getJSONObject(i).getJSONArray("entries");

                                        Integer tableID = array.getJSONObject(i).getInt("id");

                                        diData.deleteOrderForTableFromWeb(tableID.toString());


                                        // The new items reuse the id of an order still stored for
                                        // the table after the delete; otherwise the current time
                                        // in milliseconds becomes the order id.
                                        Long orderId = System.currentTimeMillis();


                                        Order prevOrder = diData.selectOrderForTable(tableID.toString());

                                        if(prevOrder != null && prevOrder.getId() != null) orderId= prevOrder.getId();




                                        for (int b = 0; b < arrItems.length(); b++){

                                            JSONObject orderItem = arrItems.getJSONObject(b);


                                            Item item = new Item();

                                            // getString also requires product_name, quantity and
                                            // sort_order to exist; a missing key throws and ends
                                            // processing of the tables.
                                            Log.i("TABLESSET", "web item:" + orderItem.getString("product_name") + " qty:" + orderItem.getString("quantity") + " sort_order:" + orderItem.getString("sort_order"));


                                            // All items of one table share the same order id.
                                            item.setId(orderId);

                                            // sort_order and price_change are read as text and
                                            // parsed as int, e.g. "3" gives 3; a decimal form such
                                            // as "3.0" throws.
                                            item.setConsecutive_item(Integer.parseInt(orderItem.getString("sort_order")));

                                            item.setPrice_change(Integer.parseInt(orderItem.getString("price_change")));

                                            item.setTable_id(tableID.toString());

                                            // The product is looked up in the local database by
                                            // the entry's product_id.
                                            item.setProduct(MainApplication.getInstance().getDiData().selectProduct(String.valueOf(orderItem.getLong("product_id"))));

                                            item.setName(orderItem.getString("product_name"));
                                            // Price and quantity are parsed from their text form,
                                            // e.g. "2.50" gives 2.5.
                                            item.setPrice(Double.parseDouble(orderItem.getString("price_mpc")));



                                            item.setQuantity(Double.parseDouble(orderItem.getString("quantity")));
                                            // Marked as coming from the web and, below, as not
                                            // uploaded.
                                            item.setStatus(Constants.ORDER_STATUS_FROM_WEB);

                                            item.setUploaded(false);


                                            // discount comes in percent, stored as a fraction
                                            item.setDiscount(Double.parseDouble(orderItem.getString("discount_percent")) /100.00);

                                            // Each item is written on its own, outside any bulk
                                            // transaction.
                                            MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(item,false);

                                        }





                                    }




                                } catch (Exception ex) {

                                    ex.printStackTrace();

                                    // A failing table ends the loop, so later tables are not
                                    // updated, but the array is still returned and reported as
                                    // RESULT_OK.
                                    break;

                                }

                            }







                            return array;




                        } else {

                            // Non-200: body kept in msg and null returned below.
                            msg.obj = array;

                        }

                    } catch (IOException e) {

                        e.printStackTrace();

                        return e;

                    } finally {


                        try {
                            response.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }


                } else {

                    return "Response is null!";

                }

            } catch (Exception e) {


                e.printStackTrace();


                return e;


            }


            return null;

        }


        @Override
        protected void onPostExecute(Object result) {


            if (result != null && result instanceof JSONArray) {

                msg.what = Constants.RESULT_OK;
                msg.obj = result;
                callback.handleMessage(msg);

            } else {

                msg.what = Constants.RESULT_ERROR;
                if (msg.obj == null && result != null) msg.obj = result;
                callback.handleMessage(msg);

            }


        }


    }.execute(new Handler.Callback[]{null, null, null});

}

    /**
     * Asks the server to clear the orders of one table when table sync is on; nothing local
     * changes here.
     */
    public void clearOrdersOnTable(final Integer selected_table, final Handler.Callback callback){
        Message msg = new Message();
        if (!MainApplication.getInstance().getDiData().preferencesGetSyncTables(diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()])) {
            // Table sync is off for this location, report success without a request
            msg.what = Constants.RESULT_OK;
            msg.obj = new JSONObject();
            callback.handleMessage(msg);
            return;
        }

        AsyncTask<Handler.Callback, Object, Object> reqTask = new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... params)
            {
                try {
                    // POST without a body; the table number goes into the path, and a null table
                    // becomes the text "null".
                    URL url = new URL("https://pos.example/api/v1/table-clear/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "/"+String.valueOf(selected_table));
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                    connection.setRequestProperty ("Authorization", "Bearer " + diData.preferencesGetToken());
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept-Charset", "utf-8");
                    connection.setRequestMethod("POST");


                    if (connection != null) {
                        InputStream in = null;
                        try {
                            try {
                                in = new BufferedInputStream(connection.getInputStream());
                            } catch (IOException e) {
                                try{
                                    in =  new BufferedInputStream(connection.getErrorStream());
                                } catch (Exception ie){
                                    ie.printStackTrace(); // Cannot handle both error and input stream
                                    in = null;
                                }
                            } catch (Exception e){
                                e.printStackTrace(); // Cannot read input stream
                                in = null;
                            }
                            int status = connection.getResponseCode();
                            String out = null;
                            if (in != null) {
                                out = IOUtils.toString(in, "UTF-8");
                            } else {
                                out = "{}";
                            }
                            Log.i("WEB RESPONSE TABLES:", out);
                            // Success and error bodies must both be JSON objects.
                            JSONObject response_json = new JSONObject(out);
                            if (status != 200){ // status code is not 200
                                msg.obj = response_json;
                                return null;
                            } else {
                                return response_json;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                return "Response is null!";
                }catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object obj) {
                if (obj != null && obj instanceof JSONObject) { // if we have JSONObject and if the query was success
                    msg.what = Constants.RESULT_OK;
                    msg.obj = obj;
                    callback.handleMessage(msg);
                } else {
                    msg.what = Constants.RESULT_ERROR;
                    if (msg.obj == null && obj != null) msg.obj = obj; // Send exception to handle
                    callback.handleMessage(msg);
                }
            }
        };
        reqTask.execute(null,null,null);
    }

    /**
     * Sends a table's whole item list to the server when table sync is on, so the server's copy of
     * that table matches the local one.
     */
    public void postOrdersOnTable(final ArrayList<Item> orders, final String selected_table, final Handler.Callback callback){
        // Without a table the method returns without calling the callback, so a caller waiting for
        // it gets no answer.
        if(selected_table == null || selected_table.length() == 0)
            return;

        Message msg = new Message();
        if (!MainApplication.getInstance().getDiData().preferencesGetSyncTables(diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()])) {
            // Table sync is off for this location, report success without a request
            msg.what = Constants.RESULT_OK;
            msg.obj = new JSONObject();
            callback.handleMessage(msg);
            return;
        }

        AsyncTask<Handler.Callback, Object, Object> reqTask = new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... params)
            {
                try {
                    URL url = new URL("https://pos.example/api/v1/setOrder/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                    connection.setRequestProperty ("Authorization", "Bearer " + diData.preferencesGetToken());
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept-Charset", "utf-8");
                    connection.setRequestMethod("POST");

                    JSONObject postDataParams = new JSONObject();
                    JSONObject postItemsParams = new JSONObject();
                    JSONObject postItemJson;

                    // Counts only sent items, keeping keys consecutive: items A, a deleted B and C
                    // give "0" for A and "1" for C.
                    Integer ix = 0;
                    for(int i =0; i<orders.size(); i++){
                        Log.i("TABLESSET",orders.get(i).getProduct().getId()+" - "+orders.get(i).getQuantity() + " - "+orders.get(i).getStatus());
                        // Deleted items are not sent
                        if(orders.get(i).getStatus().equals(Constants.ORDER_STATUS_DELETED))
                            continue;
                        Boolean skip = false;
                        postItemsParams.keys();
                        if(!skip) {
                            postItemJson = new JSONObject();
                            postItemJson.put("qty", orders.get(i).getQuantity());
                            postItemJson.put("product_name", orders.get(i).getName());
                            // The product id is sent as a number; a non-numeric id throws and is
                            // reported as the exception.
                            postItemJson.put("product_id", Long.valueOf(orders.get(i).getProduct().getId()));
                            // price_change 0 is added only for items whose uploaded flag is
                            // explicitly false; with a null or true flag the key is left out.
                            if (orders.get(i).getUploaded() != null && !orders.get(i).getUploaded()) {
                                postItemJson.put("price_change", 0);
                            }
                            postItemsParams.put(ix.toString(), postItemJson);
                            ix++;
                        }
                    }

                    postDataParams.put("entries", postItemsParams);
                    postDataParams.put("clear", true);
                    // clear is sent as true, and the table must be numeric: "12" becomes 12, while
                    // a non-numeric value makes Long.valueOf throw.
                    postDataParams.put("table", Long.valueOf(selected_table));

                    Log.i("TABLESSET","sending: "+postDataParams.toString());

                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    connection.setFixedLengthStreamingMode(postDataParams.toString().getBytes().length);

                    connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");


                    OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                    os.write(postDataParams.toString().getBytes());
                    os.flush();


                    if (connection != null) {
                        InputStream in = null;
                        try {
                            try {
                                in = new BufferedInputStream(connection.getInputStream());
                            } catch (IOException e) {
                                try{
                                    in =  new BufferedInputStream(connection.getErrorStream());
                                } catch (Exception ie){
                                    ie.printStackTrace(); // Cannot handle both error and input stream
                                    in = null;
                                }
                            } catch (Exception e){
                                e.printStackTrace(); // Cannot read input stream
                                in = null;
                            }
                            int status = connection.getResponseCode();
                            String out = null;
                            if (in != null) {
                                out = IOUtils.toString(in, "UTF-8");
                            } else {
                                out = "{}";
                            }
                            JSONObject response_json = new JSONObject(out); // Parse additional status
                            Log.i("WEB RESPONSE TABLESSET:", "json "+response_json.toString());
                            if (status != 200){ // status code is not 200
                                msg.obj = response_json;
                                return null;
                            } else {
                                return response_json;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return "Response is null!";
                }catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object obj) {
                if (obj != null && obj instanceof JSONObject) { // if we have JSONObject and if the query was success
                    msg.what = Constants.RESULT_OK;
                    msg.obj = obj;
                    callback.handleMessage(msg);
                } else {
                    msg.what = Constants.RESULT_ERROR;
                    if(msg.obj == null && obj != null) msg.obj = obj; // Send exception to handle
                    callback.handleMessage(msg);
                }
            }
        };
        reqTask.execute(null,null,null);
    }

    /**
     * Loads invoices of the selected location between the two dates and replaces the stored
     * traffic with them.
     */
    public void getTraffic(final String date_from, final String date_to, final Handler.Callback callback){
        Message msg = new Message();
        AsyncTask<Handler.Callback, Object, Object> reqTask = new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... params)
            {
                try {
                    // The invoice closure type constant and both dates go into the path as given,
                    // without encoding.
                    URL url = new URL("https://pos.example/api/v1/getClosures/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "/"+Constants.TYPE_CLOSURE_INVOICES+"/"+date_from+"/"+date_to);
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                    connection.setRequestProperty ("Authorization", "Bearer " + diData.preferencesGetToken());
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept-Charset", "utf-8");
                    connection.setRequestMethod("GET");


                    if (connection != null) {
                        InputStream in = null;
                        try {
                            try {
                                in = new BufferedInputStream(connection.getInputStream());
                            } catch (IOException e) {
                                try{
                                    in =  new BufferedInputStream(connection.getErrorStream());
                                } catch (Exception ie){
                                    ie.printStackTrace(); // Cannot handle both error and input stream
                                    in = null;
                                }
                            } catch (Exception e){
                                e.printStackTrace(); // Cannot read input stream
                                in = null;
                            }
                            int status = connection.getResponseCode();
                            String out = null;
                            if (in != null) {
                                out = IOUtils.toString(in, "UTF-8");
                            } else {
                                out = "[]";
                            }
                            Log.i("WEB RESPONSE TRAFFIC:", out);
                            // Success and error bodies must both be JSON arrays.
                            JSONArray response_json = new JSONArray(out);
                            if (status != 200){ // status code is not 200
                                msg.obj = response_json;
                                return null;
                            } else {
                                try{
                                    diData.beginTransactionForBulkInsert("traffic"); // Begin transaction for bulk insert
                                    // Clear all stored traffic before inserting the received list
                                    diData.deleteTraffic(false);
                                    for(int i = 0; i<response_json.length(); i++){
                                        diData.insertOrUpdateSingleTraffic(ModelFromJsonInterface.getTraffic(response_json.getJSONObject(i)), true); // Parse and insert or update traffic entry
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                } finally {
                                    diData.endTransactionBulkInsert("traffic"); // End insert transaction
                                }

                                // The array is returned even when some entries failed to store.
                                return response_json;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return "Response is null!";
                }catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object obj) {
                if (obj != null && obj instanceof JSONArray) { // if we have JSONArray and if the query was success
                    msg.what = Constants.RESULT_OK;
                    msg.obj = obj;
                    callback.handleMessage(msg);
                } else {
                    msg.what = Constants.RESULT_ERROR;
                    if (msg.obj == null && obj != null) msg.obj = obj; // Send exception to handle
                    callback.handleMessage(msg);
                }
            }
        };
        reqTask.execute(null,null,null);
    }

    /**
     * Fetches the selected location's users as a JSONArray; nothing is stored here, and refreshAll
     * uses the list to update the logged-in user's data.
     */
    public void getUsers(final Handler.Callback callback){
        final Message msg = new Message();

        new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    URL url = new URL("https://pos.example/api/v1/getLocationUsers/"+diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                    con.setRequestProperty("Authorization", "Bearer "+diData.preferencesGetToken());
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("Accept-Charset", "utf-8");
                    con.setRequestMethod("GET");


                    if (con != null){
                        InputStream in = null;
                        try {
                            in = new BufferedInputStream(con.getInputStream());
                        } catch (IOException e) {
                            // on an HTTP error the body is read from the error stream
                            try {
                                in = new BufferedInputStream(con.getErrorStream());
                            } catch (Exception ee) {
                                ee.printStackTrace();
                                in = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            in = null;
                        }
                        try {
                            Integer responseCode = con.getResponseCode();

                            String sResp = "[]";
                            if (in != null) {
                                sResp = IOUtils.toString(in, "UTF-8");
                            }
                            Log.i("WEB RESPONSE USERS:", sResp);
                            // A body that is not an array throws and is returned as the exception.
                            JSONArray j = new JSONArray(sResp);

                            if (responseCode == 200){
                                return j;
                            } else {
                                // Error body kept for the caller; null marks the failure.
                                msg.obj = j;
                                return null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        }finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return "Response is null!";
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object s) {
                if (null != s && s instanceof JSONArray){
                    msg.what = Constants.RESULT_OK;
                    msg.obj = s;
                    callback.handleMessage(msg);
                } else {
                    msg.what = Constants.RESULT_ERROR;
                    if (msg.obj == null && s != null){
                        msg.obj = s;
                    }
                    callback.handleMessage(msg);
                }
            }
        }.execute(new Handler.Callback[]{
                null,
                null,
                null
        });
    }

    /**
     * Fetches closure data for printing, filtered by type, date range and the stored cash
     * register; nothing is stored locally.
     */
    public void getClosures(final String type, final String fromDate, final String toDate, final Handler.Callback callback) {
        final Message msg = new Message();

        new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    // Type and dates go into the path unencoded; the register id is the last
                    // segment.
                    URL url = new URL("https://pos.example/api/v1/getClosuresPrint/"
                            +diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]
                            +"/"+type
                            +"/"+fromDate
                            +"/"+toDate
                            +"/"+diData.preferencesGetCashRegisterId());

                    Log.i("WEB REQUEST CLOSURES:",url.toString());

                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                    con.setRequestProperty("Authorization", "Bearer "+diData.preferencesGetToken());
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("Accept-Charset", "utf-8");
                    con.setRequestMethod("GET");


                    if (con != null){
                        InputStream in = null;
                        try {
                            in = new BufferedInputStream(con.getInputStream());
                        } catch (IOException e) {
                            // on an HTTP error the body is read from the error stream
                            try {
                                in = new BufferedInputStream(con.getErrorStream());
                            } catch (Exception ee) {
                                ee.printStackTrace();
                                in = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            in = null;
                        }
                        try {
                            Integer responseCode = con.getResponseCode();

                            String sResp = "[]";
                            if (in != null) {
                                sResp = IOUtils.toString(in, "UTF-8");
                            }
                            Log.i("WEB RESPONSE CLOSURES:", sResp);
                            JSONArray j = new JSONArray(sResp);

                            if (responseCode == 200){
                                return j;
                            } else {
                                msg.obj = j;
                                return null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        }finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return "Response is null!";
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object s) {
                if (null != s && s instanceof JSONArray){
                    msg.what = Constants.RESULT_OK;
                    msg.obj = s;
                    callback.handleMessage(msg);
                } else {
                    msg.what = Constants.RESULT_ERROR;
                    if (msg.obj == null && s != null){
                        msg.obj = s;
                    }
                    callback.handleMessage(msg);
                }
            }
        }.execute(new Handler.Callback[]{
                null,
                null,
                null
        });
    }

    /**
     * Downloads the selected location's payment types and replaces the stored ones on a 200.
     */
    public void getPayments(final Handler.Callback callback) {
        final Message msg = new Message();

        new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    URL url = new URL("https://pos.example/api/v1/getPayments/"+diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                    con.setRequestProperty("Authorization", "Bearer "+diData.preferencesGetToken());
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("Accept-Charset", "utf-8");
                    con.setRequestMethod("GET");


                    if (con != null){
                        InputStream in = null;
                        try {
                            in = new BufferedInputStream(con.getInputStream());
                        } catch (IOException e) {
                            // on an HTTP error the body is read from the error stream
                            try {
                                in = new BufferedInputStream(con.getErrorStream());
                            } catch (Exception ee) {
                                ee.printStackTrace();
                                in = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            in = null;
                        }
                        try {
                            Integer responseCode = con.getResponseCode();

                            String sResp = "[]";
                            if (in != null) {
                                sResp = IOUtils.toString(in, "UTF-8");
                            }
                            Log.i("WEB RESPONSE PAYMENTS:", sResp);
                            JSONArray j = new JSONArray(sResp);

                            // replace all stored payments with the received ones, only on a 200
                            if (responseCode == 200) {
                                try {
                                    diData.beginTransactionForBulkInsert("payments");
                                    diData.deletePayments(false);
                                    for (int i=0; i < j.length();i++){
                                        diData.insertOrUpdateSinglePayment(ModelFromJsonInterface.getPayment(j.getJSONObject(i)),true);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } catch (Throwable t) {
                                    // Exceptions are caught above and the transaction is then
                                    // ended after the try; this branch ends it for other
                                    // throwables before rethrowing, so it is ended once on each
                                    // path.
                                    diData.endTransactionBulkInsert("payments");
                                    throw t;
                                }
                                diData.endTransactionBulkInsert("payments");
                            }

                            // The same status picks the result: the array after a 200, otherwise
                            // null with the body in msg.
                            if (responseCode == 200){
                                return j;
                            } else {
                                msg.obj = j;
                                return null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        }finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return "Response is null!";
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object s) {
                if (null != s && s instanceof JSONArray){
                    msg.what = Constants.RESULT_OK;
                    msg.obj = s;
                    callback.handleMessage(msg);
                } else {
                    msg.what = Constants.RESULT_ERROR;
                    if (msg.obj == null && s != null){
                        msg.obj = s;
                    }
                    callback.handleMessage(msg);
                }
            }
        }.execute(new Handler.Callback[]{
                null,
                null,
                null
        });
    }

    public void getUnits(final Handler.Callback callback){
        final Message message = new Message();
        new AsyncTask<Handler.Callback,Object,Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... params) {

                HttpsURLConnection httpsURLConnection = null;
                Integer response_code;
                String response;
                InputStream is = null;
                // Holds the parsed reply and is returned after the units are stored.
                JSONArray response_jo_ar = null;
                try {

                    // Units of the selected location.
                    httpsURLConnection = (HttpsURLConnection) new URL("https://pos.example/api/v1/getUnits/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]).openConnection();
                    httpsURLConnection.setRequestProperty("Authorization", "Bearer "+diData.preferencesGetToken());
                    httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpsURLConnection.setRequestProperty("Accept-Charset", "utf-8");
                    httpsURLConnection.setRequestMethod("GET");

                    if (httpsURLConnection != null) {
                        try {
                            try {
                                try {
                                    is = new BufferedInputStream(httpsURLConnection.getInputStream());
                                } catch (IOException e) {
                                    is = new BufferedInputStream(httpsURLConnection.getErrorStream());
                                }
                            }catch (Exception e1) {
                                e1.printStackTrace();
                                is = null;
                            }
                            response_code = httpsURLConnection.getResponseCode();
                            response = "[]";
                            if(is!=null){
                                response = IOUtils.toString(is, "UTF-8");
                            }
                            Log.i("WEB RESPONSE UNITS:", response);
                            response_jo_ar = new JSONArray(response);
                            if(response_code != 200){
                                // error payload is passed on via message.obj; null result marks failure
                                message.obj = response_jo_ar;
                                return null;
                            }
                            // Every element is read before the stored units are deleted, so
                            // one that is not an object fails the call and leaves them in place.
                            ArrayList<Unit> units = new ArrayList<>();
                            for(int i=0; i<response_jo_ar.length(); i++) {
                                units.add(ModelFromJsonInterface.getUnit(response_jo_ar.getJSONObject(i)));
                            }
                            try{
                                diData.beginTransactionForBulkInsert("units");
                                diData.deleteUnits(false);
                                for(Unit unit : units) {
                                    diData.insertOrUpdateSingleUnit(unit,true);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }finally {
                                diData.endTransactionBulkInsert("units");
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        }catch (Exception e){
                            // Any other exception, such as a JSONException from a non-array body
                            // or a malformed unit, is returned and reported as RESULT_ERROR.
                            e.printStackTrace();
                            return e;
                        }finally {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }else{
                        return "Response is null!";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
                // Reached after a 200, whether or not each unit was stored.
                return response_jo_ar;
            }

            @Override
            protected void onPostExecute(Object o) {
                if(o != null && o instanceof JSONArray){
                    message.what = Constants.RESULT_OK;
                    message.obj = o;
                    callback.handleMessage(message);
                }else{
                    message.what = Constants.RESULT_ERROR;
                    if(message.obj == null && o != null){
                        message.obj = o;
                    }
                    callback.handleMessage(message);
                }
            }
        }.execute(null, null, null);
    }

    public void getTaxes(final Handler.Callback callback){
        final Message message = new Message();
        new AsyncTask<Handler.Callback,Object,Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... params) {

                HttpsURLConnection httpsURLConnection = null;
                Integer response_code;
                String response;
                InputStream is = null;
                JSONArray response_jo_ar = null;
                try {

                    // Taxes of the selected location.
                    httpsURLConnection = (HttpsURLConnection) new URL("https://pos.example/api/v1/getTaxes/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]).openConnection();
                    httpsURLConnection.setRequestProperty("Authorization", "Bearer "+diData.preferencesGetToken());
                    httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpsURLConnection.setRequestProperty("Accept-Charset", "utf-8");
                    httpsURLConnection.setRequestMethod("GET");

                    if (httpsURLConnection != null) {
                        try {
                            try {
                                try {
                                    is = new BufferedInputStream(httpsURLConnection.getInputStream());
                                } catch (IOException e) {
                                    is = new BufferedInputStream(httpsURLConnection.getErrorStream());
                                }
                            }catch (Exception e1) {
                                e1.printStackTrace();
                                is = null;
                            }
                            response_code = httpsURLConnection.getResponseCode();
                            response = "[]";
                            if(is!=null){
                                response = IOUtils.toString(is, "UTF-8");
                            }
                            Log.i("WEB RESPONSE TAXES:", response);
                            response_jo_ar = new JSONArray(response);
                            if(response_code != 200){
                                // error payload is passed on via message.obj; null result marks failure
                                message.obj = response_jo_ar;
                                return null;
                            }
                            // As for units, every element is read before the stored taxes
                            // are deleted.
                            ArrayList<Tax> taxes = new ArrayList<>();
                            for(int i=0; i<response_jo_ar.length(); i++) {
                                taxes.add(ModelFromJsonInterface.getTax(response_jo_ar.getJSONObject(i)));
                            }
                            try{
                                // Bulk transaction named "taxes": stored taxes are deleted and the
                                // received ones inserted; it is ended in finally.
                                diData.beginTransactionForBulkInsert("taxes");
                                diData.deleteTaxs(false);
                                for(Tax tax : taxes) {
                                    diData.insertOrUpdateSingleTax(tax,true);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }finally {
                                diData.endTransactionBulkInsert("taxes");
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        }catch (Exception e){
                            // JSON failures are returned as the exception and reported as
                            // RESULT_ERROR.
                            e.printStackTrace();
                            return e;
                        }finally {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }else{
                        return "Response is null!";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
                return response_jo_ar;
            }

            @Override
            protected void onPostExecute(Object o) {
                if(o != null && o instanceof JSONArray){
                    message.what = Constants.RESULT_OK;
                    message.obj = o;
                    callback.handleMessage(message);
                }else{
                    message.what = Constants.RESULT_ERROR;
                    if(message.obj == null && o != null){
                        message.obj = o;
                    }
                    callback.handleMessage(message);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Creates a group on the server and stores the group returned in the reply.
     */
    public void postGroup(final Group group, final Handler.Callback callback){
        final Message message = new Message();
        new AsyncTask<Handler.Callback,Object,Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... params) {

                HttpsURLConnection httpsURLConnection = null;
                Integer response_code;
                String response;
                InputStream is = null;
                JSONObject response_jo = null;
                try {

                    httpsURLConnection = (HttpsURLConnection) new URL("https://pos.example/api/v1/setGroup/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]).openConnection();
                    httpsURLConnection.setRequestProperty("Authorization", "Bearer "+diData.preferencesGetToken());
                    httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpsURLConnection.setRequestProperty("Accept-Charset", "utf-8");
                    httpsURLConnection.setRequestMethod("POST");


                    JSONObject jo = new JSONObject();
                    // Body: name, color and the selected location id; no id is sent for a new
                    // group.
                    jo.put("name", group.getName());
                    jo.put("color", group.getColor());
                    jo.put("location_id", diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);


                    httpsURLConnection.setDoInput(true);
                    httpsURLConnection.setDoOutput(true);

                    httpsURLConnection.setFixedLengthStreamingMode(jo.toString().getBytes().length);

                    //make some HTTP header nicety
                    httpsURLConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");

                    //open
                    OutputStream os = new BufferedOutputStream(httpsURLConnection.getOutputStream());

                    //setup send
                    os.write(jo.toString().getBytes());
                    os.flush();

                    if (httpsURLConnection != null) {
                        try {
                            try {
                                try {
                                    is = new BufferedInputStream(httpsURLConnection.getInputStream());
                                } catch (IOException e) {
                                    is = new BufferedInputStream(httpsURLConnection.getErrorStream());
                                }
                            }catch (Exception e1) {
                                e1.printStackTrace();
                                is = null;
                            }
                            response_code = httpsURLConnection.getResponseCode();
                            response = "{}";
                            if(is!=null){
                                response = IOUtils.toString(is, "UTF-8");
                            }
                            Log.i("WEB RESPONSE SET_GROUP:", response);
                            // Success and error bodies must both be JSON objects.
                            response_jo = new JSONObject(response);
                            if(response_code != 200){
                                // error payload is passed on via message.obj; null result marks failure
                                message.obj = response_jo;
                                return null;
                            }
                            try{
                                // The group under the "group" key is stored locally; a missing key
                                // is printed and the call still reports RESULT_OK.
                                diData.insertOrUpdateSingleGroup(ModelFromJsonInterface.getGroup(response_jo.getJSONObject("group")), false);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        }catch (Exception e){
                            e.printStackTrace();
                            return e;
                        }finally {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }else{
                        return "Response is null!";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
                // The reply object after a 200.
                return response_jo;
            }

            @Override
            protected void onPostExecute(Object o) {
                if(o != null && o instanceof JSONObject){
                    message.what = Constants.RESULT_OK;
                    message.obj = o;
                    callback.handleMessage(message);
                }else{
                    message.what = Constants.RESULT_ERROR;
                    if(message.obj == null && o != null){
                        message.obj = o;
                    }
                    callback.handleMessage(message);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Creates a product with its group list, then stores the returned product once per chosen
     * group together with the product-group link.
     */
    public void postProduct(final Product product, final ArrayList<String> groups, final Handler.Callback callback) {
        final Message m = new Message();
        new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... callbacks) {
                HttpsURLConnection conn = null;
                try {
                    URL url = new URL("https://pos.example/api/v1/setProduct/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    conn.setRequestMethod("POST");
                    // Group ids are sent as given, as a JSON array of strings.
                    JSONArray groupsArray = new JSONArray();
                    for (int i = 0; i < groups.size(); i++)
                        groupsArray.put(groups.get(i));

                    JSONObject obj = new JSONObject();
                    obj.put("name", product.getName());
                    obj.put("color", product.getColor());
                    obj.put("unit_id", product.getUnit_id());
                    obj.put("out_tax_id", product.getOut_tax_id());
                    obj.put("price_mpcd", product.getPrice_mpcd());
                    obj.put("output_dosage", product.getOutput_dosage());
                    // weight and initial_value are sent only when set and above zero; 0 or null
                    // leaves the key out.
                    if (product.getWeight() != null && product.getWeight() > 0)
                        obj.put("weight", product.getWeight());
                    if (product.getInitial_value() != null && product.getInitial_value() > 0)
                        obj.put("initial_value", product.getInitial_value());
                    obj.put("type", product.getType());
                    // Both flags are sent as the strings "1" or "0".
                    obj.put("name_change", product.getName_change() ? "1" : "0");
                    obj.put("price_change", product.getPrice_change() ? "1" : "0");

                    obj.put("groups", groupsArray);
                    obj.put("location_id", diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(
                            obj.toString().getBytes().length);
                    //make some HTTP header nicety
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    //open

                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());

                    //setup send
                    os.write(obj.toString().getBytes());
                    os.flush();
                    if (conn == null) {
                        return "Response is null!";
                    }
                    BufferedInputStream bis = null;
                    try {
                        // Fall back to the error stream when the server answers with an error status
                        try {
                            bis = new BufferedInputStream(conn.getInputStream());
                        } catch (IOException e) {
                            try {
                                bis = new BufferedInputStream(conn.getErrorStream());
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Integer statusCode = conn.getResponseCode();
                        String responseStr = "{}";
                        if (bis != null)
                            responseStr = IOUtils.toString(bis, "UTF-8");
                        Log.i("WEB RESPONSE SET_PROD:", responseStr);

                        JSONObject response = new JSONObject(responseStr);

                        if (statusCode != 200) {
                            m.obj = response;
                            return null;
                        }

                        try {
                            // Links for the given product's id are removed first; then each chosen
                            // group gets a link with flag 1 and the product parsed from the reply
                            // for that group is stored. With an empty group list only the delete
                            // runs.
                            diData.deleteProductsInGroups(product.getId(), true);
                            for (int i = 0; i < groups.size(); i++) {
                                Product insertedProduct = ModelFromJsonInterface.getProduct(response.getJSONObject("product"), groups.get(i));
                                diData.insertOrUpdateSingleProductsInGroups(insertedProduct.getId(), groups.get(i), 1, false);
                                diData.insertOrUpdateSingleProduct(insertedProduct, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The reply object is returned even if local storage failed.
                        return response;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return e;
                    } finally {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }

            protected void onPostExecute(Object result) {
                // Any result that is not a JSONObject is an error; a stored error body takes
                // precedence over the returned exception or string.
                if (result == null || !(result instanceof JSONObject)) {
                    m.what = Constants.RESULT_ERROR;
                    if (m.obj == null && result != null)
                        m.obj = result;
                    callback.handleMessage(m);
                } else {
                    m.what = Constants.RESULT_OK;
                    m.obj = result;
                    callback.handleMessage(m);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Creates a tax with name and value on the server and stores the tax returned under "tax".
     */
    public void postTax(final Tax tax, final Handler.Callback callback) {
        final Message m = new Message();
        new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... callbacks) {
                HttpsURLConnection conn = null;
                try {
                    URL url = new URL("https://pos.example/api/v1/setTax/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    conn.setRequestMethod("POST");

                    JSONObject obj = new JSONObject();
                    obj.put("name", tax.getName());
                    obj.put("value", tax.getValue());
                    obj.put("location_id", diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(
                            obj.toString().getBytes().length);
                    //make some HTTP header nicety
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    //open

                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());

                    //setup send
                    os.write(obj.toString().getBytes());
                    os.flush();
                    if (conn == null) {
                        return "Response is null!";
                    }
                    BufferedInputStream bis = null;
                    try {
                        // Fall back to the error stream when the server answers with an error status
                        try {
                            bis = new BufferedInputStream(conn.getInputStream());
                        } catch (IOException e) {
                            try {
                                bis = new BufferedInputStream(conn.getErrorStream());
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Integer statusCode = conn.getResponseCode();
                        String responseStr = "{}";
                        if (bis != null)
                            responseStr = IOUtils.toString(bis, "UTF-8");
                        Log.i("WEB RESPONSE SET_TAX:", responseStr);

                        JSONObject response = new JSONObject(responseStr);

                        if (statusCode != 200) {
                            m.obj = response;
                            return null;
                        }

                        try {
                            // A reply without "tax" is only printed; the call still reports
                            // RESULT_OK.
                            diData.insertOrUpdateSingleTax(ModelFromJsonInterface.getTax(response.getJSONObject("tax")), false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return response;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return e;
                    } finally {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }

            protected void onPostExecute(Object result) {
                if (result == null || !(result instanceof JSONObject)) {
                    m.what = Constants.RESULT_ERROR;
                    if (m.obj == null && result != null)
                        m.obj = result;
                    callback.handleMessage(m);
                } else {
                    m.what = Constants.RESULT_OK;
                    m.obj = result;
                    callback.handleMessage(m);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Creates a unit with name and value and stores the unit returned under "unit".
     */
    public void postUnit(final Unit unit, final Handler.Callback callback) {
        final Message m = new Message();
        new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... callbacks) {
                HttpsURLConnection conn = null;
                try {
                    URL url = new URL("https://pos.example/api/v1/setUnit/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    conn.setRequestMethod("POST");

                    JSONObject obj = new JSONObject();
                    obj.put("name", unit.getName());
                    obj.put("value", unit.getValue());
                    obj.put("location_id", diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(
                            obj.toString().getBytes().length);
                    //make some HTTP header nicety
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    //open

                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());

                    //setup send
                    os.write(obj.toString().getBytes());
                    os.flush();
                    if (conn == null) {
                        return "Response is null!";
                    }
                    BufferedInputStream bis = null;
                    try {
                        // Fall back to the error stream when the server answers with an error status
                        try {
                            bis = new BufferedInputStream(conn.getInputStream());
                        } catch (IOException e) {
                            try {
                                bis = new BufferedInputStream(conn.getErrorStream());
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Integer statusCode = conn.getResponseCode();
                        String responseStr = "{}";
                        if (bis != null)
                            responseStr = IOUtils.toString(bis, "UTF-8");
                        Log.i("WEB RESPONSE SET_UNIT:", responseStr);

                        JSONObject response = new JSONObject(responseStr);

                        if (statusCode != 200) {
                            m.obj = response;
                            return null;
                        }

                        try {
                            // The stored unit is the one parsed from the reply, not the passed
                            // argument.
                            diData.insertOrUpdateSingleUnit(ModelFromJsonInterface.getUnit(response.getJSONObject("unit")), false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return response;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return e;
                    } finally {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }

            protected void onPostExecute(Object result) {
                if (result == null || !(result instanceof JSONObject)) {
                    m.what = Constants.RESULT_ERROR;
                    if (m.obj == null && result != null)
                        m.obj = result;
                    callback.handleMessage(m);
                } else {
                    m.what = Constants.RESULT_OK;
                    m.obj = result;
                    callback.handleMessage(m);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Creates a payment type on the server. Nothing is stored locally, so the stored payments
     * change only on a later getPayments.
     */
    public void postPayment(final Payment payment, final Handler.Callback callback) {
        final Message returnMessage = new Message();

        AsyncTask<Handler.Callback, Object, Object> postPaymentTask = new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    URL url = new URL("https://api.pos-service.example/api/v1/setPayment/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    conn.setRequestMethod("POST");

                    JSONObject bodyJson = new JSONObject();
                    bodyJson.put("name", payment.getName());
                    bodyJson.put("ident", payment.getIdent());
                    bodyJson.put("default_payment", payment.getDefault_payment());
                    bodyJson.put("location_id", diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(bodyJson.toString().getBytes().length);
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");

                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(bodyJson.toString().getBytes());
                    os.flush();

                    // read the response
                    if (conn != null) {
                        InputStream in = null;
                        try {
                            in = new BufferedInputStream(conn.getInputStream());
                        } catch (IOException e) {
                            // On an HTTP error status, the body is read from the error stream
                            try {
                                in = new BufferedInputStream(conn.getErrorStream());
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Integer status = conn.getResponseCode();
                            JSONObject response = null;

                            String inputText = "{}";
                            if (in != null) {
                                inputText = IOUtils.toString(in, "UTF-8");
                            }
                            Log.i("WEB RESPONSE SET_PAYM:", inputText);
                            response = new JSONObject(inputText);

                            if (status != 200) {
                                returnMessage.obj = response; //When request is not successful, we return the error.
                                return null;
                            }
                            return response;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        return "Response is null!";
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                boolean result = true;

                // Success only for a JSONObject; otherwise the error body stored earlier wins over
                // the exception or string.
                if ((o == null) || !(o instanceof JSONObject))
                    result = false;

                if (result) {
                    returnMessage.what = Constants.RESULT_OK;
                    returnMessage.obj = o;
                    callback.handleMessage(returnMessage);
                }
                else {
                    returnMessage.what = Constants.RESULT_ERROR;
                    if ((returnMessage.obj == null) && (o != null))
                        returnMessage.obj = o;
                    callback.handleMessage(returnMessage);
                }
            }
        };

        postPaymentTask.execute(null, null, null);
    }

    /**
     * Creates a user for the selected location from the model's fields; no password is sent and
     * nothing is stored locally.
     */
    public void postUser(final User user, final Handler.Callback callback) {
        final Message returnMessage = new Message();

        AsyncTask<Handler.Callback, Object, Object> postUserTask = new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    URL url = new URL("https://api.pos-service.example/api/v1/setUser/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    conn.setRequestMethod("POST");

                    JSONObject bodyJson = new JSONObject();
                    bodyJson.put("first_name", user.getFirst_name());
                    bodyJson.put("last_name", user.getLast_name());
                    bodyJson.put("name", user.getName());
                    bodyJson.put("address", user.getAddress());
                    bodyJson.put("city", user.getCity());
                    bodyJson.put("zip", user.getZip());
                    bodyJson.put("tax_number", user.getTax_number());
                    bodyJson.put("email", user.getEmail());
                    bodyJson.put("phone", user.getPhone());
                    bodyJson.put("mobile", user.getMobile());
                    bodyJson.put("birth_date", user.getBirth_date());
                    bodyJson.put("image", user.getImage());
                    bodyJson.put("gender", user.getGender());
                    bodyJson.put("description", user.getDescription());
                    bodyJson.put("username", user.getUsername());
                    bodyJson.put("active_record", user.getActive_record());
                    bodyJson.put("sort_order", user.getSort_order());
                    // pivot is put as the model returns it; updateUser later reads the user id
                    // from it.
                    bodyJson.put("pivot", user.getPivot());
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(bodyJson.toString().getBytes().length);
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");

                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(bodyJson.toString().getBytes());
                    os.flush();

                    // read the response
                    if (conn != null) {
                        InputStream in = null;
                        try {
                            in = new BufferedInputStream(conn.getInputStream());
                        } catch (IOException e) {
                            // On an HTTP error status, the body is read from the error stream
                            try {
                                in = new BufferedInputStream(conn.getErrorStream());
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Integer status = conn.getResponseCode();
                            JSONObject response = null;

                            String inputText = "{}";
                            if (in != null) {
                                inputText = IOUtils.toString(in, "UTF-8");
                            }
                            Log.i("WEB RESPONSE SET_USER:", inputText);
                            response = new JSONObject(inputText);

                            if (status != 200) {
                                returnMessage.obj = response; //When request is not successful, we return the error.
                                return null;
                            }
                            return response;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        return "Response is null!";
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                boolean result = true;

                if ((o == null) || !(o instanceof JSONObject))
                    result = false;

                if (result) {
                    returnMessage.what = Constants.RESULT_OK;
                    returnMessage.obj = o;
                    callback.handleMessage(returnMessage);
                }
                else {
                    returnMessage.what = Constants.RESULT_ERROR;
                    if ((returnMessage.obj == null) && (o != null))
                        returnMessage.obj = o;
                    callback.handleMessage(returnMessage);
                }
            }
        };

        postUserTask.execute(null, null, null);
    }

    /**
     * Updates an existing product by id and, on a 200, rewrites its group links and stores the
     * passed product locally.
     */
    public void updateProduct(final Product product, final ArrayList<String> productGroups, final Handler.Callback callback) {
        final Message returnMessage = new Message();

        AsyncTask<Handler.Callback, Object, Object> updateProductTask = new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    // Location id and product id form the path.
                    URL url = new URL("https://api.pos-service.example/api/v1/updateProduct/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "/" + product.getId());
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    conn.setRequestMethod("POST");

                    JSONArray productGroupsJson = new JSONArray();
                    for (int i = 0; i < productGroups.size(); i ++) {
                        productGroupsJson.put(productGroups.get(i));
                    }
                    JSONObject bodyJson = new JSONObject();
                    bodyJson.put("name", product.getName());
                    bodyJson.put("color", product.getColor());
                    bodyJson.put("unit_id", product.getUnit_id());
                    bodyJson.put("out_tax_id", product.getOut_tax_id());
                    bodyJson.put("price_mpcd", product.getPrice_mpcd());
                    bodyJson.put("output_dosage", product.getOutput_dosage());
                    if ((product.getWeight() != null) && (product.getWeight() > 0))
                        bodyJson.put("weight", product.getWeight());
                    if ((product.getInitial_value() != null) && (product.getInitial_value() > 0))
                        bodyJson.put("initial_value", product.getInitial_value());
                    bodyJson.put("type", product.getType());
                    bodyJson.put("name_change", (product.getName_change()) ? "1" : "0");
                    bodyJson.put("price_change", (product.getPrice_change()) ? "1" : "0");
                    bodyJson.put("groups", productGroupsJson);
                    // Unlike postProduct, the active flag is sent, and it also sets the link flag
                    // stored below.
                    bodyJson.put("active_record", product.getActive_record());
                    bodyJson.put("location_id", diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(bodyJson.toString().getBytes().length);
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");

                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(bodyJson.toString().getBytes());
                    os.flush();

                    // read the response
                    if (conn != null) {
                        InputStream in = null;
                        try {
                            in = new BufferedInputStream(conn.getInputStream());
                        } catch (IOException e) {
                            // On an HTTP error status, the body is read from the error stream
                            try {
                                in = new BufferedInputStream(conn.getErrorStream());
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Integer status = conn.getResponseCode();
                            JSONObject response = null;

                            String inputText = "{}";
                            if (in != null) {
                                inputText = IOUtils.toString(in, "UTF-8");
                            }
                            Log.i("WEB RESPONSE UPD_PROD:", inputText);
                            response = new JSONObject(inputText);

                            if (status != 200) {
                                returnMessage.obj = response; //When request is not successful, we return the error.
                                return null;
                            }

                            //Update successful, update product and products in groups tables
                            try {
                                //Delete previous relations (products in groups tables)
                                diData.deleteProductsInGroups(product.getId(), true);

                                //And insert the relations for the given groups
                                for (int k = 0; k < productGroups.size(); k++) {
                                    // Link flag 1 for an active product, 0 for an inactive one;
                                    // e.g. deactivating a product in groups A and B stores both
                                    // links with 0.
                                    diData.insertOrUpdateSingleProductsInGroups(product.getId(), productGroups.get(k), (product.getActive_record() ? 1 : 0), false);
                                }
                                // The product given by the caller, not one parsed from the reply,
                                // is stored.
                                diData.insertOrUpdateSingleProduct(product, false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return response;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        return "Response is null!";
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                boolean result = true;

                if ((o == null) || !(o instanceof JSONObject))
                    result = false;

                if (result) {
                    returnMessage.what = Constants.RESULT_OK;
                    returnMessage.obj = o;
                    callback.handleMessage(returnMessage);
                }
                else {
                    returnMessage.what = Constants.RESULT_ERROR;
                    if ((returnMessage.obj == null) && (o != null))
                        returnMessage.obj = o;
                    callback.handleMessage(returnMessage);
                }
            }
        };

        updateProductTask.execute(null, null, null);
    }

    /**
     * Updates a group by id; on a 200 the passed group is stored locally.
     */
    public void updateGroup(final Group group, final Handler.Callback callback) {
        final Message msgResponseMessage = new Message();
        (new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... params) {
                URL url;
                HttpsURLConnection urlConnection = null;
                InputStream in = null;

                //open URL connection
                try {
                    url = new URL("https://api.example/api/v1/updateGroup/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "/" + group.getId());
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    urlConnection.setRequestProperty("Content-Type","application/json");
                    urlConnection.setRequestProperty("Accept-Charset","utf-8");

                    urlConnection.setRequestMethod("POST");

                    JSONObject obj = new JSONObject();
                    obj.put("id", group.getId());
                    obj.put("name", group.getName());
                    obj.put("color", group.getColor());
                    obj.put("active_record", group.getActive_record());
                    obj.put("location_id", diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    urlConnection.setFixedLengthStreamingMode(obj.toString().getBytes().length);
                    urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                    os.write((obj.toString()).getBytes());
                    os.flush();

                } catch (Exception e) {
                    // Sending and reading sit in separate try blocks; a failure while sending
                    // returns the exception before any read.
                    e.printStackTrace();
                    return e;
                }

                if (urlConnection == null) {
                    return "Response is null!";
                }

                //parse response
                try {
                    try {
                        in = new BufferedInputStream(urlConnection.getInputStream());
                    } catch (IOException e) {
                        try {
                            in = new BufferedInputStream(urlConnection.getErrorStream());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonResp;

                    Integer response_code = urlConnection.getResponseCode();

                    String stringResp = in != null ? IOUtils.toString(in, "UTF-8") : "{}";
                    Log.i("WEB RESPONSE UPD_GROUP:", stringResp);
                    jsonResp = new JSONObject(stringResp);

                    if(response_code == 200){
                        try {
                            //save group in local database
                            diData.insertOrUpdateSingleGroup(group, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The reply object is returned, while the local copy comes from the passed
                        // group.
                        return jsonResp;
                    } else {
                        // Non-200: body kept and null returned at the end.
                        msgResponseMessage.obj = jsonResp;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    return e;
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                } finally {
                    try {

                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        // A return inside finally replaces any value returned by the try, so a
                        // non-IO failure while closing turns the result into that exception.
                        e.printStackTrace();
                        return e;
                    }
                }

                // Reached after a non-200 reply.
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if(result != null && result instanceof JSONObject) {
                    msgResponseMessage.what = Constants.RESULT_OK;
                    msgResponseMessage.obj = result;
                    callback.handleMessage(msgResponseMessage);
                } else{
                    msgResponseMessage.what = Constants.RESULT_ERROR;
                    if (msgResponseMessage.obj == null && result != null) msgResponseMessage.obj = result;
                    callback.handleMessage(msgResponseMessage);
                }
            }
        }).execute(null, null, null);
    }

    /**
     * Updates a tax by id with name, value and active flag; on a 200 the passed tax is stored
     * locally.
     */
    public void updateTax(final Tax tax, final Handler.Callback callback) {
        final Message msgResponseMessage = new Message();
        (new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... params) {
                URL url;
                HttpsURLConnection urlConnection = null;
                InputStream in = null;

                //open URL connection
                try {
                    url = new URL("https://api.example/api/v1/updateTax/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "/" + tax.getId());
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    urlConnection.setRequestProperty("Content-Type","application/json");
                    urlConnection.setRequestProperty("Accept-Charset","utf-8");

                    urlConnection.setRequestMethod("POST");

                    JSONObject obj = new JSONObject();
                    obj.put("name", tax.getName());
                    obj.put("value", tax.getValue());
                    obj.put("active_record", tax.getActive_record());
                    obj.put("location_id", diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    urlConnection.setFixedLengthStreamingMode(obj.toString().getBytes().length);
                    urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                    os.write((obj.toString()).getBytes());
                    os.flush();

                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }

                if (urlConnection == null) {
                    return "Response is null!";
                }

                //parse response
                try {
                    try {
                        in = new BufferedInputStream(urlConnection.getInputStream());
                    } catch (IOException e) {
                        try {
                            in = new BufferedInputStream(urlConnection.getErrorStream());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonResp;

                    Integer response_code = urlConnection.getResponseCode();

                    String stringResp = in != null ? IOUtils.toString(in, "UTF-8") : "{}";
                    Log.i("WEB RESPONSE UPD_TAX:", stringResp);
                    jsonResp = new JSONObject(stringResp);

                    if(response_code == 200){
                        try {
                            //save tax in local database
                            diData.insertOrUpdateSingleTax(tax, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return jsonResp;
                    } else {
                        msgResponseMessage.obj = jsonResp;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    return e;
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                } finally {
                    try {

                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        // As in updateGroup, this return overrides the try's result.
                        e.printStackTrace();
                        return e;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if(result != null && result instanceof JSONObject) {
                    msgResponseMessage.what = Constants.RESULT_OK;
                    msgResponseMessage.obj = result;
                    callback.handleMessage(msgResponseMessage);
                } else{
                    msgResponseMessage.what = Constants.RESULT_ERROR;
                    if (msgResponseMessage.obj == null && result != null) msgResponseMessage.obj = result;
                    callback.handleMessage(msgResponseMessage);
                }
            }
        }).execute(null, null, null);
    }

    /**
     * Updates a unit by id with name, value and active flag; on a 200 the passed unit is stored
     * locally.
     */
    public void updateUnit(final Unit unit, final Handler.Callback callback) {
        final Message msgResponseMessage = new Message();
        (new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... params) {
                URL url;
                HttpsURLConnection urlConnection = null;
                InputStream in = null;

                //open URL connection
                try {
                    url = new URL("https://api.example/api/v1/updateUnit/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "/" + unit.getId());
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    urlConnection.setRequestProperty("Content-Type","application/json");
                    urlConnection.setRequestProperty("Accept-Charset","utf-8");

                    urlConnection.setRequestMethod("POST");

                    JSONObject obj = new JSONObject();
                    obj.put("name", unit.getName());
                    obj.put("value", unit.getValue());
                    obj.put("active_record", unit.getActive_record());
                    obj.put("location_id", diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    urlConnection.setFixedLengthStreamingMode(obj.toString().getBytes().length);
                    urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                    os.write((obj.toString()).getBytes());
                    os.flush();

                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }

                if (urlConnection == null) {
                    return "Response is null!";
                }

                //parse response
                try {
                    try {
                        in = new BufferedInputStream(urlConnection.getInputStream());
                    } catch (IOException e) {
                        try {
                            in = new BufferedInputStream(urlConnection.getErrorStream());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonResp;

                    Integer response_code = urlConnection.getResponseCode();

                    String stringResp = in != null ? IOUtils.toString(in, "UTF-8") : "{}";
                    Log.i("WEB RESPONSE UPD_UNIT:", stringResp);
                    jsonResp = new JSONObject(stringResp);

                    if(response_code == 200){
                        try {
                            //save unit in local database
                            diData.insertOrUpdateSingleUnit(unit, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return jsonResp;
                    } else {
                        msgResponseMessage.obj = jsonResp;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    return e;
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                } finally {
                    try {

                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        // As in updateGroup, this return overrides the try's result.
                        e.printStackTrace();
                        return e;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if(result != null && result instanceof JSONObject) {
                    msgResponseMessage.what = Constants.RESULT_OK;
                    msgResponseMessage.obj = result;
                    callback.handleMessage(msgResponseMessage);
                } else{
                    msgResponseMessage.what = Constants.RESULT_ERROR;
                    if (msgResponseMessage.obj == null && result != null) msgResponseMessage.obj = result;
                    callback.handleMessage(msgResponseMessage);
                }
            }
        }).execute(null, null, null);
    }

    /**
     * Updates a payment type by id with name, ident, default flag and active flag. Nothing is
     * stored locally, so stored payments change only on the next getPayments.
     */
    public void updatePayment(final Payment payment, final Handler.Callback callback)
    {
        final Message returnMsg = new Message();

        new AsyncTask<Handler.Callback, Object, Object>()
        {
            @Override
            protected Object doInBackground(Handler.Callback... callbacks)
            {
                try
                {
                    URL url = new URL("https://api.service.example/api/v1/updatePayment/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "/" + payment.getId());

                    //open a new connection
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    //create Auth
                    conn.setRequestProperty("Authorization","Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");

                    //set the request type
                    conn.setRequestMethod("POST");

                    //add the json object to the request
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("name", payment.getName());
                    jsonObj.put("ident", payment.getIdent());
                    jsonObj.put("default_payment", payment.getDefault_payment());
                    jsonObj.put("active_record", payment.getActive_record());
                    jsonObj.put("location_id", diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

                    //write the body of the request (the json)
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(jsonObj.toString().getBytes().length);
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");

                    //make the connection
                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(jsonObj.toString().getBytes());
                    //send the body
                    os.flush();

                    //if the connection is set
                    if (conn != null)
                    {
                        InputStream in = null;

                        try
                        {
                            in = new BufferedInputStream(conn.getInputStream());
                        }
                        catch (IOException e)
                        {
                            //fall back to the error stream
                            try
                            {
                                in = new BufferedInputStream(conn.getErrorStream());
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        //collect the response;
                        String response = "";

                        try
                        {
                            Integer responseCode = conn.getResponseCode();

                            if (in != null)
                            {
                                response = IOUtils.toString(in, "UTF-8");
                            }
                            else
                            {
                                response = "{}";
                            }

                            Log.i("WEB RESPONSE UPD_UNIT:", response);

                            // Success and error bodies must both be JSON objects.
                            JSONObject responseObj = new JSONObject(response);

                            if(responseCode != 200)
                            {
                                returnMsg.obj = responseObj;

                                return null;
                            }

                            return responseObj;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            //return the exception
                            return e;
                        }
                        finally
                        {
                            try
                            {
                                in.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        //no connection
                        return "Response is null!";
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    //return the exception
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Object response)
            {
                // Success only for a JSONObject; otherwise a stored error body is kept, else the
                // returned value is used.
                if (response == null || (response instanceof  JSONObject == false))
                {
                    returnMsg.what = Constants.RESULT_ERROR;

                    if(returnMsg.obj == null && response != null)
                    {
                        returnMsg.obj = response;
                    }

                    callback.handleMessage(returnMsg);
                }
                else
                {
                    //send the response
                    returnMsg.what = Constants.RESULT_OK;
                    returnMsg.obj = response;
                    //return the result to the UI
                    callback.handleMessage(returnMsg);
                }
            }
        }.execute(null, null, null);
    }



    /**
     * Updates a user of the selected location; nothing is stored locally.
     */
    public void updateUser(final User user, final Handler.Callback callback)
    {
        final Message returnMsg = new Message();

        new AsyncTask<Handler.Callback, Object, Object>()
        {
            @Override
            protected Object doInBackground(Handler.Callback... callbacks)
            {
                try
                {
                    // The user id comes from the pivot's "user_id"; a pivot without it throws
                    // before any request and the exception is reported.
                    URL url = new URL("https://api.service.example/api/v1/updateUser/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "/" + user.getPivot().getString("user_id"));

                    //open a new connection
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    //create Auth
                    conn.setRequestProperty("Authorization","Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");

                    //set the request type
                    conn.setRequestMethod("POST");

                    //add the json object to the request
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("first_name", user.getFirst_name());
                    jsonObj.put("last_name", user.getLast_name());
                    jsonObj.put("name", user.getName());
                    jsonObj.put("address", user.getAddress());
                    jsonObj.put("city", user.getCity());
                    jsonObj.put("zip", user.getZip());
                    jsonObj.put("tax_number", user.getTax_number());
                    jsonObj.put("email", user.getEmail());
                    jsonObj.put("phone", user.getPhone());
                    jsonObj.put("mobile", user.getMobile());
                    jsonObj.put("birth_date", user.getBirth_date());
                    jsonObj.put("image", user.getImage());
                    jsonObj.put("gender", user.getGender());
                    jsonObj.put("description", user.getDescription());
                    jsonObj.put("username", user.getUsername());
                    jsonObj.put("active_record", user.getActive_record());
                    jsonObj.put("sort_order", user.getSort_order());
                    jsonObj.put("pivot", user.getPivot());

                    //write the body of the request (the json)
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(jsonObj.toString().getBytes().length);
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");

                    //make the connection
                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(jsonObj.toString().getBytes());
                    //send the body
                    os.flush();

                    //if the connection is set
                    if (conn != null)
                    {
                        InputStream in = null;

                        try
                        {
                            in = new BufferedInputStream(conn.getInputStream());
                        }
                        catch (IOException e)
                        {
                            //fall back to the error stream
                            try
                            {
                                in = new BufferedInputStream(conn.getErrorStream());
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        //collect the response;
                        String response = "";

                        try
                        {
                            Integer responseCode = conn.getResponseCode();

                            if (in != null)
                            {
                                response = IOUtils.toString(in, "UTF-8");
                            }
                            else
                            {
                                response = "{}";
                            }

                            Log.i("WEB RESPONSE UPD_USER:", response);

                            JSONObject responseObj = new JSONObject(response);

                            if(responseCode != 200)
                            {
                                returnMsg.obj = responseObj;

                                return null;
                            }

                            return responseObj;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            //return the exception
                            return e;
                        }
                        finally
                        {
                            try
                            {
                                in.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        //no connection
                        return "Response is null!";
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    //return the exception
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Object response)
            {
                if (response == null || (response instanceof  JSONObject == false))
                {
                    returnMsg.what = Constants.RESULT_ERROR;

                    if(returnMsg.obj == null && response != null)
                    {
                        returnMsg.obj = response;
                    }

                    callback.handleMessage(returnMsg);
                }
                else
                {
                    //send the response
                    returnMsg.what = Constants.RESULT_OK;
                    returnMsg.obj = response;
                    //return the result to the UI
                    callback.handleMessage(returnMsg);
                }
            }
        }.execute(null, null, null);
    }


    /**
     * Deletes a group, product, unit or tax on the server by id and, on a 200, removes it from the
     * local store.
     */
    public void deleteModel(final String id, final String model, final Handler.Callback callback)
    {
        final Message returnMsg = new Message();

        new AsyncTask<Handler.Callback, Object, Object>()
        {
            @Override
            protected Object doInBackground(Handler.Callback... callbacks)
            {
                try
                {
                    // The model name is the last path segment; the id goes into the body.
                    URL url = new URL("https://api.service.example/api/v1/deleteModel/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "/" + model);
                    //open a new connection
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    //create Auth
                    conn.setRequestProperty("Authorization","Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    //set the request type
                    conn.setRequestMethod("POST");

                    //add the json object to the request
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("id", id);

                    //write the body of the request (the json)
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(jsonObj.toString().getBytes().length);
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");

                    //make the connection
                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(jsonObj.toString().getBytes());
                    //send the body
                    os.flush();

                    //if the connection is set
                    if (conn != null)
                    {
                        InputStream in = null;

                        try
                        {
                            in = new BufferedInputStream(conn.getInputStream());
                        }
                        catch (IOException e)
                        {
                            //fall back to the error stream
                            try
                            {
                                in = new BufferedInputStream(conn.getErrorStream());
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        //collect the response;
                        String response = "";

                        try
                        {
                            Integer responseCode = conn.getResponseCode();

                            if (in != null)
                            {
                                response = IOUtils.toString(in, "UTF-8");
                            }
                            else
                            {
                                response = "{}";
                            }

                            Log.i("WEB RESPONSE DEL_MODEL:", response);

                            JSONObject responseObj = new JSONObject(response);

                            if(responseCode != 200)
                            {
                                returnMsg.obj = responseObj;

                                return null;
                            }

                            //handle data
                            try
                            {
                                // Matched against the model constants. Any other name is still
                                // sent and reports RESULT_OK, but nothing local is deleted.
                                if(model.equals(Constants.MODEL_GROUP))
                                {
                                    diData.deleteGroup(id);
                                }
                                else if(model.equals(Constants.MODEL_PRODUCT))
                                {
                                    diData.deleteProduct(id);
                                }
                                else if(model.equals(Constants.MODEL_UNIT))
                                {
                                    diData.deleteUnit(id);
                                }
                                else if(model.equals(Constants.MODEL_TAX))
                                {
                                    diData.deleteTax(id);
                                }
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }

                            // Returned even if the local delete failed.
                            return responseObj;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            //return the exception
                            return e;
                        }
                        finally
                        {
                            try
                            {
                                in.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        //no connection
                        return "Response is null!";
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    //return the exception
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Object response)
            {
                if (response == null || (response instanceof  JSONObject == false))
                {
                    returnMsg.what = Constants.RESULT_ERROR;

                    if(returnMsg.obj == null && response != null)
                    {
                        returnMsg.obj = response;
                    }

                    callback.handleMessage(returnMsg);
                }
                else
                {
                    //send the response
                    returnMsg.what = Constants.RESULT_OK;
                    returnMsg.obj = response;
                    //return the result to the UI
                    callback.handleMessage(returnMsg);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Starts a new shift for the stored cash register and stores the server's start time as
     * izmena, which postEndClosure later sends as dateFrom.
     */
    public void postNewClosure(Handler.Callback callback){
        Message msg = new Message();
        new AsyncTask<Handler.Callback, Object, Object>(){
            @Override
            protected Object doInBackground(Handler.Callback... params) {
                try {
                    URL url = new URL("https://pos.example/api/v1/newClosure/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept-Charset", "utf-8");
                    connection.setRequestMethod("POST");
                    JSONObject jObject = new JSONObject();
                    jObject.put("crId", diData.preferencesGetCashRegisterId());
                    // startNewShift is sent as true on every call.
                    jObject.put("startNewShift", true);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(jObject.toString().getBytes().length);
                    connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                    os.write(jObject.toString().getBytes());
                    os.flush();
                    if (connection != null) {
                        InputStream in = null;
                        try {
                            // Fall back to the error stream when the request failed
                            try {
                                try {
                                    in = new BufferedInputStream(connection.getInputStream());
                                } catch (IOException e) {
                                    in = new BufferedInputStream(connection.getErrorStream());
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                in = null;
                            }
                            String response = null;
                            Integer responseCode = null;
                            responseCode = connection.getResponseCode();
                            response = (in != null ? IOUtils.toString(in, "UTF-8") : "{}");
                            Log.i("WEB RESPONSE NEW_C:", response);
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                try {
                                    // The reply is a quoted date string; every double quote is
                                    // removed before parsing, e.g. "\"X\"" becomes X, which
                                    // getMillisFromStringDate turns into milliseconds.
                                    response = response.replace("\"","");
                                    Long izmena = diData.getMillisFromStringDate(response);
                                    // A parse failure leaves the previous izmena and is only
                                    // printed; the call still succeeds.
                                    diData.preferencesSetIzmena(izmena);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                // The body is a JSON string, not an object, so an empty object
                                // stands for the success.
                                return new JSONObject();
                            }else{
                                // An error body must be a JSON object; otherwise the parse throws
                                // and the exception is reported instead.
                                msg.obj = new JSONObject(response);
                                return null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        }
                        finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        return "Response is null!";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }
            protected void onPostExecute(Object s) {
                if (s != null && s instanceof JSONObject) {
                    msg.what = Constants.RESULT_OK;
                    msg.obj = s;
                    callback.handleMessage(msg);
                }
                else{
                    msg.what = Constants.RESULT_ERROR;
                    // Keeps a stored error body; otherwise uses the returned exception or string.
                    if (msg.obj == null)
                    if (s != null)
                        msg.obj = s;
                    callback.handleMessage(msg);
                }
            }
        }.execute(null,null,null);
    }

    /**
     * Closes the current shift of the stored cash register with the payment sums and returns the
     * server's JSON array.
     */
    public void postEndClosure(ArrayList<ClosurePaymentType> paymentTypes, Handler.Callback callback){
        Message msg = new Message();
        new AsyncTask<Handler.Callback, Object, Object>(){
            @Override
            protected Object doInBackground(Handler.Callback... params) {
                try {
                    URL url = new URL("https://pos.example/api/v1/endClosure/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    HttpsURLConnection connection;
                    connection = (HttpsURLConnection) url.openConnection();

                    connection.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept-Charset", "utf-8");
                    connection.setRequestMethod("POST");
                    JSONObject jObject = new JSONObject();
                    jObject.put("crId", diData.preferencesGetCashRegisterId());
                    // dateFrom is the shift start stored by postNewClosure, dateTo the current
                    // time, both formatted by diData.
                    jObject.put("dateFrom", diData.getDateFromMilliseconds(diData.preferencesGetIzmena()));
                    jObject.put("dateTo", diData.getDateFromMilliseconds(System.currentTimeMillis()));
                    jObject.put("filter", "do-employee-closure");
                    JSONObject closure = new JSONObject();
                    for (ClosurePaymentType pt : paymentTypes){
                        // Each payment type becomes a key "payment_type_" plus its id: ids 1 and 3
                        // with sums 20.5 and 4.0 give
                        // {"payment_type_1":20.5,"payment_type_3":4.0}. An empty list sends an
                        // empty object, and a repeated id keeps the last sum.
                        closure.put("payment_type_" + pt.getId().toString(), pt.getSum());
                    }
                    jObject.put("shiftClosure", closure);

                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(jObject.toString().getBytes().length);
                    connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                    os.write(jObject.toString().getBytes());
                    os.flush();
                    if (connection != null) {
                        InputStream in = null;
                        try {
                            // Fall back to the error stream when the request failed
                            try {
                                try {
                                    in = new BufferedInputStream(connection.getInputStream());
                                } catch (IOException e) {
                                    in = new BufferedInputStream(connection.getErrorStream());
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                in = null;
                            }

                            String response = null;
                            Integer responseCode = connection.getResponseCode();
                            response = (in != null ? IOUtils.toString(in, "UTF-8") : "{}");
                            Log.i("WEB RESPONSE END_C:", response);

                            // Success and error bodies must both be JSON arrays.
                            JSONArray ja = new JSONArray(response);
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                return ja;
                            }else{
                                msg.obj = ja;
                                return null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        }
                        finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        return "Response is null!";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }
            @Override
            protected void onPostExecute(Object s) {
                if (s != null && s instanceof JSONArray) {
                    msg.what = Constants.RESULT_OK;
                    msg.obj = s;
                    callback.handleMessage(msg);
                }
                else{
                    msg.what = Constants.RESULT_ERROR;
                    if (msg.obj == null)
                    if (s != null)
                        msg.obj = s;
                    callback.handleMessage(msg);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Downloads the selected location's certificate data and stores file, password and alias in
     * the offline preferences.
     */
    public void getLocationCertificate(Handler.Callback callback){
        Message msg = new Message();
        new AsyncTask<Handler.Callback, Object, Object>(){
            @Override
            protected Object doInBackground(Handler.Callback... params) {
                try {
                    URL url = new URL("https://pos.example/api/v1/getLocationCertificate/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept-Charset", "utf-8");
                    connection.setRequestMethod("GET");
                    if (connection != null) {
                        InputStream in = null;
                        try {
                            // Fall back to the error stream when the request failed
                            try {
                                try {
                                    in = new BufferedInputStream(connection.getInputStream());
                                } catch (IOException e) {
                                    in = new BufferedInputStream(connection.getErrorStream());
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                in = null;
                            }
                            String response = null;
                            Integer responseCode = connection.getResponseCode();
                            response = (in != null ? IOUtils.toString(in, "UTF-8") : "[]");
                            // The body holds the certificate and its password, so only the status is logged
                            Log.i("WEB RESPONSE CERT:", String.valueOf(responseCode));
                            JSONObject jo = new JSONObject(response);
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                try {
                                    // The three keys are stored in order; a missing key stops the
                                    // rest and is only printed, while the call still reports
                                    // RESULT_OK.
                                    diData.preferencesSetOfflineCert(jo.getString("file"));
                                    diData.preferencesSetOfflinePassword(jo.getString("password"));
                                    diData.preferencesSetOfflineAlias(jo.getString("alias"));
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                return jo;
                            }else{
                                // Error body kept for the caller.
                                msg.obj = jo;
                                return null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return e;
                        }
                        finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        return "Response is null!";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object s) {
                if (s != null && s instanceof JSONObject) {
                    msg.what = Constants.RESULT_OK;
                    msg.obj = s;
                    callback.handleMessage(msg);
                }
                else{
                    msg.what = Constants.RESULT_ERROR;
                    if (msg.obj == null)
                    if (s != null)
                        msg.obj = s;
                    callback.handleMessage(msg);
                }
            }
        }.execute(null, null, null);
    }
}
