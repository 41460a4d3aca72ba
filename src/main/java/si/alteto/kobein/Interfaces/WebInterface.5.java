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

import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Models.Order;

/**
 * Each public method posts JSON over HTTPS on an AsyncTask. It reports back through a
 * Handler.Callback with what=1 for an HTTP 200 JSON body, or what=0 otherwise.
 */
public class WebInterface {

    /**
     * This must be set before any call. Otherwise the NullPointerException inside doInBackground
     * is caught and handed to the callback as what=0.
     */
    private DataInterface diData = null;


    // E-KNJIŽENJE INTERFACE
    // function for saving customer through rest API
    // callback gets what=1 with JSONObject, otherwise what=0 with error response, exception or message
    public void putCustomer(final String taxName, final String address, final Integer postalNumber, final String postalName, final String taxNumber, final Handler.Callback executeLater) {

        // The same Message is written on the background thread when the server answers with a
        // non-200 code and read later in onPostExecute. onPostExecute keeps an already-set obj, so
        // the callback gets the server's error JSON rather than null.
        final Message m = new Message();

        new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... params) {
                HttpsURLConnection conn = null;
                InputStream in = null;

                try {
                    // The selected location index must lie within the location id array. An
                    // out-of-range index throws, and the exception reaches the callback.
                    URL url = new URL("https://pos.example/api/v1/setCustomer/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    // This value is replaced by the charset-qualified Content-Type set just before
                    // sending.
                    conn.setRequestProperty("Content-Type","application/json");
                    conn.setRequestProperty("Accept-Charset","utf-8");
                    conn.setRequestMethod("POST");

                    //Create JSONObject here
                    JSONObject u = new JSONObject();
                    u.put("name", taxName);
                    u.put("address", address);
                    u.put("billing_address_city", postalName);
                    u.put("billing_address_postalcode", postalNumber);
                    // An order is taxable only when the tax number begins with "SI", ignoring
                    // case.
                    u.put("taxable", taxNumber != null && taxNumber.toUpperCase().startsWith("SI"));
                    // Every "SI" is removed after uppercasing, for example "si12345678" becomes
                    // "12345678". For a null tax number, org.json drops the key instead of sending
                    // null.
                    u.put("tax_number", taxNumber != null ? taxNumber.toUpperCase().replace("SI", "") : null);

                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // Fixed-length mode must be set before getOutputStream. The length must equal
                    // the bytes written below, which holds because both use the same no-argument
                    // getBytes().
                    conn.setFixedLengthStreamingMode(u.toString().getBytes().length);

                    //send the JSONObject
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(u.toString().getBytes());
                    //clean up
                    os.flush();

                    if (conn == null) {
                        return "Response is null!";
                    }

                    //read response, falling back to the error stream
                    try {
                        in = new BufferedInputStream(conn.getInputStream());
                    } catch (IOException e1) {
                        try {
                            in = new BufferedInputStream(conn.getErrorStream());
                        } catch (Exception e22) {
                            e22.printStackTrace();
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    Integer responseCode = conn.getResponseCode();
                    // With no stream, the response becomes an empty JSONObject, so a bodiless
                    // error still reaches the callback as JSON with what=0.
                    String strResponse = (in != null) ? IOUtils.toString(in, "UTF-8") : "{}";
                    Log.i("WEB RESPONSE CUSTOMER:", strResponse);

                    JSONObject jsonObject = new JSONObject(strResponse);

                    if ( responseCode != HttpsURLConnection.HTTP_OK ) {
                        m.obj = jsonObject;
                        // Returning null here, not the JSON, is what routes the result to what=0.
                        // m.obj already carries the parsed error body for the callback.
                        return null;
                    }

                    //save into db
                    try {
                        // A failure to store the customer locally is only logged. The call still
                        // reports what=1 with the server JSON.
                        diData.insertOrUpdateSingleCustomer(ModelFromJsonInterface.getCustomer(jsonObject.getJSONObject("customer")), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The stream is closed again in finally. Closing an already-closed
                    // BufferedInputStream does nothing.
                    in.close();

                    return jsonObject;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception becomes the result, so the callback receives the Throwable
                    // with what=0.
                    return e;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // This runs on the main thread, so executeLater is invoked there in every outcome.
                if (result != null && result instanceof JSONObject) {
                    m.what = 1;
                    m.obj = result;
                    executeLater.handleMessage(m);
                } else {
                    m.what = 0;
                    if (m.obj == null && result != null) {
                        m.obj = result;
                    }
                    executeLater.handleMessage(m);
                }
            }

        }.execute(null, null, null);
    }


    // E-KNJIŽENJE INTERFACE
    // function for printing receipt through rest API
    // callback gets what=1 with JSONObject, otherwise what=0 with error response, exception or message
    public void printTraffic(final String ident, final Handler.Callback executeLater) {

        final Message m = new Message();

        new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... params) {
                HttpsURLConnection conn = null;
                InputStream in = null;

                try {
                    URL url = new URL("https://pos.example/api/v1/printTraffic/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type","application/json");
                    conn.setRequestProperty("Accept-Charset","utf-8");
                    conn.setRequestMethod("POST");

                    //Create JSONObject here
                    JSONObject u = new JSONObject();
                    u.put("id", ident);

                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(u.toString().getBytes().length);

                    //send the JSONObject
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(u.toString().getBytes());
                    //clean up
                    os.flush();

                    if (conn == null) {
                        return "Response is null!";
                    }

                    //read response, falling back to the error stream
                    try {
                        in = new BufferedInputStream(conn.getInputStream());
                    } catch (IOException e1) {
                        try {
                            in = new BufferedInputStream(conn.getErrorStream());
                        } catch (Exception e22) {
                            e22.printStackTrace();
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    Integer responseCode = conn.getResponseCode();
                    String strResponse = (in != null) ? IOUtils.toString(in, "UTF-8") : "{}";
                    Log.i("WEB RESPONSE PRINT:", strResponse);

                    JSONObject jsonObject = new JSONObject(strResponse);

                    if ( responseCode != HttpsURLConnection.HTTP_OK ) {
                        m.obj = jsonObject;
                        return null;
                    }

                    in.close();

                    return jsonObject;
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result != null && result instanceof JSONObject) {
                    m.what = 1;
                    m.obj = result;
                    executeLater.handleMessage(m);
                } else {
                    m.what = 0;
                    if (m.obj == null && result != null) {
                        m.obj = result;
                    }
                    executeLater.handleMessage(m);
                }
            }

        }.execute(null, null, null);
    }


    // E-KNJIŽENJE INTERFACE
    // function for sending ORDER to remote server where it gets saved
    // callback gets what=1 with JSONObject, otherwise what=0 with error response, exception or message
    public void postOrder(final Order currentOrder, final Handler.Callback executeLater) {

        final Message m = new Message();

        new AsyncTask<Handler.Callback, Object, Object>() {

            @Override
            protected Object doInBackground(Handler.Callback... params) {
                HttpsURLConnection conn = null;
                InputStream in = null;

                try {
                    //init connection
                    URL url = new URL("https://pos.example/api/v1/setTraffic/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type","application/json");
                    conn.setRequestProperty("Accept-Charset","utf-8");
                    conn.setRequestMethod("POST");


                    //ENTRIES
                    JSONObject orderEntries = new JSONObject();
                    for (int i = 0; i < currentOrder.getItems().size(); i++) {
                        Double cenaBrezDDV = currentOrder.getItems().get(i).getPrice();
                        // The discount is a fraction: 0.1 means 10 %, hence the factor of 100 for
                        // discount_percent.
                        Double cenaPrejDDV = cenaBrezDDV * currentOrder.getItems().get(i).getDiscount();
                        Double totalBrezPopusta = currentOrder.getItems().get(i).getQuantity() * currentOrder.getItems().get(i).getPrice();
                        // With quantity 2, price 10.0 and discount 0.1, totalBrezPopusta is 20.0,
                        // total is 2.0, and "total" is sent as 18.0.
                        Double total = totalBrezPopusta * currentOrder.getItems().get(i).getDiscount();

                        JSONObject p = new JSONObject();
                        p.put("quantity", currentOrder.getItems().get(i).getQuantity());
                        p.put("price_mpc", cenaBrezDDV);
                        p.put("discount_percent", currentOrder.getItems().get(i).getDiscount() * 100);
                        // This is a per-unit value taken from the product's price_mpcd, not from
                        // the item price, and it is not multiplied by quantity.
                        p.put("discount_value", currentOrder.getItems().get(i).getProduct().getPrice_mpcd() * currentOrder.getItems().get(i).getDiscount());
                        p.put("total", totalBrezPopusta - total);
                        p.put("product_name", currentOrder.getItems().get(i).getName());
                        p.put("product_id", currentOrder.getItems().get(i).getProduct().getId());

                        // Entries are sent as an object keyed "0", "1", … in item order, not as a
                        // JSON array.
                        orderEntries.put(String.valueOf(i), p);
                    }

                    //HEAD
                    JSONObject orderHead = new JSONObject();

                    // get correct location
                    orderHead.put("location_id", diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);
                    orderHead.put("cash_register_id", diData.preferencesGetCashRegisterId());
                    // cr_id carries the same cash register id as cash_register_id.
                    orderHead.put("cr_id", diData.preferencesGetCashRegisterId());
                    orderHead.put("cr_ident", diData.preferencesGetCashRegisterIdent());
                    orderHead.put("format", "slip");

                    boolean dobavnica = MainApplication.getInstance().isDobavnica(currentOrder.getTrafficPayments());

                    // set traffic type
                    if (dobavnica) {
                        // A delivery-type payment set makes the traffic type DO. Only the PA
                        // branch may carry a ZOI.
                        orderHead.put("traffic_type", "DO");
                    } else {
                        orderHead.put("traffic_type", "PA");

                        if (currentOrder.getInvoice_zoi() != null && currentOrder.getInvoice_zoi().length() > 0) {
                            // A ZOI and its offline creation date are sent together, and only when
                            // the ZOI is non-empty.
                            orderHead.put("zoi", currentOrder.getInvoice_zoi());
                            orderHead.put("created_offline", currentOrder.getInvoice_dateOfflineFormatted());
                        }
                    }

                    //customer
                    if ((currentOrder.getCustomer_ident() != null) && (currentOrder.getCustomer_ident().length() > 0)) {
                        orderHead.put("customer_id", currentOrder.getCustomer_ident());
                    }

                    //order description
                    if (currentOrder.getComment() != null && currentOrder.getComment().length() > 0) {
                        orderHead.put("description", currentOrder.getComment());
                    }

                    //order user, falling back to the logged-in user
                    if (currentOrder.getUser_id() != null && currentOrder.getUser_id().length() > 0) {
                        orderHead.put("created_by", currentOrder.getUser_id());
                    } else {
                        // Without an order user, the logged-in user from preferences becomes
                        // created_by.
                        orderHead.put("created_by", diData.preferencesGetUserId());
                    }

                    //invoice identifier
                    if (currentOrder.getInvoice_ident() != null) {
                        // An empty ident is still sent. Only null omits the key.
                        orderHead.put("ident", currentOrder.getInvoice_ident());
                    }

                    Log.i("TRAFFIC HEAD", orderHead.toString());

                    //sum everything up for sending
                    JSONObject u = new JSONObject();
                    u.put("head", orderHead);
                    u.put("entries", orderEntries);


                    // ADD PAYMENTS
                    if ( currentOrder.getTrafficPayments() != null && currentOrder.getTrafficPayments().size() > 0 ) {
                        // The payments key is omitted entirely when the order has no payments.
                        u.put("payments", currentOrder.getTrafficPaymentsJson());
                    }

                    //SET INPUT AND OUTPUT STUFF
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(u.toString().getBytes().length);

                    //send the JSONObject
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(u.toString().getBytes());
                    //clean up
                    os.flush();

                    if (conn == null) {
                        return "Response is null!";
                    }

                    //read response, falling back to the error stream
                    try {
                        in = new BufferedInputStream(conn.getInputStream());
                    } catch (IOException e1) {
                        try {
                            in = new BufferedInputStream(conn.getErrorStream());
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Integer responseCode = conn.getResponseCode();
                    String strResponse = (in != null) ? IOUtils.toString(in, "UTF-8") : "{}";
                    Log.i("WEB RESPONSE ORDER:", strResponse);

                    //read
                    JSONObject jsonObject = new JSONObject(strResponse);

                    // handle error response
                    if ( responseCode != HttpsURLConnection.HTTP_OK ) {
                        m.obj = jsonObject;
                        return null;
                    }

                    // handle ok response
                    try {
                        // The local status, the uploaded flag and the stored Traffic are updated
                        // only after an HTTP 200. Any error here is only logged, and the callback
                        // still gets what=1.
                        diData.updateSingleOrderStatus(currentOrder, "zaključeno");
                        diData.updateSingleOrderUploaded(currentOrder, true);

                        //save Traffic object into db
                        diData.insertOrUpdateSingleTraffic(ModelFromJsonInterface.getTraffic(jsonObject), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    in.close();

                    return jsonObject;
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result != null && result instanceof JSONObject) {
                    m.what = 1;
                    m.obj = result;
                    executeLater.handleMessage(m);
                } else {
                    m.what = 0;
                    if (m.obj == null && result != null) {
                        m.obj = result;
                    }
                    executeLater.handleMessage(m);
                }
            }

        }.execute(null, null, null);
    }


}
