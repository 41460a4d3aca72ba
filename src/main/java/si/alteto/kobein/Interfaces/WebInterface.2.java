package si.alteto.kobein.Interfaces;

import android.content.Context;
import android.content.pm.PackageManager;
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

public class WebInterface {

    private Context context;
    private DataInterface diData;

    /**
     * Posts the app version and both credentials to the login endpoint, stores the returned user data
     * and reports the parsed response (or the failure) through the callback.
     * @param username The username supplied by the user
     * @param password The password supplied by the user
     * @param rememberUserInDevice Not used by this call
     * @param promise Callback handler
     */
    public void getApiTokenWithUsernameAndPassword(final String username,final String password,final boolean rememberUserInDevice,final Handler.Callback promise) {
        final Message responseMessage = new Message();
        Log.i("up","u"+username);
        new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... voids) {
                try {
                    URL url = null;
                    HttpsURLConnection urlConnection = null;
                    url = new URL("https://pos.vendor.example/api/v1/login");
                    urlConnection = (HttpsURLConnection) url .openConnection();
                    urlConnection.setRequestProperty("Accept-Charset", "utf-8");
                    urlConnection.setRequestMethod("POST");
                    Integer version_android = -1;
                    try {
                        version_android = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("username",username);
                    jsonParam.put("password",password);
                    jsonParam.put("version_android",version_android.toString());
                    urlConnection.setDoInput (true);
                    urlConnection.setDoOutput (true);
                    urlConnection.setFixedLengthStreamingMode(jsonParam.toString().getBytes().length);
                    //make some HTTP header nicety
                    urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                    os.write(jsonParam.toString().getBytes());
                    os.flush();

                    if (urlConnection != null) {
                        Integer responseCode = -1;
                        JSONObject out = null;
                        InputStream in = null;
                        try {
                            try {
                                in = new BufferedInputStream(urlConnection.getInputStream());
                            } catch(IOException e) {
                                // non-2xx responses carry their body in the error stream
                                try {
                                    in = new BufferedInputStream(urlConnection.getErrorStream());
                                } catch(Exception errorStreamError) {
                                    errorStreamError.printStackTrace();
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                            responseCode = urlConnection.getResponseCode();
                            String output = "{}";
                            if(in != null) {
                                output = IOUtils.toString(in, "UTF-8");
                            }
                            Log.i("WEB RESPONSE TOKEN:",responseCode.toString());
                            out = new JSONObject(output);
                            if(responseCode != 200) {
                                diData.preferencesSetPassword("");
                                diData.preferencesSetUsername("");
                                responseMessage.obj = out;
                                return null;
                            }
                            try {
                                diData.preferencesSetLocations(out.getJSONObject("user").getJSONArray("locations"));
                            } catch (Exception locationsError) {
                                locationsError.printStackTrace();
                            }
                            try {
                                diData.preferencesSetPassword(password);
                                diData.preferencesSetToken(out.getJSONObject("token").getString("token"));
                                diData.preferencesSetUserId(out.getJSONObject("user").getString("id"));
                                diData.preferencesSetAccountId(out.getJSONObject("user").getString("account_id"));
                                diData.preferencesSetUserFirstname(out.getJSONObject("user").getString("first_name"));
                                diData.preferencesSetUserLastname(out.getJSONObject("user").getString("last_name"));
                                diData.preferencesSetUsername(out.getJSONObject("user").getString("username"));
                                diData.preferencesSetClosures(out.getJSONObject("user").getJSONArray("closures"));
                                try {
                                    for(int i=0;i<out.getJSONObject("user").getJSONArray("locations").length();++i) {
                                        Integer location_id = out.getJSONObject("user").getJSONArray("locations").getJSONObject(i).getInt("id");
                                        diData.preferencesSetSyncMillis(location_id.toString(),0L);
                                        if(out.has("tables-refresh-intervals") && out.getJSONObject("tables-refresh-intervals").has(location_id.toString())) {
                                            Long ms = Long.valueOf(out.getJSONObject("tables-refresh-intervals").getString(location_id.toString()));
                                            diData.preferencesSetSyncMillis(location_id.toString(),ms);
                                        }
                                    }
                                } catch (Exception syncMillisError) {
                                    syncMillisError.printStackTrace();
                                }
                                try {
                                    for (int i = 0; i < out.getJSONObject("user").getJSONArray("locations").length(); ++i) {
                                        JSONObject t = out.getJSONObject("user").getJSONArray("locations").getJSONObject(i);
                                        Integer location_id = t.getInt("id");
                                        diData.preferencesSetAddons(location_id.toString(),"");
                                        for(int j=0;j<t.getJSONArray("settings").length();++j) {
                                            JSONObject addonData = t.getJSONArray("settings").getJSONObject(j);
                                            if(!addonData.has("name"))continue;
                                            if(!addonData.getString("name").equals("addons"))continue;
                                            String[] dbAddons = addonData.getString("value").split(",");
                                            diData.preferencesSetAddons(location_id.toString(), addonData.getString("value"));
                                        }
                                    }
                                } catch (Exception addonsError) {
                                    addonsError.printStackTrace();
                                }
                                try {
                                    diData.preferencesSetShowAnalytics(false);
                                    for(int s=0;s<out.getJSONObject("user").getJSONArray("settings").length();++s) {
                                        JSONObject t = out.getJSONObject("user").getJSONArray("settings").getJSONObject(s);
                                        if (t.getString("name").equals("show-analytics") && t.getInt("value") == 1) {
                                            diData.preferencesSetShowAnalytics(true);
                                            break;
                                        }
                                    }
                                } catch (Exception addonsError) {
                                    addonsError.printStackTrace();
                                }
                                try {
                                    for(int i=0;i<out.getJSONObject("user").getJSONArray("locations").length();++i) {
                                        JSONObject t = out.getJSONObject("user").getJSONArray("locations").getJSONObject(i);
                                        Integer location_id = t.getInt("id");
                                        diData.preferencesSetSyncTables(location_id.toString(),false);
                                        diData.preferencesSetDisabledPreview(location_id.toString(),false);
                                        for(int j=0;j<t.getJSONArray("settings").length();++j) {
                                            JSONObject syncSettings = t.getJSONArray("settings").getJSONObject(j);
                                            if(syncSettings.getString("name").equals("sync-tables") && syncSettings.getInt("value") == 1) {
                                                diData.preferencesSetSyncTables(location_id.toString(),true);
                                            } else if(syncSettings.getString("name").equals("preview-data-disabled") && syncSettings.getInt("value") == 1) {
                                                diData.preferencesSetDisabledPreview(location_id.toString(),true);
                                            }
                                        }
                                    }
                                } catch (Exception addonsError) {
                                    addonsError.printStackTrace();
                                }
                                if(diData.preferencesGetLocationsIds().length == 1) {
                                    diData.preferencesSetSelectedLocationIndex(0);
                                }
                            } catch (Exception userDataError) {
                                userDataError.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return e;
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return out;
                    }
                    return "Response is null!";
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }
            @Override
            protected void onPostExecute(Object result) {
                if(result != null && result instanceof JSONObject) {
                    responseMessage.what = 1;
                    responseMessage.obj = result;
                    promise.handleMessage(responseMessage);
                } else {
                    responseMessage.what = 0;
                    if(responseMessage.obj == null && result != null) {
                        responseMessage.obj = result;
                    }
                    promise.handleMessage(responseMessage);
                }
            }
        }.execute(null,null,null);
    }

    /**
     * Admin variant of the login call that also checks the logged-in user's role for sysadmin or developer access.
     * @param username The username supplied by the user
     * @param password The password supplied by the user
     * @param promise Callback handler
     */
    public void getAdminLoginWithUsernameAndPassword(final String username,final String password,final Handler.Callback promise) {
        final Message responseMessage = new Message();
        new AsyncTask<Handler.Callback, Object, Object>() {
            @Override
            protected Object doInBackground(Handler.Callback... voids) {
                try {
                    URL url = null;
                    HttpsURLConnection urlConnection = null;
                    url = new URL("https://pos.vendor.example/api/v1/login");
                    urlConnection = (HttpsURLConnection) url .openConnection();
                    urlConnection.setRequestProperty("Accept-Charset", "utf-8");
                    urlConnection.setRequestMethod("POST");
                    Integer version_android = -1;
                    try {
                        version_android = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("username",username);
                    jsonParam.put("password",password);
                    jsonParam.put("version_android",version_android.toString());
                    urlConnection.setDoInput (true);
                    urlConnection.setDoOutput (true);
                    urlConnection.setFixedLengthStreamingMode(jsonParam.toString().getBytes().length);
                    //make some HTTP header nicety
                    urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                    os.write(jsonParam.toString().getBytes());
                    os.flush();

                    if (urlConnection != null) {
                        Integer responseCode = -1;
                        JSONObject out = null;
                        InputStream in = null;
                        try {
                            try {
                                in = new BufferedInputStream(urlConnection.getInputStream());
                            } catch(IOException e) {
                                // non-2xx responses carry their body in the error stream
                                try {
                                    in = new BufferedInputStream(urlConnection.getErrorStream());
                                } catch(Exception errorStreamError) {
                                    errorStreamError.printStackTrace();
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                            responseCode = urlConnection.getResponseCode();
                            String output = "{}";
                            if(in != null) {
                                output = IOUtils.toString(in, "UTF-8");
                            }
                            out = new JSONObject(output);
                            if(responseCode != 200) {
                                diData.preferencesSetPassword("");
                                diData.preferencesSetUsername("");
                                responseMessage.obj = out;
                                return false;
                            }
                            try {
                                if(out.getJSONObject("user").getJSONObject("role").getString("name").equals("sysadmin") || out.getJSONObject("user").getJSONObject("role").getString("name").equals("developer")) {
                                    return true;
                                } else {
                                    return false;
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return out;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
            @Override
            protected void onPostExecute(Object result) {
                if(result != null && result instanceof Boolean) {
                    responseMessage.what = 1;
                    responseMessage.obj = result;
                    promise.handleMessage(responseMessage);
                } else {
                    responseMessage.what = 0;
                    if(responseMessage.obj == null && result != null) {
                        responseMessage.obj = result;
                    }
                    promise.handleMessage(responseMessage);
                }
            }
        }.execute(null,null,null);
    }
}
