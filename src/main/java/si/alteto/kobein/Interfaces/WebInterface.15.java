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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import si.alteto.kobein.Models.ClosurePaymentType;

/**
 * Each method sends one HTTPS request off the main thread with AsyncTask and reports through the
 * callback's Message. what is 1 with the parsed body, or 0 with an error body, exception or string
 * in obj. diData must be set before any call; if it is null, the NullPointerException is caught
 * and reported as what 0.
 */
public class WebInterface {

    private DataInterface diData;

    public void postNewClosure(Handler.Callback callback){
        Message msg = new Message();
        new AsyncTask<Handler.Callback, Object, Object>(){
            @Override
            protected Object doInBackground(Handler.Callback... params) {
                try {
                    // The selected index must be within the location ids array. An out-of-range
                    // index throws, is caught below and is reported as what 0.
                    URL url = new URL("https://pos.example/api/v1/newClosure/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept-Charset", "utf-8");
                    connection.setRequestMethod("POST");
                    JSONObject jObject = new JSONObject();
                    jObject.put("crId", diData.preferencesGetCashRegisterId());
                    jObject.put("startNewShift", true);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    // The fixed length counts bytes, not characters, so it comes from the same
                    // getBytes() that is written below; "č" counts as 2 bytes. It must be set
                    // before getOutputStream().
                    connection.setFixedLengthStreamingMode(jObject.toString().getBytes().length);
                    // setRequestProperty replaces the earlier Content-Type, so this value with the
                    // charset is the one sent. It must come before the connection opens.
                    connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                    os.write(jObject.toString().getBytes());
                    os.flush();
                    if (connection != null) {
                        InputStream in = null;
                        try {
                            // Fall back to the error stream when the request failed
                            try {
                                // getInputStream() throws IOException for error statuses, so the
                                // body is then read from the error stream.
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
                            // The request has already run, so this reads the stored status rather
                            // than sending again.
                            responseCode = connection.getResponseCode();
                            response = (in != null ? IOUtils.toString(in, "UTF-8") : "{}");
                            Log.i("WEB RESPONSE NEW_C:", response);
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                try {
                                    // The body is a JSON string literal; removing the quotes
                                    // leaves the bare text, so "\"abc\"" becomes abc. A parse
                                    // failure is only printed, and the stored value stays as it
                                    // was.
                                    response = response.replace("\"","");
                                    Long izmena = diData.getSecondsFromStringDate(response);
                                    diData.preferencesSetIzmena(izmena);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                return null;
                            }else{
                                msg.obj = null;
                                return null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The exception is returned, not thrown, so onPostExecute can pass it
                            // to the callback in msg.obj.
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
                // Runs on the main thread, so the callback runs there too. what is 1 only when the
                // result is a JSONObject.
                if (s != null && s instanceof JSONObject) {
                    msg.what = 1;
                    msg.obj = s;
                    callback.handleMessage(msg);
                }
                else{
                    msg.what = 0;
                    // The nested ifs keep a body that doInBackground already stored in msg.obj for
                    // a non-200 status. Only when none was stored does the returned exception or
                    // string go in obj.
                    if (msg.obj == null)
                    if (s != null)
                        msg.obj = s;
                    callback.handleMessage(msg);
                }
            }
        }.execute(null,null,null);
    }

    /**
     * Ends the shift at the selected location and sends the summed amount for each payment type.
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
                    // dateFrom is the shift start that postNewClosure stored.
                    jObject.put("dateFrom", diData.getDateFromMilliseconds(diData.preferencesGetIzmena()));
                    jObject.put("dateTo", diData.getDateFromMilliseconds(System.currentTimeMillis()));
                    jObject.put("filter", "do-employee-closure");
                    JSONObject closure = new JSONObject();
                    for (ClosurePaymentType pt : paymentTypes){
                        // Keys are payment_type_ plus the id, so id 3 with sum 12.5 gives
                        // "payment_type_3": 12.5. A repeated id overwrites the earlier entry, and
                        // an empty list sends an empty object.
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

                            // The body is parsed as an array before the status is checked. A body
                            // that is not an array throws here and is reported as the exception
                            // with what 0, for either status.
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
                // what is 1 only for a JSONArray, which is returned for status 200 alone.
                if (s != null && s instanceof JSONArray) {
                    msg.what = 1;
                    msg.obj = s;
                    callback.handleMessage(msg);
                }
                else{
                    msg.what = 0;
                    // Keeps the error array stored in doInBackground; otherwise the returned
                    // exception or string goes in obj.
                    if (msg.obj == null)
                    if (s != null)
                        msg.obj = s;
                    callback.handleMessage(msg);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Fetches the offline certificate, its password and its alias for the selected location and
     * stores them.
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
                            // The body must be a JSON object for either status, or the exception
                            // is reported with what 0.
                            JSONObject jo = new JSONObject(response);
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                try {
                                    // The keys are stored in order, and a missing key stops the
                                    // ones after it. If only "alias" is missing, the file and
                                    // password are saved, and jo is still returned as success.
                                    diData.preferencesSetOfflineCert(jo.getString("file"));
                                    diData.preferencesSetOfflinePassword(jo.getString("password"));
                                    diData.preferencesSetOfflineAlias(jo.getString("alias"));
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                return jo;
                            }else{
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
                    msg.what = 1;
                    msg.obj = s;
                    callback.handleMessage(msg);
                }
                else{
                    msg.what = 0;
                    // Keeps the error object stored in doInBackground; otherwise the returned
                    // exception or string goes in obj.
                    if (msg.obj == null)
                    if (s != null)
                        msg.obj = s;
                    callback.handleMessage(msg);
                }
            }
        }.execute(null, null, null);
    }
}
