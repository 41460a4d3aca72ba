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
import org.json.JSONObject;

import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Models.Item;
import si.alteto.kobein.Models.Order;
import si.alteto.kobein.Models.Table;

/**
 * Fetches tables and their orders from the API for the selected location and stores them through
 * diData. Results reach the callback as what = 1 with a JSONArray, or what = 0 with the error
 * body, an exception or a message.
 */
public class WebInterface {

    private DataInterface diData;

    public void getTables(final Handler.Callback callback) {

        final Message msg = new Message();

        new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... params) {


                try {

                    String myUrl = "https://api.example/api/v1/getTables/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()];

                    URL url = new URL(myUrl);


                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();


                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    conn.setRequestMethod("GET");

                    if (conn != null) {

                        InputStream response = null;
                        InputStream response2 = null;


                        try {

                            try {
                                response2 = new BufferedInputStream(conn.getInputStream());
                                response = response2;
                            } catch (IOException ioe) {

                                // Non-2xx responses deliver their body on the error stream
                                try {
                                    response2 = new BufferedInputStream(conn.getErrorStream());
                                    response = response2;
                                } catch (Exception e) {

                                    e.printStackTrace();

                                }

                            }
                            catch(Exception e)
                            {

                                e.printStackTrace();

                            }

                            Integer responseCode = conn.getResponseCode();

                            String responseString = "";

                            // With no stream at all, "[]" lets the parse below succeed and yield
                            // an empty array.
                            if (response != null) responseString = IOUtils.toString(response, "UTF-8");
                            else responseString = "[]";

                            Log.i("WEB RESPONSE TABLES:",responseString);


                            // The body is parsed before the status check. A non-200 body that is
                            // not a JSON array throws here, and the outer catch returns the
                            // exception instead.
                            JSONArray array = new JSONArray(responseString);

                            if (responseCode == 200) {

                                try {
                                    // The delete and all inserts happen inside one bulk
                                    // transaction. The finally block ends it even when an insert
                                    // throws.
                                    diData.beginTransactionForBulkInsert("tables");

                                    // The whole local table list is replaced by the server list,
                                    // not merged with it.
                                    diData.deleteTables(false);



                                    for (int i = 0; i < array.length(); i++){

                                        // Records without an active_record field are kept. Only an
                                        // explicit false skips a record.
                                        if(!array.getJSONObject(i).has("active_record") || array.getJSONObject(i).getBoolean("active_record")) {
                                            diData.insertOrUpdateSingleTable(ModelFromJsonInterface.getTable(array.getJSONObject(i)), true);
                                        }

                                    }

                                    // This entry with an empty id is added after every successful
                                    // sync, even when the server list is empty.
                                    Table table = new Table();
                                    table.setId("");
                                    table.setName("Brez mize");
                                    diData.insertOrUpdateSingleTable(table, true);



                                } catch (Exception ex) {

                                    ex.printStackTrace();

                                }
                                finally {
                                    diData.endTransactionBulkInsert("tables");
                                }




                                return array;




                            } else {

                                // For a non-200 code the parsed body goes into msg.obj and the
                                // method falls through to return null. onPostExecute then reports
                                // what = 0 and keeps this body, because msg.obj is already set.
                                msg.obj = array;

                            }

                        } catch (IOException e) {

                            e.printStackTrace();

                            return e;

                        } finally {


                            try {
                                response2.close();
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


            @Override
            protected void onPostExecute(Object result) {


                // Only a JSONArray counts as success. Exceptions, the null-connection string and
                // null all go to what = 0.
                if (result != null && result instanceof JSONArray) {

                    msg.what = 1;
                    msg.obj = result;
                    // onPostExecute runs on the main thread, so the callback is called there.
                    callback.handleMessage(msg);

                } else {

                    msg.what = 0;
                    // msg.obj is filled from result only if the non-200 branch left it empty.
                    // Otherwise it is the exception or the "Response is null!" string.
                    if (msg.obj == null && result != null) msg.obj = result;
                    callback.handleMessage(msg);

                }


            }


        }.execute(new Handler.Callback[]{null, null, null});

    }

    public void getOrdersOnTables(final Integer tableId, final Handler.Callback callback) {

        final Message msg = new Message();

        // When sync is off for the selected location, no request is made. The callback runs at
        // once on the calling thread with an empty array and what = 1.
        boolean synchronize = MainApplication.getInstance().getDiData().preferencesGetSyncTables(diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

        if (!synchronize) {


            msg.what = 1;
            msg.obj = new JSONArray();
            callback.handleMessage(msg);
            return;


        }

        new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... params) {


                try {

                    // With a null tableId the URL ends in "/" and asks for all tables. Otherwise
                    // it asks for that one table.
                    String myUrl = "https://api.example/api/v1/getTables/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "/" + 1 + "/" + (tableId == null ? "" : tableId);

                    URL url = new URL(myUrl);


                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();


                    conn.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    conn.setRequestMethod("GET");

                    if (conn != null) {

                        InputStream response = null;
                        InputStream response2 = null;


                        try {

                            try {
                                response2 = new BufferedInputStream(conn.getInputStream());
                                response = response2;
                            } catch (IOException ioe) {

                                // Non-2xx responses deliver their body on the error stream
                                try {
                                    response2 = new BufferedInputStream(conn.getErrorStream());
                                    response = response2;
                                } catch (Exception e) {

                                    e.printStackTrace();

                                }

                            }
                            catch(Exception e)
                            {

                                e.printStackTrace();

                            }

                            Integer responseCode = conn.getResponseCode();

                        String responseString = "";

                        // The fallback matches the expected shape: "{}" for one table, "[]" for
                        // all. This keeps the parse below from failing.
                        if (response != null) responseString = IOUtils.toString(response, "UTF-8");
                        else if(tableId != null)responseString = "{}";
                        else responseString = "[]";

                        Log.i("WEB RESPONSE TABLES:",responseString);


                        // A single table comes back as an object, all tables as an array
                        JSONArray array = new JSONArray(tableId == null ? responseString: "[]");

                        // A single-table reply is wrapped in the array, so the loop handles both
                        // shapes the same way.
                        if(tableId != null)
                        {
                            JSONObject obj = new JSONObject(responseString);
                            array.put(obj);

                        }



                            if (responseCode == 200) {



                            for (int i = 0; i < array.length(); i++){


                                try {

                                    // A table with a missing, null or empty entries list only has
                                    // its web order cleared. No items are inserted for it.
                                    if (!array.getJSONObject(i).has("entries") || array.getJSONObject(i).isNull("entries") || array.getJSONObject(i).getJSONArray("entries").length() <= 0) {

                                        Integer tableID = array.getJSONObject(i).getInt("id");

                                            // The previous web items for the table are removed
                                            // before the current server state is written.
                                            diData.deleteOrderForTableFromWeb(tableID.toString());

                                            Long orderId = System.currentTimeMillis();


                                            Order prevOrder = diData.selectOrderForTable(tableID.toString());


                                            if (prevOrder != null && prevOrder.getId() != null)
                                                orderId = prevOrder.getId();


                                    }
                                    else
                                    {

                                        JSONArray arrItems = array.getJSONObject(i).getJSONArray("entries");

                                        Integer tableID = array.getJSONObject(i).getInt("id");

                                        diData.deleteOrderForTableFromWeb(tableID.toString());


                                        Long orderId = System.currentTimeMillis();


                                        Order prevOrder = diData.selectOrderForTable(tableID.toString());

                                        // An existing order id for the table is reused, so the new
                                        // items attach to that order. Otherwise the current time
                                        // in milliseconds becomes the id.
                                        if(prevOrder != null && prevOrder.getId() != null) orderId= prevOrder.getId();




                                        for (int b = 0; b < arrItems.length(); b++){

                                            JSONObject orderItem = arrItems.getJSONObject(b);


                                            Item item = new Item();

                                            Log.i("TABLESSET", "web item:" + orderItem.getString("product_name") + " qty:" + orderItem.getString("quantity") + " sort_order:" + orderItem.getString("sort_order"));


                                            item.setId(orderId);

                                            // Numeric fields are read as strings and then parsed.
                                            // A value that is not a number throws, which ends the
                                            // table loop through the catch below.
                                            item.setConsecutive_item(Integer.parseInt(orderItem.getString("sort_order")));

                                            item.setPrice_change(Integer.parseInt(orderItem.getString("price_change")));

                                            item.setTable_id(tableID.toString());

                                            // The product is looked up locally by product_id, so
                                            // the result depends on products already being stored.
                                            item.setProduct(MainApplication.getInstance().getDiData().selectProduct(String.valueOf(orderItem.getLong("product_id"))));

                                            item.setName(orderItem.getString("product_name"));
                                            item.setPrice(Double.parseDouble(orderItem.getString("price_mpc")));



                                            item.setQuantity(Double.parseDouble(orderItem.getString("quantity")));
                                            // Items are marked as coming from the web and not
                                            // uploaded.
                                            item.setStatus("web");

                                            item.setUploaded(false);


                                            // discount comes in percent, stored as a fraction
                                            item.setDiscount(Double.parseDouble(orderItem.getString("discount_percent")) /100.00);

                                            MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(item,false);

                                        }





                                    }




                                } catch (Exception ex) {

                                    ex.printStackTrace();

                                    // Leaving the loop here means the tables after the failing one
                                    // are not processed, while the ones before it are already
                                    // written. The array is still returned, so the caller still
                                    // gets what = 1.
                                    break;

                                }

                            }







                            return array;




                        } else {

                            msg.obj = array;

                        }

                    } catch (IOException e) {

                        e.printStackTrace();

                        return e;

                    } finally {


                        try {
                            response2.close();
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


        @Override
        protected void onPostExecute(Object result) {


            if (result != null && result instanceof JSONArray) {

                msg.what = 1;
                msg.obj = result;
                callback.handleMessage(msg);

            } else {

                msg.what = 0;
                if (msg.obj == null && result != null) msg.obj = result;
                callback.handleMessage(msg);

            }


        }


    }.execute(new Handler.Callback[]{null, null, null});

}
}
