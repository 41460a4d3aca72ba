package si.alteto.kobein.Interfaces;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import si.alteto.kobein.Models.Product;
import si.alteto.kobein.Models.Tax;
import si.alteto.kobein.Models.Unit;

/**
 * Sends products, taxes and units to the server for the currently selected location and mirrors
 * each accepted result into the local store through diData.
 */
public class WebInterface {
    private DataInterface diData;


    /**
     * Reports through callback with what=1 and the server JSON on success, or what=0 with the
     * error body, an exception or a message on failure.
     */
    public void postProduct(final Product product, final ArrayList<String> groups, final Handler.Callback callback) {
        // Shared by both halves of the task, so a non-200 body stored here in the background
        // survives into onPostExecute even though the background result is then null.
        final Message m = new Message();
        new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... voids) {
                HttpsURLConnection conn = null;
                try {
                    // The selected index must be within the stored id array; otherwise the
                    // exception ends the call as a failure before anything is sent.
                    URL url = new URL("https://pos.example/api/v1/setProduct/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    conn.setRequestMethod("POST");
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
                    // A null or non-positive weight is left out of the body rather than sent as 0.
                    if (product.getWeight() != null && product.getWeight() > 0)
                        obj.put("weight", product.getWeight());
                    // A null or non-positive initial value is likewise omitted.
                    if (product.getInitial_value() != null && product.getInitial_value() > 0)
                        obj.put("initial_value", product.getInitial_value());
                    obj.put("type", product.getType());
                    // Flags are sent as the strings "1" and "0", not as JSON booleans.
                    obj.put("name_change", product.getName_change() ? "1" : "0");
                    obj.put("price_change", product.getPrice_change() ? "1" : "0");

                    obj.put("groups", groupsArray);
                    // The location id travels both in the path and in the body.
                    obj.put("location_id", diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // The declared length and the written bytes both come from
                    // obj.toString().getBytes() in the same charset, so they always match;
                    // changing one without the other breaks the request.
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
                        // Read after the body stream was chosen; when getInputStream fails on an
                        // error status the code is already available.
                        Integer statusCode = conn.getResponseCode();
                        // Used when neither stream could be opened, so parsing below yields an
                        // empty object.
                        String responseStr = "{}";
                        if (bis != null)
                            responseStr = IOUtils.toString(bis, "UTF-8");
                        Log.i("WEB RESPONSE SET_PROD:", responseStr);

                        // A body that is not JSON throws here and ends as a failure even if the
                        // status was 200.
                        JSONObject response = new JSONObject(responseStr);

                        // Any status other than exactly 200, including other 2xx codes, counts as
                        // failure and leaves the local store untouched.
                        if (statusCode != 200) {
                            m.obj = response;
                            return null;
                        }

                        try {
                            // Existing group links are dropped first so groups the product no
                            // longer belongs to disappear; with an empty groups list nothing is
                            // reinserted, not even the product row itself.
                            diData.deleteProductsInGroups(product.getId(), true);
                            for (int i = 0; i < groups.size(); i++) {
                                // The same "product" object is turned into a model once per group,
                                // each time given that group.
                                Product insertedProduct = ModelFromJsonInterface.getProduct(response.getJSONObject("product"), groups.get(i));
                                diData.insertOrUpdateSingleProductsInGroups(insertedProduct.getId(), groups.get(i), 1, false);
                                diData.insertOrUpdateSingleProduct(insertedProduct, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The whole server response is what callers receive as obj on success.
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
                    // Any exception is handed back as the result, which makes onPostExecute report
                    // what=0 with it as obj.
                    e.printStackTrace();
                    return e;
                }
            }

            // Runs on the UI thread, so callback is always invoked there, once per call.
            protected void onPostExecute(Object result) {
                if (result == null || !(result instanceof JSONObject)) {
                    m.what = 0;
                    // Only fills obj when the background step left it empty, so a stored non-200
                    // body wins over the null result.
                    if (m.obj == null && result != null)
                        m.obj = result;
                    callback.handleMessage(m);
                } else {
                    m.what = 1;
                    m.obj = result;
                    callback.handleMessage(m);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Same request and reporting flow as postProduct, for one tax.
     */
    public void postTax(final Tax tax, final Handler.Callback callback) {
        final Message m = new Message();
        new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... voids) {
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
                            // The stored tax comes from the server's "tax" object, so
                            // server-assigned fields replace what was sent; a failure here is only
                            // logged.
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
                    m.what = 0;
                    if (m.obj == null && result != null)
                        m.obj = result;
                    callback.handleMessage(m);
                } else {
                    m.what = 1;
                    m.obj = result;
                    callback.handleMessage(m);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Same request and reporting flow as postProduct, for one unit.
     */
    public void postUnit(final Unit unit, final Handler.Callback callback) {
        final Message m = new Message();
        new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... voids) {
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
                            // The stored unit comes from the server's "unit" object; a failure
                            // here is only logged and still reports what=1.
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
                    m.what = 0;
                    if (m.obj == null && result != null)
                        m.obj = result;
                    callback.handleMessage(m);
                } else {
                    m.what = 1;
                    m.obj = result;
                    callback.handleMessage(m);
                }
            }
        }.execute(null, null, null);
    }
}
