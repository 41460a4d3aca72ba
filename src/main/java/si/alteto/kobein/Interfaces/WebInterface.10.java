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
import si.alteto.kobein.Models.Group;

/**
 * Client for the POS REST API. Each call runs on an AsyncTask and reports through the callback:
 * what 1 with the parsed JSON on success, what 0 otherwise.
 */
public class WebInterface {

    private DataInterface diData;

    /**
     * Downloads the units for the selected location and replaces the locally stored units with
     * them.
     */
    public void getUnits(final Handler.Callback callback){
        // The same Message is written by the background step on a non-200 status and read again in
        // onPostExecute, so it is created outside the task.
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

                    // An out-of-range selected location index throws here. The outer catch returns
                    // the exception, which the callback gets as what 0.
                    httpsURLConnection = (HttpsURLConnection) new URL("https://pos.example/api/v1/getUnits/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]).openConnection();
                    httpsURLConnection.setRequestProperty("Authorization", "Bearer "+diData.preferencesGetToken());
                    httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpsURLConnection.setRequestProperty("Accept-Charset", "utf-8");
                    httpsURLConnection.setRequestMethod("GET");

                    if (httpsURLConnection != null) {
                        try {
                            try {
                                // getInputStream throws IOException for HTTP error statuses, so
                                // the error stream is read instead to keep the server's error
                                // body.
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
                            // With no stream the body defaults to an empty array, which parses and
                            // stores nothing.
                            response = "[]";
                            if(is!=null){
                                response = IOUtils.toString(is, "UTF-8");
                            }
                            Log.i("WEB RESPONSE UNITS:", response);
                            // A body that is not a JSON array throws here, including an error body
                            // sent as an object. The caller then gets the exception instead of the
                            // payload.
                            response_jo_ar = new JSONArray(response);
                            if(response_code != 200){
                                // error payload is passed on via message.obj; null result marks failure
                                message.obj = response_jo_ar;
                                return null;
                            }
                            try{
                                // All stored units are deleted before the new ones are inserted,
                                // inside one bulk transaction.
                                diData.beginTransactionForBulkInsert("units");
                                diData.deleteUnits(false);
                                // An exception on any element stops the loop and is only logged.
                                // The array is still returned, so the callback sees what 1.
                                for(int i=0; i<response_jo_ar.length(); i++) {
                                    diData.insertOrUpdateSingleUnit(ModelFromJsonInterface.getUnit((JSONObject) response_jo_ar.getJSONObject(i)),true);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }finally {
                                // Runs even when deleting or inserting throws, so the bulk
                                // transaction is always closed.
                                diData.endTransactionBulkInsert("units");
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
                // Reached only on status 200. Returning the array itself is what onPostExecute
                // treats as success.
                return response_jo_ar;
            }

            @Override
            protected void onPostExecute(Object o) {
                // Any other result counts as failure: null on a non-200 status, or the returned
                // exception or string.
                if(o != null && o instanceof JSONArray){
                    message.what = 1;
                    message.obj = o;
                    callback.handleMessage(message);
                }else{
                    message.what = 0;
                    // A payload already stored for a non-200 status takes priority over the result
                    // object.
                    if(message.obj == null && o != null){
                        message.obj = o;
                    }
                    callback.handleMessage(message);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Same flow as getUnits, for taxes: it replaces the stored taxes with those of the selected
     * location.
     */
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
                            // An empty array stands in for a missing body, so parsing still
                            // succeeds.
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
                            try{
                                // Deleting and inserting share one bulk transaction, which the
                                // finally block below always ends.
                                diData.beginTransactionForBulkInsert("taxes");
                                diData.deleteTaxs(false);
                                // A failing element ends the loop but is only logged, so the
                                // callback still reports what 1.
                                for(int i=0; i<response_jo_ar.length(); i++) {
                                    diData.insertOrUpdateSingleTax(ModelFromJsonInterface.getTax((JSONObject) response_jo_ar.getJSONObject(i)),true);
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
                    message.what = 1;
                    message.obj = o;
                    callback.handleMessage(message);
                }else{
                    message.what = 0;
                    if(message.obj == null && o != null){
                        message.obj = o;
                    }
                    callback.handleMessage(message);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Sends a new group for the selected location. On status 200 it stores the group returned by
     * the server and reports the whole response object.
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
                    jo.put("name", group.getName());
                    jo.put("color", group.getColor());
                    // The location id goes both in the URL path and in the body.
                    jo.put("location_id", diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);


                    httpsURLConnection.setDoInput(true);
                    httpsURLConnection.setDoOutput(true);

                    // The length comes from the same getBytes() call that produces the written
                    // body, so the two must change together. Counting characters instead would
                    // break for non-ASCII names. The length also has to be set before
                    // getOutputStream opens the connection.
                    httpsURLConnection.setFixedLengthStreamingMode(jo.toString().getBytes().length);

                    //make some HTTP header nicety
                    httpsURLConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");

                    //open
                    OutputStream os = new BufferedOutputStream(httpsURLConnection.getOutputStream());

                    //setup send
                    os.write(jo.toString().getBytes());
                    // Reading the response below is what completes the request once the body has
                    // been sent.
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
                            // An empty object stands in for a missing body. An error body that is
                            // a JSON array fails to parse and is returned as an exception.
                            response = "{}";
                            if(is!=null){
                                response = IOUtils.toString(is, "UTF-8");
                            }
                            Log.i("WEB RESPONSE SET_GROUP:", response);
                            response_jo = new JSONObject(response);
                            if(response_code != 200){
                                // error payload is passed on via message.obj; null result marks failure
                                message.obj = response_jo;
                                return null;
                            }
                            try{
                                // A missing "group" key, or a failing insert, is only logged. The
                                // response is still returned as a success.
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
                // Only a JSONObject result makes onPostExecute report what 1.
                return response_jo;
            }

            @Override
            protected void onPostExecute(Object o) {
                if(o != null && o instanceof JSONObject){
                    message.what = 1;
                    message.obj = o;
                    callback.handleMessage(message);
                }else{
                    message.what = 0;
                    if(message.obj == null && o != null){
                        message.obj = o;
                    }
                    callback.handleMessage(message);
                }
            }
        }.execute(null, null, null);
    }

}
