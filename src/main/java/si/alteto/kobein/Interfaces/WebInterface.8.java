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
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Models.Item;
import si.alteto.kobein.Utils.Constants;

/**
 * Wraps the POS web API calls for tables and traffic. Each call reports through a
 * Handler.Callback, with what=1 on success and what=0 on failure.
 */
public class WebInterface {
    private DataInterface diData;

    public void clearOrdersOnTable(final Integer selected_table, final Handler.Callback callback){
        // This one Message is shared by the background step and onPostExecute. A non-200 response
        // body is stored here before the background step returns null, so the caller still
        // receives the server's JSON.
        Message msg = new Message();
        // With table sync off, the callback runs synchronously on the caller's thread with what=1
        // and an empty JSONObject, and no request is sent.
        if (!MainApplication.getInstance().getDiData().preferencesGetSyncTables(diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex().intValue()])) {
            // Table sync is off for this location, report success without a request
            msg.what = 1;
            msg.obj = new JSONObject();
            callback.handleMessage(msg);
            return;
        }

        AsyncTask<Handler.Callback, Object, Object> reqTask = new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... params)
            {
                try {
                    // The table number is appended to the path as is.
                    URL url = new URL("https://pos.example/api/v1/table-clear/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex().intValue()] + "/"+String.valueOf(selected_table));
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                    connection.setRequestProperty ("Authorization", "Bearer " + diData.preferencesGetToken());
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept-Charset", "utf-8");
                    connection.setRequestMethod("POST");


                    if (connection != null) {
                        InputStream in = null;
                        try {
                            // getInputStream throws IOException for error statuses, so the error
                            // stream is read instead to keep the server's error body.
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
                                // An empty or unreadable body becomes "{}" so the JSON parse below
                                // still succeeds.
                                out = "{}";
                            }
                            Log.i("WEB RESPONSE TABLES:", out);
                            // A body that is not a JSON object throws JSONException. The outer
                            // catch returns that exception and the callback gets what=0.
                            JSONObject response_json = new JSONObject(out);
                            // Returning null leaves msg.obj as the error body. onPostExecute only
                            // fills msg.obj when it is still null.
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
                // A String result is not a JSONObject, so onPostExecute reports it with what=0 and
                // the string as obj.
                return "Response is null!";
                }catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object obj) {
                // Runs on the main thread, so the callback runs there for every request that was
                // actually sent.
                if (obj != null && obj instanceof JSONObject) { // if we have JSONObject and if the query was success
                    msg.what = 1;
                    msg.obj = obj;
                    callback.handleMessage(msg);
                } else {
                    msg.what = 0;
                    // The failure obj is the server's error JSON if there was one, otherwise the
                    // returned exception or string.
                    if (msg.obj == null && obj != null) msg.obj = obj; // Send exception to handle
                    callback.handleMessage(msg);
                }
            }
        };
        reqTask.execute(null,null,null);
    }

    /**
     * Posts the table's current items to the selected location.
     */
    public void postOrdersOnTable(final ArrayList<Item> orders, final String selected_table, final Handler.Callback callback){
        // A null or empty table returns without ever invoking the callback.
        if(selected_table == null || selected_table.length() == 0)
            return;

        Message msg = new Message();
        if (!MainApplication.getInstance().getDiData().preferencesGetSyncTables(diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex().intValue()])) {
            // Table sync is off for this location, report success without a request
            msg.what = 1;
            msg.obj = new JSONObject();
            callback.handleMessage(msg);
            return;
        }

        AsyncTask<Handler.Callback, Object, Object> reqTask = new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... params)
            {
                try {
                    URL url = new URL("https://pos.example/api/v1/setOrder/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex().intValue()]);
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                    connection.setRequestProperty ("Authorization", "Bearer " + diData.preferencesGetToken());
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept-Charset", "utf-8");
                    connection.setRequestMethod("POST");

                    JSONObject postDataParams = new JSONObject();
                    JSONObject postItemsParams = new JSONObject();
                    JSONObject postItemJson;

                    // ix counts only items that are sent, so the keys stay contiguous. For
                    // statuses [ok, izbrisano, ok], the entries are keyed "0" and "1".
                    Integer ix = 0;
                    for(int i =0; i<orders.size(); i++){
                        Log.i("TABLESSET",orders.get(i).getProduct().getId()+" - "+orders.get(i).getQuantity() + " - "+orders.get(i).getStatus());
                        // Deleted items are not sent
                        if(orders.get(i).getStatus().equals("izbrisano"))
                            continue;
                        Boolean skip = false;
                        postItemsParams.keys();
                        if(!skip) {
                            postItemJson = new JSONObject();
                            postItemJson.put("qty", orders.get(i).getQuantity());
                            postItemJson.put("product_name", orders.get(i).getName());
                            postItemJson.put("product_id", Long.valueOf(orders.get(i).getProduct().getId()));
                            // price_change is added only when getUploaded() is explicitly false. A
                            // null value leaves the field out.
                            if (orders.get(i).getUploaded() != null && !orders.get(i).getUploaded()) {
                                postItemJson.put("price_change", 0);
                            }
                            postItemsParams.put(ix.toString(), postItemJson);
                            ix++;
                        }
                    }

                    postDataParams.put("entries", postItemsParams);
                    postDataParams.put("clear", true);
                    // A non-numeric table throws NumberFormatException here. It is caught below
                    // and reported with what=0.
                    postDataParams.put("table", Long.valueOf(selected_table));

                    Log.i("TABLESSET","sending: "+postDataParams.toString());

                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    // Must be set before getOutputStream. The length comes from the same
                    // default-charset getBytes() used for the write, so the two match.
                    connection.setFixedLengthStreamingMode(postDataParams.toString().getBytes().length);

                    // Replaces the Content-Type header set earlier rather than adding a second
                    // one.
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
                            // Parsed before the status check, so a non-JSON body fails the call
                            // even when the status is 200.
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
                    msg.what = 1;
                    msg.obj = obj;
                    callback.handleMessage(msg);
                } else {
                    msg.what = 0;
                    if(msg.obj == null && obj != null) msg.obj = obj; // Send exception to handle
                    callback.handleMessage(msg);
                }
            }
        };
        reqTask.execute(null,null,null);
    }

    /**
     * Fetches closures of type TYPE_CLOSURE_INVOICES between the two dates and replaces the
     * locally stored traffic with them.
     */
    public void getTraffic(final String date_from, final String date_to, final Handler.Callback callback){
        Message msg = new Message();
        AsyncTask<Handler.Callback, Object, Object> reqTask = new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... params)
            {
                try {
                    // The dates go into the path without encoding, so they must contain only
                    // path-safe characters.
                    URL url = new URL("https://pos.example/api/v1/getClosures/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex().intValue()] + "/"+Constants.TYPE_CLOSURE_INVOICES+"/"+date_from+"/"+date_to);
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
                                // The traffic endpoint answers with an array, so the empty
                                // fallback is "[]" instead of "{}".
                                out = "[]";
                            }
                            Log.i("WEB RESPONSE TRAFFIC:", out);
                            JSONArray response_json = new JSONArray(out);
                            if (status != 200){ // status code is not 200
                                msg.obj = response_json;
                                return null;
                            } else {
                                try{
                                    // The delete and every insert share one transaction, bracketed
                                    // by the matching end call in the finally block.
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
                // Success here requires a JSONArray, unlike the table calls, which require a
                // JSONObject.
                if (obj != null && obj instanceof JSONArray) { // if we have JSONArray and if the query was success
                    msg.what = 1;
                    msg.obj = obj;
                    callback.handleMessage(msg);
                } else {
                    msg.what = 0;
                    if (msg.obj == null && obj != null) msg.obj = obj; // Send exception to handle
                    callback.handleMessage(msg);
                }
            }
        };
        reqTask.execute(null,null,null);
    }
}
