package si.alteto.kobein.Interfaces;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls the till API for the selected location on an AsyncTask and reports the outcome to a
 * Handler.Callback from onPostExecute.
 */
public class WebInterface {
    private DataInterface diData;

    public void deleteOrder(final String id, final String reason, final Handler.Callback callback) {
        // doInBackground may set msg.obj and onPostExecute reads it; AsyncTask makes background
        // writes visible to onPostExecute.
        final Message msg = new Message();
        new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... params) {
                HttpsURLConnection connection = null;
                JSONObject r = null;

                try {
                    // The path ends with the id of the selected location, so the selected index
                    // must be within the stored id array.
                    URL url = new URL("https://till.example/api/v1/deleteTraffic/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept-Charset", "utf-8");
                    connection.setRequestMethod("POST");

                    JSONObject delete = new JSONObject();
                    delete.put("id", id);
                    delete.put("storno_reason", reason);

                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    // The fixed length is the byte count of the same toString().getBytes() call
                    // written below; both must stay identical or the declared length no longer
                    // matches the bytes sent.
                    connection.setFixedLengthStreamingMode(delete.toString().getBytes().length);
                    // This later call replaces the Content-Type set above, so the charset form is
                    // what is sent.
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

                            // The request has already been sent when the streams are opened, so
                            // this only reads the status.
                            Integer responseCode = connection.getResponseCode();
                            String response;
                            if (in != null) {
                                response = IOUtils.toString(in, "UTF-8");
                            } else {
                                // An empty stream becomes "{}" so parsing yields an empty object
                                // instead of throwing.
                                response = "{}";
                            }

                            Log.i("WEB RESPONSE DEL_O:", response);

                            // The body is parsed before the status check, so a non-JSON body of
                            // any status throws here and reaches the outer catch, which returns
                            // the exception.
                            JSONObject tmp = new JSONObject(response);
                            // Only 200 counts as success; any other status, including other 2xx
                            // codes, takes the failure path.
                            if(responseCode == 200) {
                                r = tmp;
                                // A local store failure does not change the reported success.
                                try {
                                    diData.insertOrUpdateSingleTraffic(ModelFromJsonInterface.getTraffic(r), false);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                r = null;

                                // The server's error body is kept in msg.obj, and onPostExecute
                                // keeps it because r is null.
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
                // what 1 carries the parsed JSON. what 0 carries the server error body if one was
                // read, otherwise the returned exception or string.
                if (o != null && o instanceof JSONObject) {
                    msg.what =  1;
                    msg.obj = o;
                    callback.handleMessage(msg);
                } else {
                    msg.what =  0;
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
                JSONArray r = null;

                try {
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
                                // An empty stream becomes "[]" so parsing yields an empty array
                                // and the local tables are still cleared.
                                response = "[]";
                            }

                            Log.i("WEB RESPONSE GROUPS:", response);

                            JSONArray tmp = new JSONArray(response);
                            if(responseCode == 200) {
                                r = tmp;
                                try {
                                    // Replaces the local catalogue in one bulk transaction:
                                    // groups, products, taxes, units and product-group links are
                                    // all cleared, then groups are reinserted, so an empty array
                                    // leaves all five cleared.
                                    diData.beginTransactionForBulkInsert("groups");
                                    diData.deleteGroups(false);
                                    diData.deleteProducts(false);
                                    diData.deleteTaxs(false);
                                    diData.deleteUnits(false);
                                    diData.deleteProductsInGroups(false);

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
                    msg.what =  1;
                    msg.obj = o;
                    callback.handleMessage(msg);
                } else {
                    msg.what =  0;
                    if (msg.obj == null && o != null) msg.obj =  o;
                    callback.handleMessage(msg);
                }
            }
        }.execute(null, null, null);
    }
}
