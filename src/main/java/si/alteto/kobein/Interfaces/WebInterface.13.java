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
import org.json.JSONObject;
import si.alteto.kobein.Models.Group;
import si.alteto.kobein.Models.Tax;
import si.alteto.kobein.Models.Unit;

/**
 * Sends single-record updates to the remote API. Each call runs its request on an AsyncTask and
 * reports the outcome through a Handler.Callback from onPostExecute, on the UI thread.
 */
public class WebInterface {
    private DataInterface diData;

    /**
     * Posts the group's fields to updateGroup for the selected location. On HTTP 200 it also
     * stores the group locally with insertOrUpdateSingleGroup(group, false). The callback gets
     * what = 1 with the response JSON. Otherwise it gets what = 0 with the error body, the
     * Exception or a message string.
     */
    public void updateGroup(final Group group, final Handler.Callback callback) {
        // This Message is shared by doInBackground and onPostExecute. The worker may fill obj
        // before onPostExecute sets what and hands the Message to the callback.
        final Message msgResponseMessage = new Message();
        (new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... params) {
                URL url;
                HttpsURLConnection urlConnection = null;
                InputStream in = null;

                //open URL connection
                try {
                    // The location segment is the stored location id at the selected index. The
                    // same value is sent again as location_id in the body.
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

                    // Fixed-length streaming needs the exact byte count before writing. The count
                    // comes from the same toString().getBytes() call that is written below, so the
                    // declared length matches the payload.
                    urlConnection.setFixedLengthStreamingMode(obj.toString().getBytes().length);
                    // This replaces the Content-Type set above with one that names the charset.
                    urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                    os.write((obj.toString()).getBytes());
                    os.flush();

                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures while building or sending the request are returned as the Exception
                    // itself. The callback receives it in obj with what = 0.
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
                        // HttpURLConnection's getInputStream throws an IOException for error
                        // statuses, so the error body is read instead. If that also fails, in
                        // stays null.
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

                    // When there is no readable stream, the body is treated as an empty JSON
                    // object, so the parse below still yields a JSONObject.
                    String stringResp = in != null ? IOUtils.toString(in, "UTF-8") : "{}";
                    Log.i("WEB RESPONSE UPD_GROUP:", stringResp);
                    jsonResp = new JSONObject(stringResp);

                    if(response_code == 200){
                        // The local save happens only after the server has accepted the change. A
                        // failure here is only logged and does not change the success reported to
                        // the callback.
                        try {
                            //save group in local database
                            diData.insertOrUpdateSingleGroup(group, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return jsonResp;
                    } else {
                        // A non-200 reply is not returned. Its parsed body travels in the shared
                        // Message, and doInBackground then ends with null, which onPostExecute
                        // reports as a failure.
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
                        e.printStackTrace();
                        return e;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // Only a JSONObject result counts as success (what = 1). doInBackground returns
                // one only for a 200 response, so every other outcome reaches the callback with
                // what = 0.
                if(result != null && result instanceof JSONObject) {
                    msgResponseMessage.what = 1;
                    msgResponseMessage.obj = result;
                    callback.handleMessage(msgResponseMessage);
                } else{
                    msgResponseMessage.what = 0;
                    // A non-200 body was already put in obj on the worker thread, so it is kept
                    // here. Otherwise obj takes the returned Exception or message string. obj
                    // stays null only when both are null.
                    if (msgResponseMessage.obj == null && result != null) msgResponseMessage.obj = result;
                    callback.handleMessage(msgResponseMessage);
                }
            }
        }).execute(null, null, null);
    }

    /**
     * Same flow as updateGroup, applied to a Tax. On HTTP 200 the tax is stored locally with
     * insertOrUpdateSingleTax(tax, false).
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

                    // Unlike the group body, this body carries no id field. The tax id is sent
                    // only in the URL path.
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
                        e.printStackTrace();
                        return e;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if(result != null && result instanceof JSONObject) {
                    msgResponseMessage.what = 1;
                    msgResponseMessage.obj = result;
                    callback.handleMessage(msgResponseMessage);
                } else{
                    msgResponseMessage.what = 0;
                    if (msgResponseMessage.obj == null && result != null) msgResponseMessage.obj = result;
                    callback.handleMessage(msgResponseMessage);
                }
            }
        }).execute(null, null, null);
    }

    /**
     * Same flow as updateGroup, applied to a Unit. On HTTP 200 the unit is stored locally with
     * insertOrUpdateSingleUnit(unit, false).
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

                    // Unlike the group body, this body carries no id field. The unit id is sent
                    // only in the URL path.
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
                        e.printStackTrace();
                        return e;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if(result != null && result instanceof JSONObject) {
                    msgResponseMessage.what = 1;
                    msgResponseMessage.obj = result;
                    callback.handleMessage(msgResponseMessage);
                } else{
                    msgResponseMessage.what = 0;
                    if (msgResponseMessage.obj == null && result != null) msgResponseMessage.obj = result;
                    callback.handleMessage(msgResponseMessage);
                }
            }
        }).execute(null, null, null);
    }
}
