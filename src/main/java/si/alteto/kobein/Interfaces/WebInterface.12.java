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
import si.alteto.kobein.Models.Payment;
import si.alteto.kobein.Models.Product;
import si.alteto.kobein.Models.User;

/**
 * Sends payments, users and product updates to the server for the selected location. Each call
 * runs on an AsyncTask and reports back through a Handler.Callback on the UI thread: what=1
 * carries the response JSONObject, and what=0 carries whatever describes the failure.
 */
public class WebInterface {
    /**
     * Supplies the location ids, the selected location index and the bearer token, and holds the
     * local product tables that updateProduct rewrites.
     */
    private DataInterface diData;                //DataInterface object

    /**
     * Posts one payment for the currently selected location. Only HTTP 200 counts as success, so
     * any other status, including other 2xx codes, is reported with what=0.
     */
    public void postPayment(final Payment payment, final Handler.Callback callback) {
        // This message is shared by the background and UI steps. doInBackground may set obj to the
        // server's error body before onPostExecute fills in the rest.
        final Message returnMessage = new Message();

        AsyncTask<Handler.Callback, Object, Object> ataGetProducts_Asynctask = new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    // The selected location id goes in the URL path and again as location_id in
                    // the body. An index outside the ids array throws here and ends in the outer
                    // catch, which reports what=0 with the exception.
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
                    // The fixed length and the bytes written later both come from the same
                    // toString().getBytes() call with the default charset, so they always agree.
                    // Changing the charset in only one place breaks the request.
                    conn.setFixedLengthStreamingMode(bodyJson.toString().getBytes().length);
                    // This replaces the Content-Type set above. It has to happen before
                    // getOutputStream, because headers cannot be changed once the connection is
                    // open.
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");

                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(bodyJson.toString().getBytes());
                    os.flush();

                    // read the response
                    if (conn != null) {
                        InputStream in = null;
                        // getInputStream throws on HTTP error statuses, so the error stream is
                        // read instead and the server's error JSON still reaches the caller.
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

                            // With no readable stream this stays "{}", which parses to an empty
                            // object instead of failing.
                            String inputText = "{}";
                            if (in != null) {
                                inputText = IOUtils.toString(in, "UTF-8");
                            }
                            Log.i("WEB RESPONSE SET_PAYM:", inputText);
                            // A body that is not a JSON object throws a JSONException, which is
                            // not an IOException. It skips the catch below and the outer catch
                            // returns it, so the caller gets what=0 with the exception.
                            response = new JSONObject(inputText);

                            // A non-200 body is stored on the shared message and null is returned.
                            // This is how the error JSON reaches the failure branch instead of
                            // being treated as success.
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
                // Any result other than a JSONObject is a failure: null, an exception or a string.
                boolean result = true;

                if ((o == null) || !(o instanceof JSONObject))
                    result = false;

                if (result) {
                    returnMessage.what = 1;
                    returnMessage.obj = o;
                    callback.handleMessage(returnMessage);
                }
                else {
                    returnMessage.what = 0;
                    // An error body already stored by doInBackground is kept. Otherwise the
                    // returned exception or string becomes obj, and with a null result and nothing
                    // stored, obj stays null.
                    if ((returnMessage.obj == null) && (o != null))
                        returnMessage.obj = o;
                    callback.handleMessage(returnMessage);
                }
            }
        };

        // The varargs are unused. The callback is captured from the enclosing method instead.
        ataGetProducts_Asynctask.execute(null, null, null);
    }

    /**
     * Posts one user for the currently selected location. It has the same request, response and
     * callback rules as postPayment.
     */
    public void postUser(final User user, final Handler.Callback callback) {
        final Message returnMessage = new Message();

        AsyncTask<Handler.Callback, Object, Object> ataGetProducts_Asynctask = new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    // The selected location id is appended as the path segment. An out-of-range
                    // index fails here and is reported with what=0.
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
                    bodyJson.put("pivot", user.getPivot());
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // The length must match the bytes written below. Both use the default charset.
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

                            // Only 200 is success. The error body travels on the shared message
                            // and null selects the failure branch.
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
                    returnMessage.what = 1;
                    returnMessage.obj = o;
                    callback.handleMessage(returnMessage);
                }
                else {
                    returnMessage.what = 0;
                    // Keeps the server's error JSON when one was stored, and otherwise falls back
                    // to the exception or string.
                    if ((returnMessage.obj == null) && (o != null))
                        returnMessage.obj = o;
                    callback.handleMessage(returnMessage);
                }
            }
        };

        ataGetProducts_Asynctask.execute(null, null, null);
    }

    /**
     * Sends the product's fields and its full group list to the server. Only after a 200 does it
     * rewrite the local product and its group links to match.
     */
    public void updateProduct(final Product product, final ArrayList<String> productGroups, final Handler.Callback callback) {
        final Message returnMessage = new Message();

        AsyncTask<Handler.Callback, Object, Object> ataUpdProduct_Asynctask = new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... callbacks) {
                try {
                    // The URL carries both the selected location id and the product id. The body
                    // repeats the location id.
                    URL url = new URL("https://api.pos-service.example/api/v1/updateProduct/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "/" + product.getId());
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    conn.setRequestMethod("POST");

                    JSONArray productGroupsJson = new JSONArray();
                    // The groups are sent as a JSON array of strings. An empty list sends
                    // "groups": [] and later clears every local group link of the product.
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
                    // weight and initial_value are sent only when set and above zero. A null, zero
                    // or negative value leaves the key out of the body entirely.
                    if ((product.getWeight() != null) && (product.getWeight() > 0))
                        bodyJson.put("weight", product.getWeight());
                    if ((product.getInitial_value() != null) && (product.getInitial_value() > 0))
                        bodyJson.put("initial_value", product.getInitial_value());
                    bodyJson.put("type", product.getType());
                    // The server receives these flags as the strings "1" and "0", not as JSON
                    // booleans.
                    bodyJson.put("name_change", (product.getName_change()) ? "1" : "0");
                    bodyJson.put("price_change", (product.getPrice_change()) ? "1" : "0");
                    bodyJson.put("groups", productGroupsJson);
                    bodyJson.put("active_record", product.getActive_record());
                    bodyJson.put("location_id", diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // The fixed length comes from the same serialization that is written below, so
                    // changing one without the other breaks the request.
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
                                    // Each link stores the product's active flag as 1 or 0.
                                    diData.insertOrUpdateSingleProductsInGroups(product.getId(), productGroups.get(k), (product.getActive_record() ? 1 : 0), false);
                                }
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

                // Only a JSONObject counts as success. The local rewrite above happens only on
                // that path.
                if ((o == null) || !(o instanceof JSONObject))
                    result = false;

                if (result) {
                    returnMessage.what = 1;
                    returnMessage.obj = o;
                    callback.handleMessage(returnMessage);
                }
                else {
                    returnMessage.what = 0;
                    if ((returnMessage.obj == null) && (o != null))
                        returnMessage.obj = o;
                    callback.handleMessage(returnMessage);
                }
            }
        };

        ataUpdProduct_Asynctask.execute(null, null, null);
    }
}
