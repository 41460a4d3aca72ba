/*
 * Wraps the app's private SharedPreferences file and one DatabaseInterface behind a single object.
 * The first half reads and writes settings, login data, the stored locations JSON and per-location
 * values; the second half writes catalog, table, traffic, payment, customer and order rows and
 * turns query cursors back into model objects. Much of the database work depends on preferences:
 * the saved location index picks a location id or ident out of the stored Locations array, and
 * that value scopes inserts and queries. Every preference write goes through four private helpers
 * that commit at once. Database methods close the connection in their finally blocks unless a bulk
 * insert is running between beginTransactionForBulkInsert and endTransactionBulkInsert or the
 * caller passes closeDatabase false, and most report failure as false or null instead of throwing.
 */
package si.alteto.kobein.Interfaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.alteto.kobein.Models.CashRegister;
import si.alteto.kobein.Models.Customer;
import si.alteto.kobein.Models.Group;
import si.alteto.kobein.Models.Item;
import si.alteto.kobein.Models.Order;
import si.alteto.kobein.Models.Payment;
import si.alteto.kobein.Models.Product;
import si.alteto.kobein.Models.Table;
import si.alteto.kobein.Models.Tax;
import si.alteto.kobein.Models.Traffic;
import si.alteto.kobein.Models.Unit;
import si.alteto.kobein.Utils.Constants;

/**
 *
 * This class is responsible for storing and retrieving data from and to
 * sqlite or preferences database.
 *
 */
public class DataInterface {

    private Context context;
    private SharedPreferences sharedPreferences;
    /**
     * One editor is created in the constructor and shared by every private setter below, each of
     * which commits right after its put, so writes are never batched across calls.
     */
    private SharedPreferences.Editor editor;

    /**
     * Single database helper kept for the life of this object; the methods below close it after
     * their work and the next call uses the same instance again.
     */
    private DatabaseInterface dbiDatabase;

