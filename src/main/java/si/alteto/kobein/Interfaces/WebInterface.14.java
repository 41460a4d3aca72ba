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
import si.alteto.kobein.Models.Payment;
import si.alteto.kobein.Models.User;

/**
 * Sends edits and deletions to the remote API over HTTPS, one AsyncTask per call. Results reach
 * the caller through a Handler.Callback on the UI thread. what is 1 with the response JSONObject
 * on success. what is 0 otherwise, and obj then holds the server's error JSON or the thrown
 * exception.
 */
public class WebInterface {

    /**
     * Supplies the location id list, the selected location index, the bearer token and the local
     * delete operations used after a successful deleteModel.
     */
    private DataInterface diData;

    /**
     * Posts the payment's editable fields to the API for the currently selected location. Returns
     * at once; the outcome arrives later through callback.
     */
    public void updatePayment(final Payment payment, final Handler.Callback callback)
    {
        // Shared by doInBackground and onPostExecute. A non-200 reply stores its parsed body here
        // before onPostExecute runs, so that body survives into the failure message.
        final Message returnMsg = new Message();

        // The task's varargs parameter is never read. The outer final callback is the one used in
        // onPostExecute.
        new AsyncTask<Handler.Callback, Object, Object>()
        {
            @Override
            protected Object doInBackground(Handler.Callback... callback)
            {
                try
                {
                    // The location id is picked by the stored selected index, so the index must be
                    // within the stored id array. The same expression fills location_id in the
                    // body, so path and body always agree.
                    URL url = new URL("https://api.service.example/api/v1/updatePayment/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "/" + payment.getId());

                    //open a new connection
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    //create Auth
                    conn.setRequestProperty("Authorization","Bearer " + diData.preferencesGetToken());
                    // This value is replaced further down, because setRequestProperty overwrites
                    // an existing header of the same name.
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");

                    //set the request type
                    conn.setRequestMethod("POST");

                    //add the json object to the request
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("name", payment.getName());
                    jsonObj.put("ident", payment.getIdent());
                    jsonObj.put("default_payment", payment.getDefault_payment());
                    jsonObj.put("active_record", payment.getActive_record());
                    // Read again from preferences, so it matches the location segment of the URL.
                    jsonObj.put("location_id", diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()]);

                    //write the body of the request (the json)
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // This must be set before getOutputStream. The declared length must equal the
                    // bytes written below. Both come from the same toString().getBytes() call, so
                    // they match.
                    conn.setFixedLengthStreamingMode(jsonObj.toString().getBytes().length);
                    // Replaces the earlier Content-Type, so the header actually sent carries the
                    // charset.
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");

                    //make the connection
                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    // Writing the body triggers the request. No response is read until
                    // getInputStream below.
                    os.write(jsonObj.toString().getBytes());
                    //send the body
                    os.flush();

                    //if the connection is set
                    if (conn != null)
                    {
                        InputStream in = null;

                        // For 4xx and 5xx statuses HttpURLConnection.getInputStream throws an
                        // IOException, so the body has to be read from the error stream instead.
                        try
                        {
                            in = new BufferedInputStream(conn.getInputStream());
                        }
                        catch (IOException e)
                        {
                            //fall back to the error stream
                            try
                            {
                                in = new BufferedInputStream(conn.getErrorStream());
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        //collect the response;
                        String response = "";

                        try
                        {
                            // Read before the body. It decides success, while the body is parsed
                            // for both outcomes.
                            Integer responseCode = conn.getResponseCode();

                            if (in != null)
                            {
                                response = IOUtils.toString(in, "UTF-8");
                            }
                            else
                            {
                                // With no stream to read, "{}" keeps the JSONObject parse below
                                // from failing.
                                response = "{}";
                            }

                            Log.i("WEB RESPONSE UPD_UNIT:", response);

                            // A body that is not a JSON object throws JSONException here. That
                            // skips the IOException catch and reaches the outer catch, so the
                            // caller gets what 0 with the exception.
                            JSONObject responseObj = new JSONObject(response);

                            // Only 200 counts as success. Other 2xx codes are reported as
                            // failures.
                            if(responseCode != 200)
                            {
                                // Returning null sends onPostExecute down the failure branch with
                                // this error body already in obj.
                                returnMsg.obj = responseObj;

                                return null;
                            }

                            return responseObj;
                        }
                        catch (IOException e)
                        {
                            // Returned rather than thrown so onPostExecute can hand it to the
                            // caller as obj.
                            e.printStackTrace();
                            //return the exception
                            return e;
                        }
                        finally
                        {
                            try
                            {
                                in.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        //no connection
                        return "Response is null!";
                    }
                } catch (Exception ex)
                {
                    // Catches malformed URLs, connection failures, JSON errors and a bad location
                    // index. All of them reach the caller as what 0 with the exception in obj.
                    ex.printStackTrace();
                    //return the exception
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Object response)
            {
                // Runs on the UI thread. Anything that is not a JSONObject counts as failure: null
                // from a non-200 reply, an exception, or the string result.
                if (response == null || (response instanceof  JSONObject == false))
                {
                    returnMsg.what = 0;

                    // Keeps the server error body stored in doInBackground. Otherwise the returned
                    // object, usually an exception, becomes obj. After a non-200 reply both values
                    // are present and the body wins.
                    if(returnMsg.obj == null && response != null)
                    {
                        returnMsg.obj = response;
                    }

                    callback.handleMessage(returnMsg);
                }
                else
                {
                    //send the response
                    returnMsg.what = 1;
                    // Overwrites obj unconditionally, since the success path never set it.
                    returnMsg.obj = response;
                    //return the result to the UI
                    callback.handleMessage(returnMsg);
                }
            }
        }.execute(null, null, null);
    }



    /**
     * Posts the user's profile fields for the selected location. Request and result handling are
     * the same as in updatePayment.
     */
    public void updateUser(final User user, final Handler.Callback callback)
    {
        final Message returnMsg = new Message();

        new AsyncTask<Handler.Callback, Object, Object>()
        {
            @Override
            protected Object doInBackground(Handler.Callback... callback)
            {
                try
                {
                    // The user id for the path comes from the pivot's user_id entry, not from the
                    // user's other fields.
                    URL url = new URL("https://api.service.example/api/v1/updateUser/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "/" + user.getPivot().getString("user_id"));

                    //open a new connection
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    //create Auth
                    conn.setRequestProperty("Authorization","Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");

                    //set the request type
                    conn.setRequestMethod("POST");

                    //add the json object to the request
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("first_name", user.getFirst_name());
                    jsonObj.put("last_name", user.getLast_name());
                    jsonObj.put("name", user.getName());
                    jsonObj.put("address", user.getAddress());
                    jsonObj.put("city", user.getCity());
                    jsonObj.put("zip", user.getZip());
                    jsonObj.put("tax_number", user.getTax_number());
                    jsonObj.put("email", user.getEmail());
                    jsonObj.put("phone", user.getPhone());
                    jsonObj.put("mobile", user.getMobile());
                    jsonObj.put("birth_date", user.getBirth_date());
                    jsonObj.put("image", user.getImage());
                    jsonObj.put("gender", user.getGender());
                    jsonObj.put("description", user.getDescription());
                    jsonObj.put("username", user.getUsername());
                    jsonObj.put("active_record", user.getActive_record());
                    jsonObj.put("sort_order", user.getSort_order());
                    // The whole pivot is sent back along with the flat fields.
                    jsonObj.put("pivot", user.getPivot());

                    //write the body of the request (the json)
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(jsonObj.toString().getBytes().length);
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");

                    //make the connection
                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(jsonObj.toString().getBytes());
                    //send the body
                    os.flush();

                    //if the connection is set
                    if (conn != null)
                    {
                        InputStream in = null;

                        try
                        {
                            in = new BufferedInputStream(conn.getInputStream());
                        }
                        catch (IOException e)
                        {
                            //fall back to the error stream
                            try
                            {
                                in = new BufferedInputStream(conn.getErrorStream());
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        //collect the response;
                        String response = "";

                        try
                        {
                            Integer responseCode = conn.getResponseCode();

                            if (in != null)
                            {
                                response = IOUtils.toString(in, "UTF-8");
                            }
                            else
                            {
                                response = "{}";
                            }

                            // The tag names the user update, so the log separates these responses
                            // from the payment and delete ones.
                            Log.i("WEB RESPONSE UPD_USER:", response);

                            JSONObject responseObj = new JSONObject(response);

                            if(responseCode != 200)
                            {
                                returnMsg.obj = responseObj;

                                return null;
                            }

                            return responseObj;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            //return the exception
                            return e;
                        }
                        finally
                        {
                            try
                            {
                                in.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        //no connection
                        return "Response is null!";
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    //return the exception
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Object response)
            {
                if (response == null || (response instanceof  JSONObject == false))
                {
                    returnMsg.what = 0;

                    if(returnMsg.obj == null && response != null)
                    {
                        returnMsg.obj = response;
                    }

                    callback.handleMessage(returnMsg);
                }
                else
                {
                    //send the response
                    returnMsg.what = 1;
                    returnMsg.obj = response;
                    //return the result to the UI
                    callback.handleMessage(returnMsg);
                }
            }
        }.execute(null, null, null);
    }


    /**
     * Asks the server to delete the record of type model with the given id in the selected
     * location. Only after a 200 reply is the local copy removed. Result handling is the same as
     * in updatePayment.
     */
    public void deleteModel(final String id, final String model, final Handler.Callback callback)
    {
        final Message returnMsg = new Message();

        new AsyncTask<Handler.Callback, Object, Object>()
        {
            @Override
            protected Object doInBackground(Handler.Callback... callback)
            {
                try
                {
                    // The model type goes in the path. The id travels only in the JSON body.
                    URL url = new URL("https://api.service.example/api/v1/deleteModel/" + diData.preferencesGetLocationsIds()[diData.preferencesGetSelectedLocationIndex()] + "/" + model);
                    //open a new connection
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    //create Auth
                    conn.setRequestProperty("Authorization","Bearer " + diData.preferencesGetToken());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    //set the request type
                    conn.setRequestMethod("POST");

                    //add the json object to the request
                    JSONObject jsonObj = new JSONObject();
                    // The id is the only field sent.
                    jsonObj.put("id", id);

                    //write the body of the request (the json)
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(jsonObj.toString().getBytes().length);
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");

                    //make the connection
                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(jsonObj.toString().getBytes());
                    //send the body
                    os.flush();

                    //if the connection is set
                    if (conn != null)
                    {
                        InputStream in = null;

                        try
                        {
                            in = new BufferedInputStream(conn.getInputStream());
                        }
                        catch (IOException e)
                        {
                            //fall back to the error stream
                            try
                            {
                                in = new BufferedInputStream(conn.getErrorStream());
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        //collect the response;
                        String response = "";

                        try
                        {
                            Integer responseCode = conn.getResponseCode();

                            if (in != null)
                            {
                                response = IOUtils.toString(in, "UTF-8");
                            }
                            else
                            {
                                response = "{}";
                            }

                            Log.i("WEB RESPONSE DEL_MODEL:", response);

                            JSONObject responseObj = new JSONObject(response);

                            if(responseCode != 200)
                            {
                                returnMsg.obj = responseObj;

                                return null;
                            }

                            //handle data
                            try
                            {
                                // Local deletion follows the server's confirmation, so a rejected
                                // delete leaves local data unchanged. Model names other than these
                                // four delete nothing locally but still report success.
                                if(model.equals("group"))
                                {
                                    diData.deleteGroup(id);
                                }
                                else if(model.equals("product"))
                                {
                                    diData.deleteProduct(id);
                                }
                                else if(model.equals("unit"))
                                {
                                    diData.deleteUnit(id);
                                }
                                else if(model.equals("tax"))
                                {
                                    diData.deleteTax(id);
                                }
                            }
                            catch(Exception ex)
                            {
                                // A local delete failure is only logged. The caller still gets
                                // what 1, because the server deletion already succeeded.
                                ex.printStackTrace();
                            }

                            // Returned even if the local deletion above failed.
                            return responseObj;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            //return the exception
                            return e;
                        }
                        finally
                        {
                            try
                            {
                                in.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        //no connection
                        return "Response is null!";
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    //return the exception
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Object response)
            {
                if (response == null || (response instanceof  JSONObject == false))
                {
                    returnMsg.what = 0;

                    if(returnMsg.obj == null && response != null)
                    {
                        returnMsg.obj = response;
                    }

                    callback.handleMessage(returnMsg);
                }
                else
                {
                    //send the response
                    returnMsg.what = 1;
                    returnMsg.obj = response;
                    //return the result to the UI
                    callback.handleMessage(returnMsg);
                }
            }
        }.execute(null, null, null);
    }
}
