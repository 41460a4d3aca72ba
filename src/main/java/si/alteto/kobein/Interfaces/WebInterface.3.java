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
 * Each method sends one authenticated GET from an AsyncTask and reports exactly once through the
 * given callback on the main thread. Success gives what = 1 with the parsed result. Failure gives
 * what = 0, with obj holding an error body, an exception, a message string, or null.
 */
public class WebInterface {

    /**
     * Supplies the token, the location ids, the selected location index and the cash register id
     * used to build each request. If it is null, the exception is caught and the callback gets
     * what = 0 with that exception as obj.
     */
    private DataInterface diData;

    /**
     * Fetches stock for the selected location. The id is taken from the ids array at the selected
     * index, so the index must be in range. Otherwise the exception is returned and delivered with
     * what = 0. The "/null" path segment is sent literally.
     */
    public void getStock(final Handler.Callback callback) {
        // Built on the calling thread and written both in doInBackground (error body) and in
        // onPostExecute, so it carries state across the thread switch.
        final Message callbackObj = new Message();
        new AsyncTask<Handler.Callback, Object, Object>() {
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    URL url;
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
                            // If no stream could be opened, "[]" parses to an empty array.
                            String response = "[]";
                            if (responseStream != null) {
                                response = IOUtils.toString(responseStream, "UTF-8");
                            }
                            Log.i("WEB RESPONSE STOCK:", response);
                            // A body that is not a JSON array throws JSONException. The outer
                            // catch returns that exception as the result, so the callback gets
                            // what = 0.
                            JSONArray json = new JSONArray(response);
                            // A non-200 body is kept in callbackObj.obj, and the method falls
                            // through to return null. onPostExecute then sends what = 0 with that
                            // parsed error body.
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

            // Runs on the main thread. Only a JSONArray result counts as success. On failure, an
            // error body already stored in obj is kept. Otherwise obj takes the returned exception
            // or string, so a non-200 body is never replaced by the null result.
            protected void onPostExecute(Object result) {
                if (result != null && result instanceof JSONArray) {
                    callbackObj.what = 1;
                    callbackObj.obj = result;
                    callback.handleMessage(callbackObj);
                } else {
                    callbackObj.what = 0;
                    if (callbackObj.obj == null && result != null) {
                        callbackObj.obj = result;
                    }
                    callback.handleMessage(callbackObj);
                }
            }
        }.execute(null, null, null);
    }


    /**
     * Fetches the unconfirmed count for the selected location and cash register. The same index
     * range rule as getStock applies.
     */
    public void getUnconfirmed(final Handler.Callback callback) {
        final Message callbackObj = new Message();
        new AsyncTask<Handler.Callback, Object, Object>() {
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    URL url;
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
                            // Unlike the JSON methods, a non-200 body is only logged. The callback
                            // gets what = 0 with obj null.
                            if (res != 200) {
                                return null;
                            }
                            else {
                                // The 200 body must be a bare integer; for example, "3" gives 3.
                                // Anything else throws NumberFormatException, including the "[]"
                                // used when no stream was read. The outer catch returns that
                                // exception, so the callback gets what = 0 with it as obj.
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
                // Success means an Integer result. callbackObj.obj is never set in the background
                // here, so on failure obj is the returned exception or string, or null.
                if (result != null && result instanceof Integer) {
                    callbackObj.what = 1;
                    callbackObj.obj = result;
                    callback.handleMessage(callbackObj);
                } else {
                    callbackObj.what = 0;
                    if (callbackObj.obj == null && result != null) {
                        callbackObj.obj = result;
                    }
                    callback.handleMessage(callbackObj);
                }
            }
        }.execute(null, null, null);
    }


    /**
     * Fetches settings for the selected location, with the "/location" segment sent literally. The
     * index rule, response handling and callback contract match getStock.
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
                    callbackObj.what = 1;
                    callbackObj.obj = result;
                    callback.handleMessage(callbackObj);
                } else {
                    callbackObj.what = 0;
                    if (callbackObj.obj == null && result != null) {
                        callbackObj.obj = result;
                    }
                    callback.handleMessage(callbackObj);
                }
            }
        }.execute(null, null, null);
    }


    /**
     * Fetches one partner; no location index is involved. partnerId is appended to the path as
     * given, so a null partnerId becomes the text "null". Response handling and callback contract
     * match getStock.
     */
    public void getPartner(final String partnerId, final Handler.Callback callback) {
        final Message callbackObj = new Message();
        new AsyncTask<Handler.Callback, Object, Object>() {
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    URL url;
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
                    callbackObj.what = 1;
                    callbackObj.obj = result;
                    callback.handleMessage(callbackObj);
                } else {
                    callbackObj.what = 0;
                    if (callbackObj.obj == null && result != null) {
                        callbackObj.obj = result;
                    }
                    callback.handleMessage(callbackObj);
                }
            }
        }.execute(null, null, null);
    }


}