    public DataInterface(Context context) {
        this.context = context;
        dbiDatabase = new DatabaseInterface(this.context);
        sharedPreferences = this.context.getSharedPreferences("kobein.alteto.si.Prefs", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * Answers from the stored offline flag alone and makes no check of the device's connection, so
     * it is true exactly when OfflineFlightMode is false or was never set.
     */
    public boolean isNetworkAvailable() {
        return !preferencesGetOffline();
    }

    /**************************
     *     PREFERENCES        *
     **************************/

    public Boolean preferencesGetOffline() {
        // A missing key reads as false, so a fresh install counts as online.
        return preferencesGetBoolean("OfflineFlightMode");
    }

    public void preferencesSetOffline(Boolean bol) {
        preferencesSetBoolean("OfflineFlightMode", bol);
    }
    /**
     * Getter and setter pair for LastCashRegister; the value is stored as given and reads back as
     * an empty string when unset.
     */
    public String preferencesGetOfflineCashRegister() {
        return preferencesGetString("LastCashRegister");
    }

    public void preferencesSetOfflineCashRegister(String string) {
        preferencesSetString("LastCashRegister", string);
    }

    public String preferencesGetLastLocation() {
        return preferencesGetString("LastLocation");
    }

    public void preferencesSetLastLocation(String string) {
        preferencesSetString("LastLocation", string);
    }

    /**
     * Unset reads as 0L.
     */
    public long preferencesGetLastSync() {
        return preferencesGetLong("LastUpdate");
    }

    public void preferencesSetLastSync(long longg) {
        preferencesSetLong("LastUpdate", longg);
    }

    public void preferencesSetIzmena(Long longg){
        // Setting 0 also resets the stored closures to an empty JSON array, so the next
        // preferencesGetIzmena finds no match and returns 0 instead of restoring the start time of
        // an old closure.
        if(longg==0){
            preferencesSetClosures(new JSONArray());
        }
        Log.i("############","==setIzmena="+longg+"==");
        preferencesSetLong("IzmenaTime", longg);
    }

    /**
     * Reading has a side effect: it may rewrite IzmenaTime before returning it. Closures is a JSON
     * array of objects, and the first one whose user_id, location_id and cash_register_id equal
     * the logged-in user id, the selected location's id and the current register id supplies its
     * started value, which is parsed by getMillisFromStringDate and stored through
     * preferencesSetIzmena.
     */
    public Long preferencesGetIzmena(){
        if(!preferencesGetClosures().equals("")){
            try {
                JSONArray jarr_closures = new JSONArray(preferencesGetClosures());

                for(int i=0; i<jarr_closures.length(); i++){
                    // Comparison is by string. The location id comes from the parallel id array at
                    // the selected index, which throws when Locations is missing or the index is
                    // out of range; that lands in the catch below and the stored value is returned
                    // unchanged.
                    if(jarr_closures.getJSONObject(i).getString("user_id").equals(preferencesGetUserId())
                            && jarr_closures.getJSONObject(i).getString("location_id").equals(preferencesGetLocationsIds()[preferencesGetSelectedLocationIndex()])
                            && jarr_closures.getJSONObject(i).getString("cash_register_id").equals(preferencesGetCashRegisterId())){

                            // If started is null, the literal text null or unparsable,
                            // getMillisFromStringDate returns null, and unboxing it for the zero
                            // check in preferencesSetIzmena throws, so the catch keeps the earlier
                            // stored value.
                            preferencesSetIzmena(getMillisFromStringDate(jarr_closures.getJSONObject(i).getString("started")));
                        // Only the first matching closure counts; later matches are ignored.
                        break;
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // Returns 0 when nothing was ever stored.
        return preferencesGetLong("IzmenaTime");
    }

    /**
     * Uses the selected location's last_change string. Any exception, such as no stored locations
     * or a location lacking last_change (which empties the attribute array so the index lookup
     * throws), falls back to the current time, while a null or literal null value returns null
     * without throwing.
     */
    public Long preferencesGetLastSyncForLocation(){

        try{
            String locationUpdatedAtDate = preferencesGetLocationsAtribute("last_change")[preferencesGetSelectedLocationIndex()];
            return getMillisFromStringDate(locationUpdatedAtDate);
        } catch (Exception e){
            e.printStackTrace();
            return System.currentTimeMillis();
        }
    }

    /**
     * Keeps a JSON object in UsersInDevice keyed by username, so saving an existing username
     * replaces its whole entry rather than merging fields. passwordCheck always holds the given
     * password, while password holds it only when remember-me is on and is an empty string
     * otherwise.
     */
    public void preferencesSetUserInDevice(String username, String password, String taxNumber, String firstname, String lastname, String userId) {

        // An empty or never-set UsersInDevice starts a fresh object in the else branch; if the
        // stored text is present but not valid JSON, the exception is printed and nothing is
        // written.
        if(preferencesGetString("UsersInDevice").length()>0){
            try {
                JSONObject users_in_device = new JSONObject(preferencesGetString("UsersInDevice"));

                // Both branches build the same entry, and put either adds it or replaces the one
                // already under that username.
                if(users_in_device.has(username)){
                    JSONObject user = new JSONObject();
                    user.put("username", username);
                    user.put("password", preferencesGetRemember() ? password : "");
                    user.put("passwordCheck", password);
                    user.put("taxNumber", taxNumber);
                    user.put("firstname", firstname);
                    user.put("lastname", lastname);
                    user.put("userId", userId);
                    users_in_device.put(username, user);
                } else {
                    JSONObject user = new JSONObject();
                    user.put("username", username);
                    user.put("password", preferencesGetRemember() ? password : "");
                    user.put("passwordCheck", password);
                    user.put("taxNumber", taxNumber);
                    user.put("firstname", firstname);
                    user.put("lastname", lastname);
                    user.put("userId", userId);
                    users_in_device.put(username, user);
                }

                preferencesSetString("UsersInDevice", users_in_device.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject users_in_device = new JSONObject();

                JSONObject user = new JSONObject();
                user.put("username", username);
                user.put("password", preferencesGetRemember() ? password : "");
                user.put("passwordCheck", password);
                user.put("taxNumber", taxNumber);
                user.put("firstname", firstname);
                user.put("lastname", lastname);
                user.put("userId", userId);
                users_in_device.put(username, user);

                preferencesSetString("UsersInDevice", users_in_device.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the saved password field, which is empty when the user was stored with remember-me
     * off; an unknown username, an empty store or unparsable JSON also gives an empty string.
     */
    public String preferencesGetUserPasswordInDevice(String username) {
        if(preferencesGetString("UsersInDevice").length()>0){
            try {
                JSONObject users_in_device = new JSONObject(preferencesGetString("UsersInDevice"));

                if(users_in_device.has(username)){
                    return users_in_device.getJSONObject(username).getString("password");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Lists saved usernames in the JSON object's key iteration order and always appends
     * Constants.OTHER_USER last. Example: stored users u1 and u2 give [u1, u2, OTHER_USER], while
     * no stored users or unreadable JSON give just [OTHER_USER].
     */
    public ArrayList<String> preferencesGetUsersInDevice() {
        ArrayList<String> arr_users_in_device = new ArrayList<>();
        if(preferencesGetString("UsersInDevice").length()>0){
            try {
                JSONObject users_in_device = new JSONObject(preferencesGetString("UsersInDevice"));

                Iterator<String> keys = users_in_device.keys();

                while(keys.hasNext()) {
                    String key = keys.next();
                    arr_users_in_device.add(key);
                }
                arr_users_in_device.add(Constants.OTHER_USER);
                return arr_users_in_device;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        arr_users_in_device.add(Constants.OTHER_USER);

        return arr_users_in_device;
    }

    /**
     * The flag is stored inverted, so the never-set default false means remember-me is on.
     * Example: preferencesSetRemember(false) stores true, and preferencesGetRemember then returns
     * false.
     */
    public void preferencesSetRemember(Boolean remember) {
        preferencesSetBoolean("Remember", !remember);
    }

    /**
     * Inverts the stored Remember value back; both halves have to stay inverted together or the
     * default flips.
     */
    public Boolean preferencesGetRemember() {
        return !preferencesGetBoolean("Remember");
    }

    /**
     * Stored under the Preview key and read back by preferencesGetHidePreview.
     */
    public void preferencesSetHidePreview(Boolean bol) {
        preferencesSetBoolean("Preview", bol);
    }

    public String preferencesGetOfflineCert() {
        return preferencesGetString("OfflineCert");
    }

    public void preferencesSetOfflineCert(String stringg) {
        preferencesSetString("OfflineCert", stringg);
    }

    public String preferencesGetOfflineAlias() {
        return preferencesGetString("OfflineAlias");
    }

    public void preferencesSetOfflineAlias(String stringg) {
        preferencesSetString("OfflineAlias", stringg);
    }

    public String preferencesGetOfflinePassword() {
        return preferencesGetString("OfflinePassword");
    }

    /**
     * Expects Base64 text and stores the decoded bytes read as UTF-8, so
     * preferencesGetOfflinePassword returns the decoded form rather than what was passed in. When
     * the encoding exception is caught, nothing is stored.
     */
    public void preferencesSetOfflinePassword(String stringg) {
        try {
            byte[] data = Base64.decode(stringg, Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            preferencesSetString("OfflinePassword", text);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unset reads as 0.
     */
    public Integer preferencesGetOfflineCode() {
        return preferencesGetInt("OfflineCode");
    }

    public void preferencesSetOfflineCode(Integer code) {
        preferencesSetInt("OfflineCode", code);
    }

    public Boolean preferencesGetGenericPrinter() {
        return preferencesGetBoolean("GenericPrinter");
    }

    public void preferencesSetGenericPrinter(Boolean bol) {
        preferencesSetBoolean("GenericPrinter", bol);
    }

    public Boolean preferencesGetOfflineCheckBox() {
        return preferencesGetBoolean("OfflineCheckBox");
    }

    public void preferencesSetOfflineCheckBox(Boolean bol) {
        preferencesSetBoolean("OfflineCheckBox", bol);
    }

    public Boolean preferencesGetIzmenaCheckBox() {
        return preferencesGetBoolean("IzmenaCheckBox");
    }

    public void preferencesSetIzmenaCheckBox(Boolean bol) {
        preferencesSetBoolean("IzmenaCheckBox", bol);
    }

    public Boolean preferencesGetHidePreview() {
        return preferencesGetBoolean("Preview");
    }

    /**
     * The id is appended to the SyncMillis prefix, so each id gets its own timestamp, 0 until set.
     */
    public void preferencesSetSyncMillis(String id, Long millis){
        preferencesSetLong("SyncMillis" + id, millis);
    }

    public Long preferencesGetSyncMillis(String id){
        return preferencesGetLong("SyncMillis" + id);
    }

    /**
     * Stored as given under Addons plus the location id, and every write is also logged through
     * LogInterface.
     */
    public void preferencesSetAddons(String locationId, String addons){
        LogInterface.INSTANCE.writeLog("ADDONS", locationId+" value: "+addons);
        preferencesSetString("Addons" + locationId, addons);
    }

    /**
     * A non-empty value is wrapped before return: a stored a,b comes back as ,a,b,ODSTRANI VSE, so
     * splitting on commas yields an empty first element, the stored entries, then that fixed final
     * entry. An unset value stays an empty string.
     */
    public String preferencesGetAddons(String id){
        LogInterface.INSTANCE.writeLog("ADDONS", id);
        String addons = preferencesGetString("Addons" + id);
        if(addons.length() != 0) {
            addons = "," + addons + ",ODSTRANI VSE";
        }
        return addons;
    }

    /**
     * Keyed per id by appending it to DisabledPreview; unset reads as false.
     */
    public void preferencesSetDisabledPreview(String id, Boolean disabled_preview){
        preferencesSetBoolean("DisabledPreview" + id, disabled_preview);
    }

    public Boolean preferencesGetDisabledPreview(String id){
        return preferencesGetBoolean("DisabledPreview" + id);
    }

    /**
     * Keyed per id by appending it to SyncTables; unset reads as false.
     */
    public void preferencesSetSyncTables(String id, Boolean bSyncTables){
        preferencesSetBoolean("SyncTables" + id, bSyncTables);
    }

    public Boolean preferencesGetSyncTables(String id){
        return preferencesGetBoolean("SyncTables" + id);
    }

    public void preferencesSetTaxi(Boolean taxi) {
        preferencesSetBoolean("Taxi", taxi);
    }

    public Boolean preferencesGetTaxi() {
        return preferencesGetBoolean("Taxi");
    }

    /**
     * Despite the preferences prefix, this runs database queries through selectMaxTraffic, which
     * closes the database connection.
     */
    public Integer preferencesGetMaxInvoiceNumber(){
        return selectMaxTraffic();
    }

    /**
     * True only when both stored credential strings are non-empty.
     */
    public Boolean preferencesIsLyonessLoggedIn() {
        if(preferencesGetString("LyonessUsername").length() > 0 && preferencesGetString("LyonessPassword").length() > 0) return true;
        else return false;
    }

    public void preferencesSetLyonessUsername(String username) {
        preferencesSetString("LyonessUsername", username);
    }

    public String preferencesGetLyonessUsername() {
        return preferencesGetString("LyonessUsername");
    }

    public void preferencesSetLyonessPassword(String password) {
        preferencesSetString("LyonessPassword", password);
    }

    public String preferencesGetLyonessPassword() {
        return preferencesGetString("LyonessPassword");
    }

    /**
     * Falls back to sort_order and persists that default on first read, so the product and group
     * queries below always receive a non-empty sort value.
     */
    public String preferencesGetSort() {
        if(preferencesGetString("Sort").length() == 0) {
            preferencesSetSort("sort_order");
        }
        return preferencesGetString("Sort");
    }

    public void preferencesSetSort(String sort) {
        preferencesSetString("Sort", sort);
    }

    public Boolean preferencesGetAutoConnectPrinter() {
        return preferencesGetBoolean("AutoConnectPrinter");
    }

    public void preferencesSetAutoConnectPrinter(Boolean connect) {
        preferencesSetBoolean("AutoConnectPrinter", connect);
    }

    public String preferencesGetPrinterAddress() {
        return preferencesGetString("PrinterAddress");
    }

    public void preferencesSetPrinterAddress(String address) {
        preferencesSetString("PrinterAddress", address);
    }

    /**
     * Counts as logged in when either the username or the token is non-empty; both need not be
     * set.
     */
    public boolean preferencesGetLoggedIn() {
        return !preferencesGetUsername().equals("") || !preferencesGetToken().equals("");
    }

    /**
     * Formats in the device's default time zone as hours, minutes and seconds followed by day and
     * month in parentheses.
     */
    public String getTimeFromMilliseconds(long millis) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss (dd.MM)");
        return simpleDateFormat.format(new Date(millis));
    }

    /**
     * Day, month and four-digit year in the default time zone.
     */
    public String getDateFromMilliseconds(long millis) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        return simpleDateFormat.format(new Date(millis));
    }

    /**
     * Parses UTC timestamps with a literal trailing Z, unlike getMillisFromStringDate, which reads
     * a space-separated layout in local time; text that does not parse gives null.
     */
    public Date getDateFromStringDate(String stringDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return simpleDateFormat.parse(stringDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads yyyy-MM-dd HH:mm:ss in the device's default time zone after removing every double
     * quote, so a JSON-quoted value also parses. Returns null for null, for the literal text null
     * and for text that does not parse; DateFormat.parse reads from the start of the string and
     * does not reject trailing characters.
     */
    public Long getMillisFromStringDate(String stringDate) {
        if(stringDate!=null && !stringDate.equals("null")){
            Log.i("############","==FromStringDate="+stringDate+"==");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date d = simpleDateFormat.parse(stringDate.replace("\"", ""));
                return d.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Looks through the selected location's settings array and returns the value of the first
     * entry named footer-bill. Returns an empty string when no entry matches or when the stored
     * JSON, the index, or a name or value field is missing.
     */
    public String preferencesGetFooter() {
        String footer = "";
        try {
            JSONArray jarr_settings = new JSONArray(preferencesGetString("Locations")).getJSONObject(preferencesGetSelectedLocationIndex()).getJSONArray("settings");

            for(int i=0; i<jarr_settings.length(); i++) {
                if(jarr_settings.getJSONObject(i).getString("name").equals("footer-bill")) {
                    return jarr_settings.getJSONObject(i).getString("value");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return footer;
    }

    /**
     * Same lookup as preferencesGetFooter, for the entry named header-bill.
     */
    public String preferencesGetHeader() {
        String header = "";
        try {
            JSONArray jarr_settings = new JSONArray(preferencesGetString("Locations")).getJSONObject(preferencesGetSelectedLocationIndex()).getJSONArray("settings");

            for(int i=0; i<jarr_settings.length(); i++) {
                if(jarr_settings.getJSONObject(i).getString("name").equals("header-bill")) {
                    return jarr_settings.getJSONObject(i).getString("value");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return header;
    }

    /**
     * Id, ident and name of the current register sit under three separate keys, each with its own
     * setter, and nothing here keeps them in step.
     */
    public String preferencesGetCashRegisterId() {
        return preferencesGetString("CashRegisterId");
    }

    public String preferencesGetCashRegisterIdent() {
        return preferencesGetString("CashRegisterIdent");
    }

    public String preferencesGetCashRegisterName() {
        return preferencesGetString("CashRegisterName");
    }

    public void preferencesSetCashRegisterId(String stringg) {
        preferencesSetString("CashRegisterId", stringg);
    }

    public void preferencesSetCashRegisterIdent(String stringg) {
        preferencesSetString("CashRegisterIdent", stringg);
    }

    public void preferencesSetCashRegisterName(String stringg) {
        preferencesSetString("CashRegisterName", stringg);
    }

    /**
     * Reads payment_date of the selected location as dd.MM.yyyy HH:mm:ss in local time and returns
     * its millis, or null when the locations JSON, the field or the parse fails.
     */
    public Long preferencesGetPaidDate() {
        try {
            ArrayList<CashRegister> cashRegisters = new ArrayList<>();

            JSONObject location = new JSONArray(preferencesGetString("Locations")).getJSONObject(preferencesGetSelectedLocationIndex());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

            try {
                Date d = simpleDateFormat.parse(location.getString("payment_date"));
                long millis = d.getTime();

                return millis;
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Picks one of two label prefixes by whether taxable_person is the string 1 and then appends
     * tax_number; a location without taxable_person takes the second prefix. Any failure returns
     * an empty string.
     */
    public String preferencesGetTaxNumberOfLocation() {
        try {
            JSONObject location = new JSONArray(preferencesGetString("Locations")).getJSONObject(preferencesGetSelectedLocationIndex());

            return (location.has("taxable_person") && location.getString("taxable_person").equals("1") ? "ID za DDV: SI" : "Davčna številka: ") + location.getString("tax_number");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Builds the selected location's registers, skipping those whose active_record is false.
     * Returns null when the stored locations, the index or a required field (active_record, id,
     * ident or name) cannot be read, so one malformed register loses the whole list.
     */
    public ArrayList<CashRegister> preferencesGetAllCashRegisters() {
        try {
            ArrayList<CashRegister> cashRegisters = new ArrayList<>();

            JSONArray jarr_cash_registers = new JSONArray(preferencesGetString("Locations")).getJSONObject(preferencesGetSelectedLocationIndex()).getJSONArray("cash_registers");

             for(int i=0; i<jarr_cash_registers.length(); i++) {
                 if(jarr_cash_registers.getJSONObject(i).getBoolean("active_record")) {
                     CashRegister cashRegister = new CashRegister();
                     cashRegister.setId(jarr_cash_registers.getJSONObject(i).getString("id"));
                     cashRegister.setIdent(jarr_cash_registers.getJSONObject(i).getString("ident"));
                     cashRegister.setName(jarr_cash_registers.getJSONObject(i).getString("name"));

                     // single_device, device_id and last_ident are optional: a failure on each is
                     // logged and replaced by false, an empty string or null.
                     try {
                         cashRegister.setSingleDevice(jarr_cash_registers.getJSONObject(i).getBoolean("single_device"));
                     } catch (Exception e) { cashRegister.setSingleDevice(false); e.printStackTrace(); }

                     try {
                         cashRegister.setOfflineCode(jarr_cash_registers.getJSONObject(i).getString("device_id"));
                     } catch (Exception e) { cashRegister.setOfflineCode(""); e.printStackTrace(); }

                     try {
                         // A missing or non-numeric last_ident gives null, which selectMaxTraffic
                         // treats as no known last number for that register.
                         cashRegister.setLastInvoiceNumber(Long.parseLong(jarr_cash_registers.getJSONObject(i).getString("last_ident")));
                     } catch (Exception e) { cashRegister.setLastInvoiceNumber(null); e.printStackTrace(); }

                     cashRegisters.add(cashRegister);
                 }
            }

            return cashRegisters;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stored as JSON text; preferencesGetIzmena parses it back, and preferencesSetIzmena(0) resets
     * it to an empty array.
     */
    public void preferencesSetClosures(JSONArray jarr_closures) {
        preferencesSetString("Closures", jarr_closures.toString());
    }

    public String preferencesGetClosures() {
        return preferencesGetString("Closures");
    }

    /**
     * Index into the stored Locations array and into every parallel array from
     * preferencesGetLocationsAtribute; unset reads as 0, the first location.
     */
    public Integer preferencesGetSelectedLocationIndex() {
        return preferencesGetInt("LocationIndex");
    }

    public void preferencesSetSelectedLocationIndex(Integer i) {
        preferencesSetInt("LocationIndex", i);
    }

    /**
     * Replaces the whole list; a change in order or length makes the saved LocationIndex point at
     * a different location or past the end.
     */
    public void preferencesSetLocations(JSONArray jarr_locations) {
        preferencesSetString("Locations", jarr_locations.toString());
    }

    /**
     * Each of these getters returns one attribute of every stored location in stored order, so
     * index i of any of them belongs to the same location.
     */
    public String[] preferencesGetLocationsIdents() {
        String idents[] = preferencesGetLocationsAtribute("ident");
        return idents;
    }

    public String[] preferencesGetLocationsAccountIds() {
        String account_ids[] = preferencesGetLocationsAtribute("account_id");
        return account_ids;
    }

    public String[] preferencesGetLocationsCities() {
        String cities[] = preferencesGetLocationsAtribute("city");
        return cities;
    }

    public String[] preferencesGetLocationsAddresses() {
        String adresses[] = preferencesGetLocationsAtribute("address");
        return adresses;
    }

    public String[] preferencesGetLocationsNames() {
        String names[] = preferencesGetLocationsAtribute("name");
        return names;
    }

    public String[] preferencesGetLocationsIds() {
        String ids[] = preferencesGetLocationsAtribute("id");
        return ids;
    }

    public String[] preferencesGetLocationsSettings() {
        String ids[] = preferencesGetLocationsAtribute("settings");
        return ids;
    }

    /**
     * All or nothing: if Locations is unset or unparsable, or any one location lacks the
     * attribute, the result is an empty array, and callers that index it by the selected location
     * then get ArrayIndexOutOfBoundsException.
     */
    private String[] preferencesGetLocationsAtribute(String name) {
        try {
            JSONArray jarr_locations = new JSONArray(preferencesGetString("Locations"));
            String[] ids = new String[jarr_locations.length()];
            for (int i = 0; i < jarr_locations.length(); i++) {
                ids[i] = jarr_locations.getJSONObject(i).getString(name);
            }

            return ids;
        } catch (JSONException e) {
            e.printStackTrace();
            return new String[0];
        }
    }

    public void preferencesSetShowAnalytics(Boolean bol) {
        preferencesSetBoolean("ShowAnalytics", bol);
    }

    public Boolean preferencesGetShowAnalytics() {
        return preferencesGetBoolean("ShowAnalytics");
    }

    public void preferencesSetAccountId(String stringg) {
        preferencesSetString("AccountId", stringg);
    }

    public String preferencesGetAccountId() {
        return preferencesGetString("AccountId");
    }

    public void preferencesSetUserTaxNumber(String stringg) {
        preferencesSetString("TaxNumber", stringg);
    }

    public String preferencesGetUserTaxNumber() {
        return preferencesGetString("TaxNumber");
    }

    public void preferencesSetUserId(String stringg) {
        preferencesSetString("UserId", stringg);
    }

    public String preferencesGetUserId() {
        return preferencesGetString("UserId");
    }

    public void preferencesSetUserLastname(String stringg) {
        preferencesSetString("UserLastname", stringg);
    }

    public String preferencesGetUserLastname() {
        return preferencesGetString("UserLastname");
    }

    public void preferencesSetUserFirstname(String stringg) {
        preferencesSetString("UserFirstname", stringg);
    }

    public String preferencesGetUserFirstname() {
        return preferencesGetString("UserFirstname");
    }

    public void preferencesSetUsername(String stringg) {
        preferencesSetString("Username", stringg);
    }

    public Boolean preferencesGetFirstLoginDone() {
        return preferencesGetBoolean("FirstLogin");
    }

    public void preferencesSetFirstLoginDone(Boolean bol) {
        preferencesSetBoolean("FirstLogin", bol);
    }

    public String preferencesGetUsername() {
        return preferencesGetString("Username");
    }

    /**
     * PasswordHidden always receives the value; Password receives it only while remember-me is on
     * and is cleared to an empty string otherwise.
     */
    public void preferencesSetPassword(String stringg) {
        if(preferencesGetRemember()) {
            preferencesSetString("Password", stringg);
        } else {
            preferencesSetString("Password", "");
        }
        preferencesSetPasswordHidden(stringg);
    }

    public String preferencesGetPasswordHidden() {
        return preferencesGetString("PasswordHidden");
    }

    public void preferencesSetPasswordHidden(String stringg) {
        preferencesSetString("PasswordHidden", stringg);
    }

    /**
     * The key is CustomTableName followed by the given id with no separator;
     * updateSingleOrderStatus passes the user id, table id and table name run together as that id.
     */
    public String preferencesGetCustomTableName(String tableId){
        return preferencesGetString("CustomTableName" + tableId);
    }

    public void preferencesSetCustomTableName(String tableId, String name){
        preferencesSetString("CustomTableName" + tableId, name);
    }

    /**
     * Returns an empty string whenever remember-me is off, even if an older value is still stored.
     */
    public String preferencesGetPassword() {
        if(preferencesGetRemember()) {
            return preferencesGetString("Password");
        } else {
            return "";
        }
    }

    public String preferencesGetToken() {
        return preferencesGetString("Token");
    }

    public void preferencesSetToken(String stringg) {
        preferencesSetString("Token", stringg);
    }

    /**
     * Missing keys read as an empty string here and as 0, 0L and false in the getters below; many
     * methods above test against these defaults to detect an unset value.
     */
    private String preferencesGetString(String sName) {
        return sharedPreferences.getString(sName, "");
    }

    private int preferencesGetInt(String sName) {
        return sharedPreferences.getInt(sName, 0);
    }

    private long preferencesGetLong(String sName) {
        return sharedPreferences.getLong(sName, 0L);
    }

    private boolean preferencesGetBoolean(String sName) {
        return sharedPreferences.getBoolean(sName, false);
    }

    /**
     * commit writes synchronously and returns whether it succeeded; that result is ignored here
     * and in the three setters below.
     */
    private void preferencesSetString(String sName, String sValue) {
        editor.putString(sName, sValue);
        editor.commit();
    }

    private void preferencesSetInt(String sName, int iValue) {
        editor.putInt(sName, iValue);
        editor.commit();
    }

    private void preferencesSetLong(String sName, long lValue) {
        editor.putLong(sName, lValue);
        editor.commit();
    }

    private void preferencesSetBoolean(String sName, boolean bValue) {
        editor.putBoolean(sName, bValue);
        editor.commit();
    }

    /**************************
     *        DATABASE        *
     **************************/

    public void closeDatabase() {
        // Closes the shared helper; most database methods below also close it themselves unless
        // they run in bulk mode.
        if(dbiDatabase != null) dbiDatabase.close();
    }

    /**
     * Used around a run of insertOrUpdate calls made with bulkInsert true, which then leave the
     * connection open between rows.
     */
    public void beginTransactionForBulkInsert(String tag) {
        dbiDatabase.beginTransaction(tag);
    }

    public void endTransactionBulkInsert(String tag) {
        dbiDatabase.endTransaction(tag);
    }

    /**
     * GROUPS, PRODUCTS, PRODUCTS_IN_GROUPS
     */
    public boolean insertOrUpdateSingleGroup(Group group, Boolean bulkInsert) {
        // Writes a group and what its products reference: for each product its two taxes, its
        // unit, one link row per group id on the product, then the product itself, and last the
        // group row. Only the group write decides the return value, and the per-product results
        // are just logged. Any exception, including a product whose group list is null, makes the
        // method return false.
        try {
            // A null product list skips straight to the group row.
            for(int i = 0; group.getProducts() != null && i < group.getProducts().size(); i++) {
                // 1. taxs
                boolean result_tax_in = insertOrUpdateSingleTax(group.getProducts().get(i).getTax_in(), bulkInsert);
                Log.i("DB_TAX_IN", "ins/upd " + result_tax_in);

                boolean result_tax_out = insertOrUpdateSingleTax(group.getProducts().get(i).getTax_out(), bulkInsert);
                Log.i("DB_TAX_OUT", "ins/upd " + result_tax_out);

                // 2. units
                boolean result_unit = insertOrUpdateSingleUnit(group.getProducts().get(i).getUnit(), bulkInsert);
                Log.i("DB_UNIT", "ins/upd " + result_unit);

                // 3. products_in_groups
                for(int j = 0; j < group.getProducts().get(i).getGroups().size(); j++) {
                    // Links written here always get activeRecord 1.
                    boolean result_products_in_groups = insertOrUpdateSingleProductsInGroups(group.getProducts().get(i).getId(), group.getProducts().get(i).getGroups().get(j), 1, bulkInsert);
                    Log.i("DB_PRODUCT_IN_GROUP", "ins/upd " + result_products_in_groups);
                }

                // 4. product
                boolean result_product = insertOrUpdateSingleProduct(group.getProducts().get(i), bulkInsert);
                Log.i("DB_PRODUCT", "ins/upd " + result_product);
            }

            // A null active_record counts as inactive (0), and the location id comes from
            // preferences, not from the group.
            boolean result_group = dbiDatabase.updateOrInsertGroups(group.getId(), group.getName(), group.getColor(), group.getSort_order(), preferencesGetLocationsIds()[preferencesGetSelectedLocationIndex()], group.getActive_record() == null ? 0 : group.getActive_record() ? 1 : 0, bulkInsert);

            return result_group;
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // In single mode each nested call has already closed the connection in its own
            // finally; this closes it once more after the group write.
            if(!bulkInsert) dbiDatabase.close();
        }

        return false;
    }

    /**
     * PRODUCTS
     */
    public boolean insertOrUpdateSingleProduct(Product product, Boolean bulkInsert) {
        // name_change, price_change and active_record map true to 1 and false or null to 0, and a
        // null pivot is stored as an empty JSON object. The in and out tax ids are passed twice,
        // once in their field positions and again just before bulkInsert.
        try {
            return dbiDatabase.updateOrInsertProducts(product.getId(), product.getName(), product.getName_alt(), product.getColor(), product.getImage(), product.getIcon(), product.getEan(), product.getIdent(), product.getSupplier_id(), product.getUnit_id(), product.getCategory_id(), product.getIn_tax_id(), product.getOut_tax_id(), product.getPrice_mpcd(), product.getPrice_mpc(), product.getPrice_nc(), product.getInput_dosage(), product.getOutput_dosage(), product.getWeight(), product.getInitial_value(), product.getStock_qty(), product.getReorder_qty(), product.getStudents(), product.getType(), product.getLocation_id(), product.getDescription(), product.getName_change() == null ? 0 : product.getName_change() ? 1 : 0, product.getPrice_change() == null ? 0 : product.getPrice_change() ? 1 : 0, product.getActive_record() == null ? 0 : product.getActive_record() ? 1 : 0, product.getSort_order(), product.getCreated_by(), product.getUpdated_by(), product.getCreated_at(), product.getUpdated_at(), product.getDeleted_at(), product.getPivot() == null ? new JSONObject().toString() : product.getPivot().toString(), product.getIn_tax_id(), product.getOut_tax_id(), bulkInsert);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(!bulkInsert) dbiDatabase.close();
        }

        return false;
    }

    /**
     * PRODUCTS_IN_GROUPS
     */
    public boolean insertOrUpdateSingleProductsInGroups(String productId, String groupId, Integer activeRecord, Boolean bulkInsert) {
        // A link with either id null is skipped and reported as success, without touching or
        // closing the database.
        if(productId != null && groupId != null) {
            try {
                return dbiDatabase.updateOrInsertProductsInGroups(productId, groupId, activeRecord, bulkInsert);
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                if(!bulkInsert) dbiDatabase.close();
            }

            return false;
        }

        return true;
    }

    /**
     * UNITS
     */
    public boolean insertOrUpdateSingleUnit(Unit unit, Boolean bulkInsert) {
        // A null unit is success with no write, and unlike insertOrUpdateSingleTax it leaves the
        // connection open.
        if(unit == null) {
            return true;
        }

        try {
            return dbiDatabase.updateOrInsertUnits(unit.getId(), unit.getName(), unit.getValue(), unit.getLocation_id(), unit.getDescription(), unit.getActive_record() == null ? 0 : unit.getActive_record() ? 1 : 0, unit.getSort_order(), unit.getCreated_by(), unit.getUpdated_by(), unit.getCreated_at(), unit.getUpdated_at(), unit.getDeleted_at(), bulkInsert);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(!bulkInsert) dbiDatabase.close();
        }

        return false;
    }

    /**
     * TAXS
     */
    public boolean insertOrUpdateSingleTax(Tax tax, Boolean bulkInsert) {
        // A null tax is success with no write; in single mode the connection is still closed.
        if(tax == null) {
            if(!bulkInsert) dbiDatabase.close();
            return true;
        }

        try {
            return dbiDatabase.updateOrInsertTaxs(tax.getId(), tax.getOwner_id(), tax.getName(), tax.getValue(), tax.getDescription(), tax.getCountry_id(), tax.getLocation_id(), tax.getActive_record() == null ? 0 : tax.getActive_record() ? 1 : 0, tax.getSort_order(), tax.getCreated_by(), tax.getUpdated_by(), tax.getCreated_at(), tax.getUpdated_at(), tax.getDeleted_at(), bulkInsert);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(!bulkInsert) dbiDatabase.close();
        }

        return false;
    }

    /**
     * TRAFFIC
     */
    public boolean insertOrUpdateSingleTraffic(Traffic traffic, Boolean bulkInsert) {
        // Same null handling as insertOrUpdateSingleTax; the other fields go to the traffic row as
        // they are.
        if(traffic == null) {
            if(!bulkInsert) dbiDatabase.close();
            return true;
        }

        try {
            return dbiDatabase.updateOrInsertTraffic(traffic.getId(), traffic.getLocation_id(), traffic.getCash_register_id(), traffic.getTraffic_type(), traffic.getIdent(), traffic.getLocation_ident(), traffic.getCr_ident(), traffic.getCreated_by(), traffic.getUpdated_at(), traffic.getCreated_at(), traffic.getPrinted_ticket(), traffic.getNext_ident(), traffic.getSum(), traffic.getSum_numeric(), traffic.getZoi(), traffic.getQr_code(), bulkInsert);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(!bulkInsert) dbiDatabase.close();
        }

        return false;
    }

    /**
     * TABLES
     */
    public boolean insertOrUpdateSingleTable(Table table, Boolean bulkInsert) {
        // Stores the table under the selected location's id rather than one from the table; a
        // missing or out-of-range location makes the lookup throw and the method return false.
        try {
            return dbiDatabase.updateOrInsertTables(table.getId(), table.getName(), preferencesGetLocationsIds()[preferencesGetSelectedLocationIndex()], bulkInsert);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(!bulkInsert) dbiDatabase.close();
        }

        return false;
    }

    /**
     * PAYMENTS
     */
    public boolean insertOrUpdateSinglePayment(Payment payment, Boolean bulkInsert) {
        // Unlike the other flag mappings here, active_record and default_payment are unboxed
        // directly, so a null flag throws and the method returns false.
        try {
            return dbiDatabase.updateOrInsertPayments(payment.getId(), payment.getIdent(), payment.getActive_record() ? 1 : 0, payment.getName(), payment.getImage(), payment.getDefault_payment() ? 1 : 0, payment.getDescription(), payment.getSort_order(), bulkInsert);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(!bulkInsert) dbiDatabase.close();
        }

        return false;
    }

    /**
     * CUSTOMERS
     */
    public boolean insertOrUpdateSingleCustomer(Customer customer, Boolean bulkInsert) {
        // A null active_record counts as inactive.
        try {
            return dbiDatabase.updateOrInsertCustomers(customer.getId(), customer.getName(), customer.getAddress(), customer.getBilling_address_city(), customer.getBilling_address_postalcode(), customer.getTax_number(), (customer.getActive_record() != null && customer.getActive_record()) ? 1 : 0, bulkInsert);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(!bulkInsert) dbiDatabase.close();
        }

        return false;
    }

    /**
     * The order updates from here on have no bulk mode and close the connection after every call.
     * A null order counts as success; an order whose table is null throws on getTable().getId()
     * and returns false.
     */
    public boolean updateSingleOrderForPrintCount(Order order) {
        try {
            if(order == null) return true;

            return dbiDatabase.updateOrderForPrintCount(order.getId(), order.getStatus(), order.getTable().getId(), order.getInvoice_print_count());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbiDatabase.close();
        }

        return false;
    }

    /**
     * Writes the user id and invoice fields (date, ident, number, register, tax, zoi, qr code,
     * text and print count), keyed by order id, status and table id.
     */
    public boolean updateSingleOrderForOffline(Order order) {
        try {
            if(order == null) return true;

            return dbiDatabase.updateOrderForOffline(order.getId(), order.getUser_id(), order.getStatus(), order.getTable().getId(), order.getInvoice_date(), order.getInvoice_ident(), order.getInvoice_number(), order.getInvoice_cash_register(), order.getInvoice_tax(), order.getInvoice_zoi(), order.getInvoice_qrcode(), order.getInvoice_text(), order.getInvoice_print_count());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbiDatabase.close();
        }

        return false;
    }

    public boolean updateSingleOrderForComment(Order order) {
        try {
            if(order == null) return true;

            return dbiDatabase.updateOrderForComment(order.getId(), order.getStatus(), order.getTable().getId(), order.getComment());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbiDatabase.close();
        }

        return false;
    }

    /**
     * A null order closes and returns true before the try. getCustomer_company is unboxed, so a
     * null value throws and gives false.
     */
    public boolean updateSingleOrderForCustomer(Order order) {
        if(order == null) {
            dbiDatabase.close();
            return true;
        }

        try {
            return dbiDatabase.updateOrderForCustomer(order.getId(), order.getStatus(), order.getTable().getId(), order.getCustomer_company() ? 1 : 0, order.getCustomer_ident(), order.getCustomer_tax(), order.getCustomer_name(), order.getCustomer_address(), order.getCustomer_city(), order.getCustomer_postcode());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbiDatabase.close();
        }

        return false;
    }

    /**
     * Only the order id is read here, so an order without a table can still be moved to table_id.
     */
    public boolean updateSingleOrderTable(Order order, String table_id) {
        try {
            if(order == null) return true;

            return dbiDatabase.updateOrderTable(order.getId(), table_id);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbiDatabase.close();
        }

        return false;
    }

    /**
     * Returns the result of the first status update only; the second call's result is ignored.
     */
    public boolean updateSingleOrderStatus(Order order, String status) {
        boolean result = true;
        if(order == null) {
            dbiDatabase.close();
            return result;
        }

        try {
            // Done or deleted orders clear the table's custom name under the key built from user
            // id, table id and table name; for example user 5 at table 12 named A clears
            // CustomTableName512A. This runs before the database update, so the name is cleared
            // even if that update fails.
            if ((status.equals(Constants.ORDER_STATUS_DONE) || status.equals(Constants.ORDER_STATUS_DELETED)) && order.getTable() != null && order.getTable().getId() != null && order.getTable().getName() != null) {
                preferencesSetCustomTableName(preferencesGetUserId() + order.getTable().getId() + order.getTable().getName(), "");
            }

            result = dbiDatabase.updateOrderStatus(order.getId(), order.getTable().getId(), status, order.getStatus());
            // An open order holds the lines that came back from the back end ("web") and those added since
            // ("odprto"); order.getStatus() is its first line's, so the lines of the other kind change too.
            dbiDatabase.updateOrderStatus(order.getId(), order.getTable().getId(), status, Constants.ORDER_STATUS_FROM_WEB.equals(order.getStatus()) ? Constants.ORDER_STATUS_OPENED : Constants.ORDER_STATUS_FROM_WEB);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as a null status or table, reports false even if the first
            // update already ran.
            result = false;
        } finally {
            dbiDatabase.close();
        }

        return result;
    }

    public boolean updateSingleOrderUploaded(Order order, Boolean uploaded) {
        try {
            if(order == null) return true;

            return dbiDatabase.updateOrderUploaded(order.getId(), order.getTable().getId(), uploaded);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbiDatabase.close();
        }

        return false;
    }

    public boolean updateSingleOrderPayments(Order order) {
        try {
            if(order == null) return true;

            // Payments are stored as the JSON text of getTrafficPaymentsJson.
            return dbiDatabase.updateOrderPayments(order.getId(), order.getTable().getId(), order.getTrafficPaymentsJson().toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbiDatabase.close();
        }

        return false;
    }

    /**
     * Removes one item line, matched by order id, product id and item name.
     */
    public boolean deleteOldItemFromOrder(Long order_id, String item_product_id, String item_name) {
        try {
            return dbiDatabase.deleteOrder(order_id, item_product_id, item_name);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbiDatabase.close();
        }

        return false;
    }

    /**
     * Saves one item line under the selected location. The product has to be non-null, uploaded is
     * unboxed to 1 or 0, the payments column starts as an empty JSON array, and updateQuantity
     * goes to the database helper unchanged. A null item is success with no write.
     */
    public boolean insertOrUpdateSingleOrderItem(Item item, Boolean updateQuantity) {
        try {
            if(item != null) {
                return dbiDatabase.updateOrInsertOrders(item.getId(), item.getTable_id(), item.getProduct().getId(), item.getName(), item.getPrice(), preferencesGetLocationsIds()[preferencesGetSelectedLocationIndex()], item.getQuantity(), item.getStatus(), item.getUploaded() ? 1 : 0, item.getDiscount(), new JSONArray().toString(), updateQuantity, item.getConsecutive_item(), item.getPrice_change());
            } else {
                return true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            dbiDatabase.close();
        }

        return false;
    }

    /**
     * Table-wide deletes close the connection only when closeDatabase is true, so a caller
     * clearing several tables in a row can pass false until the last one.
     */
    public boolean deleteTraffic(boolean closeDatabase) {
        try {
            return dbiDatabase.deleteTraffic();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(closeDatabase) dbiDatabase.close();
        }

        return false;
    }

    public boolean deleteTables(boolean closeDatabase) {
        try {
            return dbiDatabase.deleteTables();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(closeDatabase) dbiDatabase.close();
        }

        return false;
    }

    public boolean deleteOrders(boolean closeDatabase) {
        try {
            return dbiDatabase.deleteOrders();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(closeDatabase) dbiDatabase.close();
        }

        return false;
    }

    /**
     * The per-table and single-id deletes never close the connection.
     */
    public boolean deleteOrderForTable(String table_id) {
        try {
            return dbiDatabase.deleteOrder(table_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean deleteOrderForTableFromWeb(String table_id) {
        try {
            return dbiDatabase.deleteOrderFromWeb(table_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Which orders count as old is left to DatabaseInterface.deleteOldOrders.
     */
    public boolean deleteOldOrders(boolean closeDatabase) {
        try {
            return dbiDatabase.deleteOldOrders();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(closeDatabase) dbiDatabase.close();
        }

        return false;
    }

    public boolean deleteGroups(boolean closeDatabase) {
        try {
            return dbiDatabase.deleteGroups();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(closeDatabase) dbiDatabase.close();
        }

        return false;
    }

    public boolean deleteGroup(String gid) {
        try {
            return dbiDatabase.deleteGroup(gid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean deleteProducts(boolean closeDatabase) {
        try {
            return dbiDatabase.deleteProducts();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(closeDatabase) dbiDatabase.close();
        }

        return false;
    }

    public boolean deleteProduct(String pid) {
        try {
            return dbiDatabase.deleteProduct(pid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean deleteProductsInGroups(String pid, boolean closeDatabase) {
        try {
            return dbiDatabase.deleteProductsInGroups(pid);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(closeDatabase) dbiDatabase.close();
        }

        return false;
    }

    public boolean deleteProductsInGroups(boolean closeDatabase) {
        try {
            return dbiDatabase.deleteProductsInGroups();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(closeDatabase) dbiDatabase.close();
        }

        return false;
    }

    public boolean deleteUnits(boolean closeDatabase) {
        try {
            return dbiDatabase.deleteUnits();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(closeDatabase) dbiDatabase.close();
        }

        return false;
    }

    public boolean deleteUnit(String uid) {
        try {
            return dbiDatabase.deleteUnit(uid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean deleteTaxs(boolean closeDatabase) {
        try {
            return dbiDatabase.deleteTaxs();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(closeDatabase) dbiDatabase.close();
        }

        return false;
    }

    public boolean deleteTax(String tid) {
        try {
            return dbiDatabase.deleteTax(tid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean deletePayments(boolean closeDatabase) {
        try {
            return dbiDatabase.deletePayments();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(closeDatabase) dbiDatabase.close();
        }

        return false;
    }

    public boolean deleteCustomers(boolean closeDatabase) {
        try {
            return dbiDatabase.deleteCustomers();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(closeDatabase) dbiDatabase.close();
        }

        return false;
    }

    /**
     * Rows with a null id are skipped. Returns an empty list when nothing matches and null when a
     * query or mapping throws, so callers have to tell those two apart.
     */
    public ArrayList<Table> selectAllTables() {
        ArrayList<Table> tables = new ArrayList<>();

        try {
            Cursor cursor = dbiDatabase.selectAllTables(preferencesGetLocationsIds()[preferencesGetSelectedLocationIndex()]);
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    if(!cursor.isNull(cursor.getColumnIndex("id"))) {
                        Table table = ModelFromDatabaseInterface.getTable(cursor, "");
                        tables.add(table);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            tables = null;
        } finally {
            dbiDatabase.close();
        }

        return tables;
    }

    /**
     * Returns the highest of three candidates: the traffic ident for the selected location ident
     * and current register, the order ident for the same pair, and the register's last_ident from
     * preferences. Example: traffic 41, orders 43 and last_ident 42 give 43. Each loop keeps the
     * ident of whatever row comes last, and a failed query leaves that candidate at 0.
     */
    public Integer selectMaxTraffic() {
        Long last_invoice_number = 0L;
        Long max_invalid = 0L;
        Long max = 0L;

        try {
            Cursor cursor = dbiDatabase.selectMaxTrafficForLocation(preferencesGetLocationsIdents()[preferencesGetSelectedLocationIndex()], preferencesGetCashRegisterIdent());
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    max = Long.parseLong(cursor.getString(cursor.getColumnIndex("ident")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbiDatabase.close();
        }

        try {
            Cursor cursor = dbiDatabase.selectMaxOrderForLocation(preferencesGetLocationsIdents()[preferencesGetSelectedLocationIndex()], preferencesGetCashRegisterIdent());
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    max_invalid = Long.parseLong(cursor.getString(cursor.getColumnIndex("ident")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbiDatabase.close();
        }

        // Registers are matched by ident, and when several match, the last one with a number wins.
        ArrayList<CashRegister> arr_last_cash_regiser = preferencesGetAllCashRegisters();

        for(int i = 0; i < arr_last_cash_regiser.size(); i++) {
            if(arr_last_cash_regiser.get(i).getIdent().equals(preferencesGetCashRegisterIdent()) && arr_last_cash_regiser.get(i).getLastInvoiceNumber() != null) {
                last_invoice_number = arr_last_cash_regiser.get(i).getLastInvoiceNumber();
            }
        }

        // Traffic and order idents are compared first, then the larger one against the register's
        // number.
        if(max_invalid > max) max = max_invalid;

        // The result is narrowed to int, so values above Integer.MAX_VALUE wrap.
        return (int) (max > last_invoice_number ? max.longValue() : last_invoice_number.longValue());
    }

    /**
     * Same empty-versus-null result as selectAllTables, without the null id filter.
     */
    public ArrayList<Traffic> selectAllTraffic() {
        ArrayList<Traffic> traffics = new ArrayList<>();

        try {
            Cursor cursor = dbiDatabase.selectAllTrafficForLocation(preferencesGetLocationsIds()[preferencesGetSelectedLocationIndex()]);
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Traffic traffic = ModelFromDatabaseInterface.getTraffic(cursor, "");
                    traffics.add(traffic);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            traffics = null;
        } finally {
            dbiDatabase.close();
        }

        return traffics;
    }

    public ArrayList<Tax> selectAllTaxs() {
        ArrayList<Tax> taxs = new ArrayList<>();

        try {
            Cursor cursor = dbiDatabase.selectAllTaxesForLocation(preferencesGetLocationsIds()[preferencesGetSelectedLocationIndex()]);
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Tax tax = ModelFromDatabaseInterface.getTax(cursor, "");
                    taxs.add(tax);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            taxs = null;
        } finally {
            dbiDatabase.close();
        }

        return taxs;
    }

    /**
     * Returns the first row only, or null when no row matches or an exception occurs.
     */
    public Tax selectTax(String tax_id) {
        try {
            Cursor cursor = dbiDatabase.selectTaxs(tax_id);
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Tax tax = ModelFromDatabaseInterface.getTax(cursor, "");
                    return tax;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbiDatabase.close();
        }

        return null;
    }

    public ArrayList<Unit> selectAllUnits() {
        ArrayList<Unit> units = new ArrayList<>();

        try {
            Cursor cursor = dbiDatabase.selectAllUnitsForLocation(preferencesGetLocationsIds()[preferencesGetSelectedLocationIndex()]);
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Unit unit = ModelFromDatabaseInterface.getUnit(cursor, "");
                    units.add(unit);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            units = null;
        } finally {
            dbiDatabase.close();
        }

        return units;
    }

    /**
     * Returns the first row only, or null when no row matches or an exception occurs.
     */
    public Unit selectUnit(String unit_id) {
        try {
            Cursor cursor = dbiDatabase.selectUnits(unit_id);
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Unit unit = ModelFromDatabaseInterface.getUnit(cursor, "");
                    return unit;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbiDatabase.close();
        }

        return null;
    }

    /**
     * Looks up the group within the selected location and returns its first row, or null when none
     * matches or an exception occurs.
     */
    public Group selectGroup(String group_id) {
        try {
            Cursor cursor = dbiDatabase.selectGroups(group_id, preferencesGetLocationsIds()[preferencesGetSelectedLocationIndex()]);
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Group group = ModelFromDatabaseInterface.getGroup(cursor, "");
                    return group;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbiDatabase.close();
        }

        return null;
    }

    /**
     * The query yields one row per group link of the product, and rows in a row with the same id
     * are merged, each adding its group_id. Example: rows (p1, g1) and (p1, g2) give one product
     * with group ids g1 and g2. If the rows held several ids, only the last product built is
     * returned.
     */
    public Product selectProduct(String product_id) {
        try {
            Cursor cursor = dbiDatabase.selectProductWithTaxAndUnitForProductId(product_id, preferencesGetSort());
            if(cursor != null && cursor.getCount() > 0) {
                String lastId = "";
                Product product = null;
                while (cursor.moveToNext()) {
                    if(!lastId.equals(cursor.getString(cursor.getColumnIndex("id")))) {
                        product = ModelFromDatabaseInterface.getProduct(cursor, "");
                        product.addGroup_id(cursor.getString(cursor.getColumnIndex("group_id")));
                    } else {
                        product.addGroup_id(cursor.getString(cursor.getColumnIndex("group_id")));
                    }

                    lastId = cursor.getString(cursor.getColumnIndex("id"));
                }
                return product;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbiDatabase.close();
        }

        return null;
    }

    /**
     * Same row merging as selectProduct, looked up by product ident.
     */
    public Product selectProductFromIdent(String product_ident) {
        try {
            Cursor cursor = dbiDatabase.selectProductWithTaxAndUnitForIdent(product_ident, preferencesGetSort());
            if(cursor != null && cursor.getCount() > 0) {
                String lastId = "";
                Product product = null;
                while (cursor.moveToNext()) {
                    if(!lastId.equals(cursor.getString(cursor.getColumnIndex("id")))) {
                        product = ModelFromDatabaseInterface.getProduct(cursor, "");
                        product.addGroup_id(cursor.getString(cursor.getColumnIndex("group_id")));
                    } else {
                        product.addGroup_id(cursor.getString(cursor.getColumnIndex("group_id")));
                    }

                    lastId = cursor.getString(cursor.getColumnIndex("id"));
                }
                return product;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbiDatabase.close();
        }

        return null;
    }

    public ArrayList<Group> selectAllGroups() {
        ArrayList<Group> groups = new ArrayList<>();

        try {
            Cursor cursor = dbiDatabase.selectAllGroups(preferencesGetLocationsIds()[preferencesGetSelectedLocationIndex()]);
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Group group = ModelFromDatabaseInterface.getGroup(cursor, "");
                    groups.add(group);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            groups = null;
        } finally {
            dbiDatabase.close();
        }

        return groups;
    }

    public ArrayList<Group> selectAllGroupsActive() {
        ArrayList<Group> groups = new ArrayList<>();

        try {
            Cursor cursor = dbiDatabase.selectAllGroupsActive(preferencesGetLocationsIds()[preferencesGetSelectedLocationIndex()]);
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Group group = ModelFromDatabaseInterface.getGroup(cursor, "");

                    groups.add(group);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            groups = null;
        } finally {
            dbiDatabase.close();
        }

        return groups;
    }

    /**
     * Each row carries a product plus its group's columns under the g_ prefix. Consecutive rows
     * with the same group id collect into one group, and a new group id starts another. Example:
     * rows (g1, p1), (g1, p2), (g2, p3) give g1 holding p1 and p2 and g2 holding p3. A product in
     * two groups appears as separate objects under each, each holding only that row's group id.
     */
    public ArrayList<Group> selectAllGroupsWithProducts() {
        ArrayList<Group> groups = new ArrayList<>();
        Product product;

        try {
            Cursor cursor = dbiDatabase.selectAllGroupsWithProducts(preferencesGetLocationsIds()[preferencesGetSelectedLocationIndex()], preferencesGetSort());
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    product = ModelFromDatabaseInterface.getProduct(cursor, "");
                    product.addGroup_id(cursor.getString(cursor.getColumnIndex("group_id")));

                    // Compares against the last group added, so only consecutive rows merge.
                    String lastGId = groups.size() > 0 ? groups.get(groups.size()-1).getId() : "";
                    Group group = ModelFromDatabaseInterface.getGroup(cursor, "g_");

                    if(!lastGId.equals(group.getId())) {
                        ArrayList<Product> products = new ArrayList<>();

                        // A group's first row without a product id leaves its list empty; later
                        // rows for the same group are appended without this check.
                        if(product != null && product.getId() != null) {
                            products.add(product);
                        }

                        group.setProducts(products);
                        groups.add(group);
                    } else {
                        // Appends to the list created for that group's first row.
                        groups.get(groups.size()-1).getProducts().add(product);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            groups = null;
        } finally {
            dbiDatabase.close();
        }

        return groups;
    }

    /**
     * Rows for one product id have to be adjacent for the merge to work: each change of id starts
     * a new product and a repeat appends group_id to the last one, so separated rows would give
     * duplicate products. Rows with a null id are skipped. Returns null on an exception, otherwise
     * the built list, empty when nothing matched.
     */
    public ArrayList<Product> selectAllProducts() {
        ArrayList<Product> products = new ArrayList<>();

        try {
            Cursor cursor = dbiDatabase.selectProductsWithTaxAndUnitForLocationId(preferencesGetLocationsIds()[preferencesGetSelectedLocationIndex()], preferencesGetSort());
            ArrayList<Product> arr_products = new ArrayList<>();
            if(cursor != null && cursor.getCount() > 0) {
                String lastId = "";
                while (cursor.moveToNext()) {
                    if(!cursor.isNull(cursor.getColumnIndex("id"))) {
                        Log.i("ID!!!!!", "NEW:  "+cursor.getString(cursor.getColumnIndex("id")));
                        Log.i("ID!!!!!", "LAST: "+lastId);
                        if(!lastId.equals(cursor.getString(cursor.getColumnIndex("id")))) {
                            Log.i("---1 ID!!", cursor.getString(cursor.getColumnIndex("id")));
                            Product product = ModelFromDatabaseInterface.getProduct(cursor, "");
                            product.addGroup_id(cursor.getString(cursor.getColumnIndex("group_id")));
                            arr_products.add(product);
                        } else {
                            Log.i("---2 ID!!", cursor.getString(cursor.getColumnIndex("id")));
                            arr_products.get(arr_products.size()-1).addGroup_id(cursor.getString(cursor.getColumnIndex("group_id")));
                        }
                        lastId = cursor.getString(cursor.getColumnIndex("id"));
                    }
                }
            }

            // On success arr_products is returned; products only carries the null set in the
            // catch.
            return arr_products;
        } catch (Exception e) {
            e.printStackTrace();
            products = null;
        } finally {
            dbiDatabase.close();
        }

        return products;
    }

    /**
     * Same merging as selectAllProducts, over the rows of the search query for the selected
     * location.
     */
    public ArrayList<Product> selectSearchProducts(String search) {
        ArrayList<Product> products = new ArrayList<>();

        try {
            Cursor cursor = dbiDatabase.selectProductsWithTaxAndUnitForLocationIdForSearch(preferencesGetLocationsIds()[preferencesGetSelectedLocationIndex()], search, preferencesGetSort());
            ArrayList<Product> arr_products = new ArrayList<>();
            if(cursor != null && cursor.getCount() > 0) {
                String lastId = "";
                while (cursor.moveToNext()) {
                    if(!cursor.isNull(cursor.getColumnIndex("id"))) {
                        Log.i("ID!!!!!", "NEW:  "+cursor.getString(cursor.getColumnIndex("id")));
                        Log.i("ID!!!!!", "LAST: "+lastId);
                        if(!lastId.equals(cursor.getString(cursor.getColumnIndex("id")))) {
                            Log.i("---1 ID!!", cursor.getString(cursor.getColumnIndex("id")));
                            Product product = ModelFromDatabaseInterface.getProduct(cursor, "");
                            product.addGroup_id(cursor.getString(cursor.getColumnIndex("group_id")));
                            arr_products.add(product);
                        } else {
                            Log.i("---2 ID!!", cursor.getString(cursor.getColumnIndex("id")));
                            arr_products.get(arr_products.size()-1).addGroup_id(cursor.getString(cursor.getColumnIndex("group_id")));
                        }

                        lastId = cursor.getString(cursor.getColumnIndex("id"));
                    }
                }
            }

            return arr_products;
        } catch (Exception e) {
            e.printStackTrace();
            products = null;
        } finally {
            dbiDatabase.close();
        }

        return products;
    }

    /**
     * Each row is one item together with its order's columns, and rows are folded into orders by
     * comparing with the last order's id, so the items of one order have to arrive adjacent.
     * Example: rows for orders 5, 5, 7 give two orders holding two items and one; 5, 7, 5 would
     * give three orders. Rows with a null id are skipped, and null comes back on any exception.
     */
    public ArrayList<Order> selectAllOfflineOrders() {
        ArrayList<Order> orders = new ArrayList<>();

        try {
            Cursor cursor = dbiDatabase.selectAllOfflineOrders(preferencesGetLocationsIds()[preferencesGetSelectedLocationIndex()], preferencesGetLocationsIdents()[preferencesGetSelectedLocationIndex()], preferencesGetCashRegisterIdent());
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    if(!cursor.isNull(cursor.getColumnIndex("id"))) {
                        Item item = ModelFromDatabaseInterface.getItem(cursor, "o_");

                        String lastId = "";
                        // Order ids are compared as strings after toString.
                        if(orders.size() > 0) lastId = orders.get(orders.size()-1).getId().toString();

                        Order order = ModelFromDatabaseInterface.getOrder(cursor, "o_");

                        if(!lastId.equals(order.getId().toString())) {
                            ArrayList<Item> items = new ArrayList<>();
                            items.add(item);
                            order.setItems(items);
                            orders.add(order);
                        } else {
                            orders.get(orders.size()-1).getItems().add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            orders = null;
        } finally {
            dbiDatabase.close();
        }

        return orders;
    }

    /**
     * Same folding as selectAllOfflineOrders, scoped by location id only.
     */
    public ArrayList<Order> selectAllOrders() {
        ArrayList<Order> orders = new ArrayList<>();

        try {
            Cursor cursor = dbiDatabase.selectAllOrders(preferencesGetLocationsIds()[preferencesGetSelectedLocationIndex()]);
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    if(!cursor.isNull(cursor.getColumnIndex("id"))) {
                        Item item = ModelFromDatabaseInterface.getItem(cursor, "o_");

                        String lastId = "";
                        if(orders.size() > 0) lastId = orders.get(orders.size()-1).getId().toString();

                        Order order = ModelFromDatabaseInterface.getOrder(cursor, "o_");

                        if(!lastId.equals(order.getId().toString())) {
                            ArrayList<Item> items = new ArrayList<>();
                            items.add(item);
                            order.setItems(items);
                            orders.add(order);
                        } else {
                            orders.get(orders.size()-1).getItems().add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            orders = null;
        } finally {
            dbiDatabase.close();
        }

        return orders;
    }

    /**
     * Same folding as selectAllOfflineOrders, over the rows of the email query for the selected
     * location.
     */
    public ArrayList<Order> selectAllOrdersForEmail() {
        ArrayList<Order> orders = new ArrayList<>();

        try {
            Cursor cursor = dbiDatabase.selectAllOrdersForEmail(preferencesGetLocationsIds()[preferencesGetSelectedLocationIndex()]);
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    if(!cursor.isNull(cursor.getColumnIndex("id"))) {
                        Item item = ModelFromDatabaseInterface.getItem(cursor, "o_");

                        String lastId = "";
                        if(orders.size() > 0) lastId = orders.get(orders.size()-1).getId().toString();

                        Order order = ModelFromDatabaseInterface.getOrder(cursor, "o_");

                        if(!lastId.equals(order.getId().toString())) {
                            ArrayList<Item> items = new ArrayList<>();
                            items.add(item);
                            order.setItems(items);
                            orders.add(order);
                        } else {
                            orders.get(orders.size()-1).getItems().add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            orders = null;
        } finally {
            dbiDatabase.close();
        }

        return orders;
    }

    /**
     * Same folding as selectAllOfflineOrders, scoped by location id, location ident and the
     * current register ident.
     */
    public ArrayList<Order> selectAllTodaysOrders() {
        ArrayList<Order> orders = new ArrayList<>();

        try {
            Cursor cursor = dbiDatabase.selectAllTodaysOrders(preferencesGetLocationsIds()[preferencesGetSelectedLocationIndex()], preferencesGetLocationsIdents()[preferencesGetSelectedLocationIndex()], preferencesGetCashRegisterIdent());
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    if(!cursor.isNull(cursor.getColumnIndex("id"))) {
                        Item item = ModelFromDatabaseInterface.getItem(cursor, "o_");

                        String lastId = "";
                        if(orders.size() > 0) lastId = orders.get(orders.size()-1).getId().toString();

                        Order order = ModelFromDatabaseInterface.getOrder(cursor, "o_");

                        if(!lastId.equals(order.getId().toString())) {
                            ArrayList<Item> items = new ArrayList<>();
                            items.add(item);
                            order.setItems(items);
                            orders.add(order);
                        } else {
                            orders.get(orders.size()-1).getItems().add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            orders = null;
        } finally {
            dbiDatabase.close();
        }

        return orders;
    }

    /**
     * Folds rows the same way but returns only the first order; no rows give a new empty Order,
     * and an exception gives null.
     */
    public Order selectOrderForTable(String table_id) {
        ArrayList<Order> orders = new ArrayList<>();

        try {
            Cursor cursor = dbiDatabase.selectOrderForTable(table_id);
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    if(!cursor.isNull(cursor.getColumnIndex("id"))) {
                        Item item = ModelFromDatabaseInterface.getItem(cursor, "o_");

                        String lastId = "";
                        if(orders.size() > 0) lastId = orders.get(orders.size()-1).getId().toString();

                        Order order = ModelFromDatabaseInterface.getOrder(cursor, "o_");

                        if(!lastId.equals(order.getId().toString())) {
                            ArrayList<Item> items = new ArrayList<>();
                            items.add(item);
                            order.setItems(items);
                            orders.add(order);
                        } else {
                            orders.get(orders.size()-1).getItems().add(item);
                        }
                    }
                }
            }

            return (orders.size() > 0) ? orders.get(0) : new Order();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbiDatabase.close();
        }

        return null;
    }

    /**
     * Same folding as selectOrderForTable, looked up by order id; no rows give a new empty Order
     * and an exception gives null.
     */
    public Order selectOrder(Long id) {
        ArrayList<Order> orders = new ArrayList<>();

        try {
            Cursor cursor = dbiDatabase.selectOrder(id);
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    if(!cursor.isNull(cursor.getColumnIndex("id"))) {
                        Item item = ModelFromDatabaseInterface.getItem(cursor, "o_");

                        String lastId = "";
                        if(orders.size() > 0) lastId = orders.get(orders.size()-1).getId().toString();

                        Order order = ModelFromDatabaseInterface.getOrder(cursor, "o_");

                        if(!lastId.equals(order.getId().toString())) {
                            ArrayList<Item> items = new ArrayList<>();
                            items.add(item);
                            order.setItems(items);
                            orders.add(order);
                        } else {
                            orders.get(orders.size()-1).getItems().add(item);
                        }
                    }
                }
            }

            return (orders.size() > 0) ? orders.get(0) : new Order();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbiDatabase.close();
        }

        return null;
    }

    /**
     * Not scoped by location; returns an empty list when nothing matches and null on an exception.
     */
    public ArrayList<Payment> selectAllActivePayments() {
        ArrayList<Payment> payments = new ArrayList<>();

        try {
            Cursor cursor = dbiDatabase.selectAllActivePayments();
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Payment payment = ModelFromDatabaseInterface.getPayment(cursor, "");
                    payments.add(payment);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            payments = null;
        } finally {
            dbiDatabase.close();
        }

        return payments;
    }

    /**
     * Not scoped by location; returns an empty list when nothing matches and null on an exception.
     */
    public ArrayList<Customer> selectAllActiveCustomers() {
        ArrayList<Customer> customers = new ArrayList<>();

        try {
            Cursor cursor = dbiDatabase.selectAllActiveCustomers();
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Customer customer = ModelFromDatabaseInterface.getCustomer(cursor, "");
                    customers.add(customer);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            customers = null;
        } finally {
            dbiDatabase.close();
        }

        return customers;
    }
}
