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

/**
 * Drives the startup checks for the selected cash register and then downloads reference data
 * through the DataInterface, reporting the outcome through a Handler.Callback.
 */
public class WebInterface {

    private DataInterface diData;
    private Context context;

    public WebInterface(Context this_context, DataInterface this_diData) {
        context = this_context;
        diData = this_diData;
    }


    /**
     * Checks the cash register's offline settings, shows the matching dialogs,
     * and then loads the reference data in sequence.
     */
    public void refreshAll(final Activity activity, final Handler.Callback callback) {
        try{
            final ArrayList<CashRegister> allCashRegisters = diData.preferencesGetAllCashRegisters();

            for(int i=0; i < allCashRegisters.size(); i++) {
                // Only the register whose id equals the stored cash register id is checked, and
                // the first check that matches returns, so the order of the checks below matters.
                if(allCashRegisters.get(i).getId().equals(diData.preferencesGetCashRegisterId())) {

                    allCashRegisters.get(i).getOfflineCode();

                    allCashRegisters.get(i).getOfflineCode().length();

                    allCashRegisters.get(i).getOfflineCode().equals(diData.preferencesGetOfflineCode().toString());

                    Log.i("$$$$$$",allCashRegisters.get(i).getOfflineCode() +" "+diData.preferencesGetOfflineCode().toString());

                    // A single-device register with no offline code is reported as bound to
                    // another device, and the refresh stops.
                    if(allCashRegisters.get(i).getSingleDevice() && allCashRegisters.get(i).getOfflineCode() == null) {
                        AlertDialog.Builder alertDialogBuilder4 = new AlertDialog.Builder(activity);
                        alertDialogBuilder4.setMessage("Ta blagajna je namenjena uporabi brez internetne povezave na drugi napravi ("+allCashRegisters.get(i).getName()+")");
                        alertDialogBuilder4.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder4.create();
                        alertDialog.show();
                        Message message = new Message();
                        message.what = 0;
                        callback.handleMessage(message);
                        return;
                    }

                    // A single-device register whose offline code differs from the one stored on
                    // this device also belongs to another device.
                    if(allCashRegisters.get(i).getSingleDevice() && allCashRegisters.get(i).getOfflineCode() != null && !allCashRegisters.get(i).getOfflineCode().equals(diData.preferencesGetOfflineCode().toString())) {
                        AlertDialog.Builder alertDialogBuilder4 = new AlertDialog.Builder(activity);
                        alertDialogBuilder4.setMessage("Ta blagajna je namenjena uporabi brez internetne povezave na drugi napravi ("+allCashRegisters.get(i).getName()+")");
                        alertDialogBuilder4.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder4.create();
                        alertDialog.show();
                        Message message = new Message();
                        message.what = 0;
                        callback.handleMessage(message);
                        return;
                    }

                    // Earlier checks have returned for a missing or different code, so here the
                    // codes match. If offline mode is off, the user is offered to turn it on.
                    if(allCashRegisters.get(i).getSingleDevice() && allCashRegisters.get(i).getOfflineCode().equals(diData.preferencesGetOfflineCode().toString()) && !diData.preferencesGetOfflineCheckBox()) {
                        AlertDialog.Builder alertDialogBuilder4 = new AlertDialog.Builder(activity);
                        alertDialogBuilder4.setMessage("Ta blagajna je namenjena uporabi brez internetne povezave na dotični napravi, sicer način za brez interneta je izklopljen. Želite vklopiti način?");
                        alertDialogBuilder4.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Only the preference changes; the refresh is not retried,
                                        // and the caller has already received what=0.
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
                        AlertDialog alertDialog = alertDialogBuilder4.create();
                        alertDialog.show();
                        Message message = new Message();
                        message.what = 0;
                        callback.handleMessage(message);
                        return;
                    }

                    if(allCashRegisters.get(i).getSingleDevice() && !diData.preferencesGetOfflineCheckBox()) {
                        AlertDialog.Builder alertDialogBuilder4 = new AlertDialog.Builder(activity);
                        alertDialogBuilder4.setMessage("Ta blagajna je namenjena uporabi brez internetne povezave na drugi napravi ("+allCashRegisters.get(i).getName()+")");
                        alertDialogBuilder4.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder4.create();
                        alertDialog.show();
                        Message message = new Message();
                        message.what = 0;
                        callback.handleMessage(message);
                        return;
                    }

                    // With offline mode on and no network, a single-device register is refused
                    // when its ident differs from the offline register ident stored on this
                    // device.
                    if(allCashRegisters.get(i).getSingleDevice() && diData.preferencesGetOfflineCheckBox() && !diData.preferencesGetOfflineCashRegister().equals(allCashRegisters.get(i).getIdent()) && !diData.isNetworkAvailable()) {
                        AlertDialog.Builder alertDialogBuilder4 = new AlertDialog.Builder(activity);
                        alertDialogBuilder4.setMessage("Ta blagajna je namenjena uporabi brez internetne povezave na drugi napravi ("+allCashRegisters.get(i).getName()+")");
                        alertDialogBuilder4.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder4.create();
                        alertDialog.show();
                        Message message = new Message();
                        message.what = 0;
                        callback.handleMessage(message);
                        return;
                    }
                }
            }

            // While offline mode is on, this device only accepts a single-device register whose
            // offline code, if present, matches the stored one.
            if(diData.preferencesGetOfflineCheckBox()) {
                for(int i=0; i < allCashRegisters.size(); i++) {
                    if(allCashRegisters.get(i).getId().equals(diData.preferencesGetCashRegisterId())) {
                        if(!allCashRegisters.get(i).getSingleDevice() || (allCashRegisters.get(i).getOfflineCode() != null && !allCashRegisters.get(i).getOfflineCode().equals(diData.preferencesGetOfflineCode().toString()))) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                            alertDialogBuilder.setTitle("Ta naprava je namenjena uporabi brez internetne povezave, na to blagajno se ne morete vpisati.");
                            alertDialogBuilder.setMessage("Želite izklopiti nastavitev v napravi?");
                            alertDialogBuilder.setPositiveButton("Da",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Accepting clears both the offline flag and the
                                            // stored offline register. The next refresh can then
                                            // record the current register again in the else branch
                                            // below.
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
                            message.what = 0;
                            callback.handleMessage(message);
                            return;
                        } else if(!diData.isNetworkAvailable() && allCashRegisters.get(i).getSingleDevice() && allCashRegisters.get(i).getOfflineCode() != null && allCashRegisters.get(i).getOfflineCode().equals(diData.preferencesGetOfflineCode().toString())) {
                            final ArrayList<String> usersInDevice = diData.preferencesGetUsersInDevice();

                            // true once the current user has already signed in on this device
                            boolean new_user = false;
                            // With an empty user list the loop never runs and new_user stays
                            // false, so the sign-in is blocked. The contains() result is the same
                            // on every pass.
                            for(int j=0; j <usersInDevice.size(); j++) {
                                if(usersInDevice.contains(diData.preferencesGetUsername())) {
                                    new_user = true;
                                }
                            }

                            if(!new_user) {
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
                                message.what = 0;
                                callback.handleMessage(message);
                                return;
                            }
                        }
                    }
                }
            }


            // Offline mode with no network and at least one known register ends here with what=1,
            // and the downloads below are skipped.
            if(!diData.isNetworkAvailable() && diData.preferencesGetOfflineCheckBox() && allCashRegisters.size() > 0) {
                Message message = new Message();
                message.what = 1;
                callback.handleMessage(message);
                return;
            } else {
                // An empty offline register ident is filled with the current register's ident.
                // This happens whether or not there is a network.
                if (diData.preferencesGetOfflineCashRegister().equals("")) {
                    diData.preferencesSetOfflineCashRegister(diData.preferencesGetCashRegisterIdent());
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // With no network and offline mode off, the caller also gets what=1 and nothing is
        // downloaded, so what alone does not distinguish this from a finished download.
        if(!diData.isNetworkAvailable() && !diData.preferencesGetOfflineCheckBox()) {
            Message message = new Message();
            message.what = 1;
            callback.handleMessage(message);
            return;
        }

        // Downloads run strictly one after another: tables, groups, units, taxes, payments,
        // customers, orders, users. Only a failed tables or groups step (what != 1) stops the
        // chain and passes that message to the callback. Units onward continue whatever their
        // result.
        getTables(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.what == 1) {
                    // Each following step is posted with new Handler().postDelayed. The
                    // no-argument Handler binds to the current thread's Looper, so this method
                    // must run on a thread that has one, such as the UI thread.
                    Runnable groupsRunnable = new Runnable() {
                        @Override
                        public void run() {
                            getGroups(new Handler.Callback() {
                                @Override

                                public boolean handleMessage(Message msg) {
                                    if(msg.what == 1) {
                                        Runnable unitsRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                getUnits(new Handler.Callback() {
                                                    @Override
                                                    public boolean handleMessage(Message msg) {
                                                        // The units result is not inspected; taxes are
                                                        // requested regardless.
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
                                                                                                                getOrdersOnTables(null, new Handler.Callback() {
                                                                                                                    @Override
                                                                                                                    public boolean handleMessage(Message msg) {
                                                                                                                        Runnable runnable = new Runnable() {
                                                                                                                            @Override
                                                                                                                            public void run() {
                                                                                                                                getUsers(new Handler.Callback() {
                                                                                                                                    @Override
                                                                                                                                    public boolean handleMessage(Message msg) {

                                                                                                                                        try {
                                                                                                                                            // On success msg.obj is cast to JSONArray. A
                                                                                                                                            // different type throws ClassCastException, which
                                                                                                                                            // the outer catch logs. The user data is then not
                                                                                                                                            // stored, but the sync time and callback below still
                                                                                                                                            // run.
                                                                                                                                            if (msg.what == 1) {
                                                                                                                                                JSONArray allUsersJson = (JSONArray) msg.obj;
                                                                                                                                                for (int i = 0; i < allUsersJson.length(); i++) {
                                                                                                                                                    try {
                                                                                                                                                        // A malformed entry is logged and skipped, and the
                                                                                                                                                        // loop goes on to the next one.
                                                                                                                                                        User user = ModelFromJsonInterface.getUser(allUsersJson.getJSONObject(i));
                                                                                                                                                        // The first active user whose username equals the
                                                                                                                                                        // stored one is saved: tax number, plus credentials
                                                                                                                                                        // and names recorded as a user on this device.
                                                                                                                                                        if (user.getActive_record() && user.getUsername().equals(diData.preferencesGetUsername())) {
                                                                                                                                                            diData.preferencesSetUserTaxNumber(user.getTax_number());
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

                                                                                                                                        // The last sync time is stamped even when the user
                                                                                                                                        // download failed.
                                                                                                                                        diData.preferencesSetLastSync(System.currentTimeMillis());

                                                                                                                                        // The getUsers message is passed on unchanged, so at
                                                                                                                                        // the end of the chain the caller's what reflects
                                                                                                                                        // only the user download.
                                                                                                                                        callback.handleMessage(msg);
                                                                                                                                        return false;
                                                                                                                                    }
                                                                                                                                });
                                                                                                                            }
                                                                                                                        };

                                                                                                                        // The delays add up to at least 750 ms across the
                                                                                                                        // chain: 200, 150, 100, 100, 100, 50, 50.
                                                                                                                        new Handler().postDelayed(runnable, 50);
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

                                        // The units step is posted only after groups succeed; the
                                        // else branch ends the chain with the groups message.
                                        new Handler().postDelayed(unitsRunnable, 150);
                                    } else {
                                        callback.handleMessage(msg);
                                    }

                                    return false;
                                }
                            });
                        }
                    };

                    new Handler().postDelayed(groupsRunnable, 200);
                } else {
                    callback.handleMessage(msg);
                }

                return false;
            }
        });
    }

}
