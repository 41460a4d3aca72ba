package si.alteto.kobein.Interfaces;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import si.alteto.kobein.Models.Customer;

/**
 * Every request reads the location id, the selected location index and the bearer token from
 * diData; the bulk customer refresh and single-customer saves go back through it.
 */
public class WebInterface {
    private DataInterface diData;

    //GET CUSTOMERS
    public void getCustomers(final Handler.Callback callback) {
        // Runs in the background and then calls back with what=1 and the JSONArray of customers,
        // or with what=0 and either the parsed error body, an exception or a text message in obj.
        final Message msg = new Message();

        new AsyncTask<Handler.Callback, Object, Object>(){

            @Override
            protected Object doInBackground(Handler.Callback... params) {
                InputStream is = null;
                try {
                    // Picks the selected location's id by index; an index out of range ends up in
                    // the outer catch and comes back as what=0 with the exception.
                    URL url = new URL("https://pos-api.example/api/v1/getLocationCustomers/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

                    Log.i("WEB URL CUSTOMER:",url.toString());
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept-Charset", "utf-8");
                    urlConnection.setRequestMethod("GET");


                    if (urlConnection != null) {
                        // HttpsURLConnection throws here for error status codes, so the error
                        // stream is read instead and a server error body can still reach the
                        // caller.
                        try {
                            is = new BufferedInputStream(urlConnection.getInputStream());
                        } catch (IOException e) {
                            try {
                                is = new BufferedInputStream(urlConnection.getErrorStream());
                            } catch (Exception s) {
                                s.printStackTrace();
                                is = null;
                            }
                        } catch (Exception s) {
                            s.printStackTrace();
                            is = null;
                        } finally {


                            // This runs whichever stream was obtained, and the returns in this
                            // block decide the task result.
                            try {
                                Integer responseCode = urlConnection.getResponseCode();
                                String resp;

                                if (is != null) {
                                    resp = IOUtils.toString(is, "UTF-8");
                                } else {
                                    // With no stream at all, an empty array is parsed so the
                                    // status check below still runs.
                                    resp = "[]";
                                }


                                Log.i("WEB RESPONSE CUSTOMER:", resp);
                                // A body that is not a JSON array throws JSONException; this is
                                // not caught as an IOException and reaches the outer catch.
                                JSONArray response = new JSONArray(resp);
                                if(responseCode==200){
                                    try{
                                        // The local customers are deleted and re-inserted inside
                                        // one transaction, so the table ends up holding exactly
                                        // this location's list.
                                        diData.beginTransactionForBulkInsert("customers");
                                        diData.deleteCustomers(false);
                                        for(int i=0;i<response.length();i++){
                                            diData.insertOrUpdateSingleCustomer(ModelFromJsonInterface.getCustomer(response.getJSONObject(i)),true);
                                        }
                                    }catch (Exception x){
                                        x.printStackTrace();
                                    }finally {
                                        // Ends the transaction even after a failed insert, so it
                                        // is never left open.
                                        diData.endTransactionBulkInsert("customers");
                                    }
                                    return response;
                                }else {
                                    // On a non-200 status the parsed body travels in the shared
                                    // msg, and null is returned; onPostExecute then keeps this
                                    // obj.
                                    msg.obj = response;
                                    return null;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                return e;
                            } finally {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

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
            protected void onPostExecute(Object o) {

                // Runs on the main thread, so the callback is invoked there.
                if(o!=null&& o instanceof JSONArray) {
                    msg.what=1;
                    msg.obj=o;

                    callback.handleMessage(msg);
                }else{
                    msg.what=0;
                    // Leaves an error body already stored by doInBackground in place; otherwise
                    // the exception or text result becomes obj.
                    if(msg.obj==null && o!=null){
                        msg.obj = o;
                    }

                    callback.handleMessage(msg);
                }
            }
        }.execute(null, null, null);
    }

    //FIND SINGLE CUSTOMER
    public void findCustomer(final String name, final String taxNumber, final Handler.Callback callback) {
        // Same reply contract as getCustomers, but the matches are not stored locally.
        final Message msg = new Message();

        new AsyncTask<Handler.Callback, Object, Object>(){

            @Override
            protected Object doInBackground(Handler.Callback... params) {
                InputStream is = null;
                try {
                    String q;
                    // A non-empty tax number takes precedence, and the name is used only when it
                    // is null or empty.
                    if (taxNumber != null && taxNumber.length()>0) {
                        q = taxNumber;
                    } else {
                        q = name;
                    }
                    // String.valueOf turns a null name into the literal text "null" before
                    // encoding.
                    URL url = new URL("https://pos-api.example/api/v1/findCustomer/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "?q=" + URLEncoder.encode(String.valueOf(q), "UTF-8"));

                    Log.i("WEB URL CUSTOMER:",url.toString());
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept-Charset", "utf-8");
                    urlConnection.setRequestMethod("GET");


                    if (urlConnection != null) {
                        try {
                            is = new BufferedInputStream(urlConnection.getInputStream());
                        } catch (IOException e) {
                            try {
                                is = new BufferedInputStream(urlConnection.getErrorStream());
                            } catch (Exception s) {
                                s.printStackTrace();
                                is = null;
                            }
                        } catch (Exception s) {
                            s.printStackTrace();
                            is = null;
                        } finally {


                            try {
                                Integer responseCode = urlConnection.getResponseCode();
                                String resp;

                                if (is != null) {
                                    resp = IOUtils.toString(is, "UTF-8");
                                } else {
                                    resp = "[]";
                                }


                                Log.i("WEB RESPONSE CUSTOMER:", resp);
                                JSONArray response = new JSONArray(resp);
                                if(responseCode==200){

                                    return response;
                                }else {
                                    msg.obj = response;
                                    return null;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                return e;
                            } finally {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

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
            protected void onPostExecute(Object o) {

                if(o!=null&& o instanceof JSONArray) {
                    msg.what=1;
                    msg.obj=o;

                    callback.handleMessage(msg);
                }else{
                    msg.what=0;
                    if(msg.obj==null && o!=null){
                        msg.obj = o;
                    }

                    callback.handleMessage(msg);
                }
            }
        }.execute(null, null, null);
    }

    //GET CUSTOMER
    public void getCustomer(final String id, final Handler.Callback callback) {
        // Calls back with what=1 and the Customer on success; otherwise what=0 with the error
        // body, the raw JSONObject, an exception or a text message in obj.
        final Message msg = new Message();

        new AsyncTask<Handler.Callback, Object, Object>(){

            @Override
            protected Object doInBackground(Handler.Callback... params) {
                InputStream is = null;
                try {
                    URL url = new URL("https://pos-api.example/api/v1/findCustomer/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "?id=" + URLEncoder.encode(String.valueOf(id), "UTF-8"));

                    Log.i("WEB URL CUSTOMER:",url.toString());
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Authorization", "Bearer " + diData.preferencesGetToken());
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept-Charset", "utf-8");
                    urlConnection.setRequestMethod("GET");


                    if (urlConnection != null) {
                        try {
                            is = new BufferedInputStream(urlConnection.getInputStream());
                        } catch (IOException e) {
                            try {
                                is = new BufferedInputStream(urlConnection.getErrorStream());
                            } catch (Exception s) {
                                s.printStackTrace();
                                is = null;
                            }
                        } catch (Exception s) {
                            s.printStackTrace();
                            is = null;
                        } finally {


                            try {
                                Integer responseCode = urlConnection.getResponseCode();
                                String resp;

                                if (is != null) {
                                    resp = IOUtils.toString(is, "UTF-8");
                                } else {
                                    // The single-customer endpoint answers with an object, so an
                                    // empty object is the fallback here instead of "[]".
                                    resp = "{}";
                                }


                                Log.i("WEB RESPONSE CUSTOMER:", resp);
                                JSONObject response = new JSONObject(resp);
                                if(responseCode==200){
                                    try{
                                        // The customer is read from the "customer-created" member
                                        // of a 200 response; if it is missing, the catch below
                                        // returns the whole response.
                                        Customer customer = ModelFromJsonInterface.getCustomerFromSearch(response.getJSONObject("customer-created"));
                                        diData.insertOrUpdateSingleCustomer(customer,false);
                                        return customer;
                                    }catch (Exception x){
                                        x.printStackTrace();
                                        // Returning the JSONObject instead of a Customer makes
                                        // onPostExecute report what=0 with that object in obj.
                                        return response;
                                    }
                                }else {
                                    msg.obj = response;
                                    return null;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                return e;
                            } finally {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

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
            protected void onPostExecute(Object o) {

                // Only a Customer counts as success; a returned JSONObject also falls through to
                // what=0.
                if(o!=null&& o instanceof Customer) {
                    msg.what=1;
                    msg.obj=o;

                    callback.handleMessage(msg);
                }else{
                    msg.what=0;
                    if(msg.obj==null && o!=null){
                        msg.obj = o;
                    }

                    callback.handleMessage(msg);
                }
            }
        }.execute(null, null, null);
    }



}
