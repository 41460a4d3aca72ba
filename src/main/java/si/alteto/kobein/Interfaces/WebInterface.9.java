package si.alteto.kobein.Interfaces;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;

/**
 * Each request below runs one GET on an AsyncTask and reports through the callback: what=1 with
 * the parsed JSONArray on HTTP 200, otherwise what=0 with msg.obj set to the error body, the
 * exception or a message string.
 */
public class WebInterface {
    private DataInterface diData;


    /**
     * Fetches the users of the currently selected location.
     */
    public void getUsers(final Handler.Callback callback){
        // Created outside the task so the background step can put a non-200 body in msg.obj before
        // onPostExecute delivers it.
        final Message msg = new Message();

        new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    // The selected index picks the location id; an index outside the id array
                    // throws and the exception is returned as the failure result.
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

                            // A missing body stays "[]" and parses to an empty array rather than
                            // failing.
                            String sResp = "[]";
                            if (in != null) {
                                sResp = IOUtils.toString(in, "UTF-8");
                            }
                            Log.i("WEB RESPONSE USERS:", sResp);
                            // A body that is not a JSON array throws a JSONException, which the
                            // outer catch returns as the failure result.
                            JSONArray j = new JSONArray(sResp);

                            // On a non-200 code the parsed body goes in msg.obj and null is
                            // returned, so onPostExecute sends what=0 while keeping that body.
                            if (responseCode == 200){
                                return j;
                            } else {
                                msg.obj = j;
                                return null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Read errors are returned, not thrown, so the callback still gets
                            // what=0 with the exception in msg.obj.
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
                // Only a JSONArray counts as success; an exception or string result takes the
                // failure branch.
                if (null != s && s instanceof JSONArray){
                    msg.what = 1;
                    msg.obj = s;
                    callback.handleMessage(msg);
                } else {
                    msg.what = 0;
                    // A body stored during the background step takes precedence over the returned
                    // value.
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
     * Fetches closures for the selected location, the given type and date range, and the stored
     * cash register.
     */
    public void getClosures(final String type, final String fromDate, final String toDate, final Handler.Callback callback) {
        final Message msg = new Message();

        new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    // Segments are joined unencoded in the order location/type/from/to/register,
                    // so each value must already be valid in a URL path.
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
                    msg.what = 1;
                    msg.obj = s;
                    callback.handleMessage(msg);
                } else {
                    msg.what = 0;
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
     * Fetches payments for the selected location and replaces the locally stored payments with
     * them.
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

                            // replace all stored payments with the received ones
                            try {
                                // Runs before the response code is checked, so any array in the
                                // body, even from a non-200 response, replaces the stored
                                // payments.
                                diData.beginTransactionForBulkInsert("payments");
                                diData.deletePayments(false);
                                for (int i=0; i < j.length();i++){
                                    diData.insertOrUpdateSinglePayment(ModelFromJsonInterface.getPayment(j.getJSONObject(i)),true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (Throwable t) {
                                diData.endTransactionBulkInsert("payments");
                                throw t;
                            }
                            // Reached on normal completion and after a caught Exception, so the
                            // transaction is ended once on every path that does not rethrow.
                            diData.endTransactionBulkInsert("payments");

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
                    msg.what = 1;
                    msg.obj = s;
                    callback.handleMessage(msg);
                } else {
                    msg.what = 0;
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
}
