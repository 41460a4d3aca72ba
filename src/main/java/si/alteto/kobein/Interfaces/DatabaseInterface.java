/*
 * Wraps one SQLite database obtained from a DatabaseCore helper and offers delete, insert, select
 * and update-or-insert methods for the groups, products, products_in_groups, units, taxs, tables,
 * orders, traffic, payments and customers tables, plus joined read queries over them. Each method
 * gets the shared handle through databaseOpen. Most methods release it again through databaseClose
 * in a finally block, so the next call reopens it. All-row deletes, and inserts run with
 * deleteBeforeInsert true, leave the handle open for whatever comes next. Insert statements are
 * built as literal SQL text from the GetString...ForDatabase helpers, while selects and updates
 * bind values or pass ContentValues. The updateOrInsert methods first look a row up with the
 * matching select, then update it when found or fall through to the insert, and every select
 * stores its cursor in the one shared field c.
 */
package si.alteto.kobein.Interfaces;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;
import android.util.Log;

import java.util.Calendar;

import si.alteto.kobein.Database.DatabaseCore;
import si.alteto.kobein.Utils.Constants;

/**
 * One instance holds one handle, one cursor and one sql buffer at a time, and every public method
 * reads or replaces them. State therefore carries from one call to the next, most visibly the open
 * handle left behind by all-row deletes and by inserts run with deleteBeforeInsert true.
 */
public class DatabaseInterface {

    /**
     * Supplies the writable handle through getWritableDatabase and is itself closed as the last
     * step of close().
     */
    private DatabaseCore dbDatabaseCore;
    /**
     * Read only by the constructor, which hands it to the helper.
     */
    private Context context;
    /**
     * The handle every method works on; null means none is held, and databaseOpen and
     * beginTransaction then fetch one from the helper.
     */
    private SQLiteDatabase database = null;
    /**
     * Last cursor produced by any select, overwritten by each one; updateOrInsertOrders reads the
     * row that selectOrders leaves here, and cursorClose and close release only this one.
     */
    private Cursor c;
    /**
     * Holds the statement text, or for updates the where clause, of the current call; each method
     * assigns it before use.
     */
    private String sql;
    /**
     * Assigned only inside GetStringFromDateForDatabase.
     */
    private Time tTemp;

    /**
     * Only builds the helper; no database is opened until a method calls databaseOpen or
     * beginTransaction.
     */
    public DatabaseInterface(Context context){

        this.context = context;
        this.dbDatabaseCore = new DatabaseCore(this.context, 0);
    }

    /**
     * Fetches a writable handle only when the field is null, so a handle left open by an earlier
     * call, such as an all-row delete or an insert with deleteBeforeInsert true, is reused as it
     * is, together with any transaction running on it. The tag only labels the log line.
     */
    public void databaseOpen(String tag) {

        if(database == null) {

            Log.i("DB_OPEN", "null " + tag);

            if(this.database != null && this.database.inTransaction()){

                this.database.setTransactionSuccessful();
                this.database.endTransaction();
            }

            // After databaseClose has set the field to null, this asks the helper for a writable
            // handle again.
            this.database = this.dbDatabaseCore.getWritableDatabase();
        } else {

            Log.i("DB_OPEN", "not null " + tag);
        }
    }

    /**
     * Closes and then forgets the handle; the null assignment is what lets the next databaseOpen
     * fetch a new handle instead of keeping a closed one. Does nothing when no handle is held or
     * it is already closed.
     */
    private void databaseClose(String tag) {

        if(this.database != null && database.isOpen()) {

            Log.i("DB_CLOSE", "not null " + tag);

            this.database.close();
            this.database = null;
        }
    }

    /**
     * Releases state in order: the cursor stored in c, then the handle, then the helper. A cursor
     * that was returned earlier and later replaced in c is not reached here and must be closed by
     * whoever holds it.
     */
    public void close(){

        cursorClose();
        databaseClose("close");

        if(this.dbDatabaseCore != null) {

            Log.i("DB_CLOSE", "not null ");
            this.dbDatabaseCore.close();
        }
    }

    /**
     * Closes only the cursor currently in c and skips one already closed, so calling this twice is
     * harmless.
     */
    public void cursorClose() {

        if(this.c != null && !this.c.isClosed()){

            this.c.close();
        }
    }

    /**
     * Starts a transaction on the open handle, or first fetches a writable handle when none is
     * open. The transaction lasts until endTransaction only while nothing calls databaseClose in
     * between. With deleteBeforeInsert true the insert and updateOrInsert methods skip both the
     * lookup select and the close, so a run of them stays inside one transaction.
     */
    public void beginTransaction(String tag) {
        if(this.database != null && this.database.isOpen()) {
            Log.i("DB_START", "null " + tag);
            this.database.beginTransaction();
        } else {
            Log.i("DB_START", "not null " + tag);
            this.database = this.dbDatabaseCore.getWritableDatabase();
            this.database.beginTransaction();
        }
    }

    /**
     * Marks the transaction successful before ending it, so every transaction begun through
     * beginTransaction is committed, never rolled back. It then closes the handle, so the next
     * call reopens it. Nothing happens when no handle is held.
     */
    public void endTransaction(String tag) {
        if(this.database != null) {
            Log.i("DB_END", "not null " + tag);
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
            databaseClose("endTransaction");
        }
    }

    /**
     * Gives the SQL text for a Long, for an insert literal or a bound value: 1500 becomes 1500. A
     * null Long goes through String.valueOf(Object) and becomes the text null, which in an insert
     * statement is the SQL NULL keyword.
     */
    private String GetStringFromLongForDatabase(Long value, boolean returnEmpty){

        String ret;

        try {

            ret = String.valueOf(value);
        } catch (Exception e) {

            ret = "0";
        }

        return ret;
    }

    /**
     * Converts a Time to its epoch milliseconds as text. A null value becomes the current moment
     * in UTC when returnEmpty is true, and otherwise the bare text null, which an insert reads as
     * SQL NULL.
     */
    private String GetStringFromTimeForDatabase(Time value, boolean returnEmpty){

        String ret;

        if (value == null && returnEmpty )
        {
            value = new Time("UTC");
            value.setToNow();
        }
        else if(value == null && !returnEmpty)
            return "null";

        // toMillis(true) tells Time to ignore its daylight-saving flag and work the offset out
        // from the date itself.
        ret = Long.toString(value.toMillis(true));

        return ret;
    }

    /**
     * Null handling matches GetStringFromTimeForDatabase; the text returned is the millisecond
     * value of value itself.
     */
    private String GetStringFromDateForDatabase(Time value, boolean returnEmpty) {

        String ret;

        if (value == null && returnEmpty) {

            value = new Time("UTC");
            value.setToNow();
        } else if (value == null && !returnEmpty)
            return "null";

        // tTemp is set to 00:00:00 UTC on value's day, month and year and stays in the field after
        // the call.
        tTemp = new Time("UTC");
        tTemp.set(00, 0, 00, value.monthDay, value.month, value.year);

        ret = Long.toString(value.toMillis(true));

        return ret;
    }

    /**
     * Gives the SQL text for an Integer: 7 gives 7. A null gives 0 when returnEmpty is true and
     * the bare text null otherwise.
     */
    private String GetStringFromIntegerForDatabase(Integer value, boolean returnEmpty){

        String ret = "0";

        if (value == null && returnEmpty )
            value = 0;
        else if(value == null && !returnEmpty)
            return "null";

        ret = String.valueOf(value);
        return ret;
    }

    /**
     * Gives the SQL text for a Double through String.valueOf: 2.5 gives 2.5 and 3 gives 3.0. A
     * null gives 0.0 when returnEmpty is true and the bare text null otherwise.
     */
    private String GetStringFromDecimalForDatabase(Double value, boolean returnEmpty){

        String ret = "0";

        if (value == null && returnEmpty )
            value = 0.0;
        else if(value == null && !returnEmpty)
            return "null";

        ret = String.valueOf(value);
        return ret;
    }

    /**
     * Turns a string into a quoted SQL literal after removing characters that would break the
     * quoting: each & becomes a space and every single and double quote is dropped, so Tom's & Co
     * becomes 'Toms   Co' with three spaces. A null gives the bare text null, or with returnEmpty
     * the empty literal '', because the two placeholder quotes are stripped before wrapping.
     */
    private String GetStringFromStringForDatabase(String value, boolean returnEmpty){

        if (value == null && returnEmpty )
            value = "''";
        else if(value == null && !returnEmpty)
            return "null";

        // Stripping happens before wrapping, so the only quotes left are the two added here. The
        // select and update methods rely on this when they remove them with replace to get the
        // cleaned bare text.
        String ret = "'" + value.replace("&", " ").replace("'", "").replace("\"", "") + "'";
        return ret;
    }

    /**
     * Empties the groups table. The finally does not close, so the handle stays open and the next
     * call on this instance reuses it through databaseOpen.
     */
    public boolean deleteGroups(){

        try {

            databaseOpen("deleteGroups");
            sql = "delete from groups;";
            this.database.execSQL(sql);
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

        }
    }

    /**
     * Deletes groups rows whose id equals the bound text. String.valueOf turns a null id into the
     * text null, which matches only rows that hold that text. The result is true even when no row
     * matched, because execSQL reports no row count; the handle is closed afterwards.
     */
    public boolean deleteGroup(String id){

        try {

            databaseOpen("deleteGroups");
            sql = "delete from groups where id=?;";
            this.database.execSQL(sql, new Object[]{String.valueOf(id)});
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

            databaseClose("deleteGroups");
        }
    }

    /**
     * Builds one literal insert statement from the helpers, in which null arguments become SQL
     * NULL and strings lose their quotes and ampersands. Any failure returns false. With
     * deleteBeforeInsert true the handle stays open for the next insert; otherwise it is closed.
     */
    public boolean insertGroups(String id, String name, String color, String sort_order, String location_id, Integer active_record, Boolean deleteBeforeInsert){
        try {

            databaseOpen("insertGroups");
            sql = "insert into groups (id, name, color, sort_order, location_id, active_record) values (" + GetStringFromStringForDatabase(id,false) + ", " + GetStringFromStringForDatabase(name,false) + ", " + GetStringFromStringForDatabase(color,false) + ", " + GetStringFromStringForDatabase(sort_order,false) + ", " + GetStringFromStringForDatabase(location_id,false) + ", " + GetStringFromIntegerForDatabase(active_record,false) + ");";
            this.database.execSQL(sql);
        } catch (Exception e) {

            // Failures whose message contains UNIQUE constraint failed, such as a duplicate key,
            // return false without a stack trace; every other failure is printed first.
            if(!e.getMessage().contains("UNIQUE constraint failed"))
                e.printStackTrace();
            return false;
        } finally {

            if(!deleteBeforeInsert && this.database != null) databaseClose("insertGroups");
        }
        return true;
    }

    /**
     * Fetches the row for an id and location pair, binding both values with the helper's wrapping
     * quotes removed. getCount runs inside the try, so the cursor's first window is filled before
     * the finally closes the handle. It returns null rather than an empty cursor, and null on
     * failure; an empty cursor stays in c until cursorClose or close.
     */
    public Cursor selectGroups(String id, String location_id) {

        try {

            databaseOpen("selectGroups");
            sql = "select * from groups where id=? and location_id=?;";
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(id, false).replace("'", ""), GetStringFromStringForDatabase(location_id, false).replace("'", "")});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectGroups");
        }
    }

    /**
     * With deleteBeforeInsert false the row is looked up first and updated when found. When it is
     * missing, or whenever the flag is true, the method inserts instead. Example: with the flag
     * false and a row for id g1 at location L1 already present, only the non-null fields of g1 are
     * rewritten; with the flag true no select runs, so nothing closes the handle between
     * consecutive inserts.
     */
    public boolean updateOrInsertGroups(String id, String name, String color, String sort_order, String location_id, Integer active_record, Boolean deleteBeforeInsert){

        // selectGroups closes the handle in its finally, so the update branch below reopens it.
        if(!deleteBeforeInsert && selectGroups(id, location_id) != null){
            try {

                databaseOpen("updateOrInsertGroups");
                sql = "id=? and location_id=?";
                // Only non-null arguments are put, so a null keeps the stored value rather than
                // clearing it. If every optional argument is null the values are empty, update
                // throws IllegalArgumentException, and the catch returns false.
                ContentValues values = new ContentValues();
                if(name != null) {

                    // The helper wraps and cleans the text, and the replace then drops the
                    // wrapping quotes, so the ContentValues hold the bare cleaned string.
                    values.put("name", GetStringFromStringForDatabase(name, false).replace("'", ""));
                }
                if(color != null) {

                    values.put("color", GetStringFromStringForDatabase(color, false).replace("'", ""));
                }
                if(sort_order != null) {

                    values.put("sort_order", GetStringFromStringForDatabase(sort_order, false).replace("'", ""));
                }
                if(active_record != null) {

                    values.put("active_record", GetStringFromIntegerForDatabase(active_record, false).replace("'", ""));
                }

                // True only when exactly one row changed; no match or several matches give false.
                if (this.database.update("groups", values, sql, new String[]{String.valueOf(id), String.valueOf(location_id)}) == 1) {

                    return true;
                } else {

                    return false;
                }
            } catch (Exception e) {

                e.printStackTrace();
                return false;
            } finally {

                // This branch runs only when deleteBeforeInsert is false, so the handle is closed
                // here on every path through it.
                if(!deleteBeforeInsert)
                    databaseClose("updateOrInsertGroups");
            }
        } else {

            return insertGroups(id, name, color, sort_order, location_id, active_record, deleteBeforeInsert);
        }
    }

    /**
     * Empties the products table and, like deleteGroups, leaves the handle open for the next call.
     */
    public boolean deleteProducts(){

        try {

            databaseOpen("deleteProducts");
            sql = "delete from products;";
            this.database.execSQL(sql);
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

        }
    }

    /**
     * Removes the products row with the given id, bound as text with null becoming the text null.
     * It reports true whether or not a row existed, and closes the handle afterwards.
     */
    public boolean deleteProduct(String id){

        try {

            databaseOpen("deleteProducts");
            sql = "delete from products where id=?;";
            this.database.execSQL(sql, new Object[]{String.valueOf(id)});
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

            databaseClose("deleteProducts");

        }
    }

    /**
     * Same literal-insert scheme as insertGroups, over 38 product columns. The column list and the
     * value list must keep the same order and count, so a new column needs its helper call at the
     * matching position. Doubles such as 12.5 are written as 12.5; null Strings, Doubles, Integers
     * and Longs all become SQL NULL.
     */
    public boolean insertProducts(String id, String name, String name_alt, String color, String image, String icon, String ean, String ident, String supplier_id, String unit_id, String category_id, String in_tax_id, String out_tax_id, Double price_mpcd, Double price_mpc, Double price_nc, Double input_dosage, Double output_dosage, Double weight, Double initial_value, Double stock_qty, Double reorder_qty, String students, String type, String location_id, String description, Integer name_change, Integer price_change, Integer active_record, String sort_order, String created_by, String updated_by, Long created_at, Long updated_at, Long deleted_at, String pivot, String tax_in_id, String tax_out_id, Boolean deleteBeforeInsert){
        try {

            databaseOpen("insertProducts");
            sql = "insert into products (" +
                    "id, name, name_alt, color, image, icon, ean, ident, supplier_id, " +
                    "unit_id, category_id, in_tax_id, out_tax_id, price_mpcd, price_mpc, price_nc, " +
                    "input_dosage, output_dosage, weight, initial_value, stock_qty, reorder_qty, " +
                    "students, type, location_id, description, name_change, price_change, " +
                    "active_record, sort_order, created_by, updated_by, created_at, updated_at, " +
                    "deleted_at, pivot, tax_in_id, tax_out_id) " +
                    "values (" + GetStringFromStringForDatabase(id,false) + ", " +
                    GetStringFromStringForDatabase(name,false) + ", " +
                    GetStringFromStringForDatabase(name_alt,false) + ", " +
                    GetStringFromStringForDatabase(color,false) + ", " +
                    GetStringFromStringForDatabase(image,false) + ", " +
                    GetStringFromStringForDatabase(icon,false) + ", " +
                    GetStringFromStringForDatabase(ean,false) + ", " +
                    GetStringFromStringForDatabase(ident,false) + ", " +
                    GetStringFromStringForDatabase(supplier_id,false) + ", " +
                    GetStringFromStringForDatabase(unit_id,false) + ", " +
                    GetStringFromStringForDatabase(category_id,false) + ", " +
                    GetStringFromStringForDatabase(in_tax_id,false) + ", " +
                    GetStringFromStringForDatabase(out_tax_id,false) + ", " +
                    GetStringFromDecimalForDatabase(price_mpcd,false) + ", " +
                    GetStringFromDecimalForDatabase(price_mpc,false) + ", " +
                    GetStringFromDecimalForDatabase(price_nc,false) + ", " +
                    GetStringFromDecimalForDatabase(input_dosage,false) + ", " +
                    GetStringFromDecimalForDatabase(output_dosage,false) + ", " +
                    GetStringFromDecimalForDatabase(weight,false) + ", " +
                    GetStringFromDecimalForDatabase(initial_value,false) + ", " +
                    GetStringFromDecimalForDatabase(stock_qty,false) + ", " +
                    GetStringFromDecimalForDatabase(reorder_qty,false) + ", " +
                    GetStringFromStringForDatabase(students,false) + ", " +
                    GetStringFromStringForDatabase(type,false) + ", " +
                    GetStringFromStringForDatabase(location_id,false) + ", " +
                    GetStringFromStringForDatabase(description,false) + ", " +
                    GetStringFromIntegerForDatabase(name_change,false) + ", " +
                    GetStringFromIntegerForDatabase(price_change,false) + ", " +
                    GetStringFromIntegerForDatabase(active_record,false) + ", " +
                    GetStringFromStringForDatabase(sort_order,false) + ", " +
                    GetStringFromStringForDatabase(created_by,false) + ", " +
                    GetStringFromStringForDatabase(updated_by,false) + ", " +
                    GetStringFromLongForDatabase(created_at,false) + ", " +
                    GetStringFromLongForDatabase(updated_at,false) + ", " +
                    GetStringFromLongForDatabase(deleted_at,false) + ", " +
                    GetStringFromStringForDatabase(pivot,false) + ", " +
                    GetStringFromStringForDatabase(tax_in_id,false) + ", " +
                    GetStringFromStringForDatabase(tax_out_id,false) +
                    ");";
            this.database.execSQL(sql);
        } catch (Exception e) {

            // Duplicate-key failures return false silently; every other failure also returns
            // false, after printing its trace.
            if(!e.getMessage().contains("UNIQUE constraint failed"))
                e.printStackTrace();
            return false;
        } finally {

            // With deleteBeforeInsert true the handle stays open, so a batch of inserts shares one
            // handle and any transaction on it.
            if(!deleteBeforeInsert) databaseClose("insertProducts");
        }
        return true;
    }

    /**
     * Fetches products rows by id alone, with the same first-window fill before the close and the
     * same null result for no rows or failure as selectGroups.
     */
    public Cursor selectProducts(String id) {

        try {

            databaseOpen("selectProducts");
            sql = "select * from products where id=?;";
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(id, false).replace("'", "")});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectProducts");
        }
    }

    /**
     * Update-or-insert for one product keyed by id alone. With the flag false, an existing product
     * has only its non-null arguments rewritten and a missing one is inserted in full. With the
     * flag true the method always inserts, so an existing id hits the unique-key path of
     * insertProducts and returns false.
     */
    public boolean updateOrInsertProducts(String id, String name, String name_alt, String color, String image, String icon, String ean, String ident, String supplier_id, String unit_id, String category_id, String in_tax_id, String out_tax_id, Double price_mpcd, Double price_mpc, Double price_nc, Double input_dosage, Double output_dosage, Double weight, Double initial_value, Double stock_qty, Double reorder_qty, String students, String type, String location_id, String description, Integer name_change, Integer price_change, Integer active_record, String sort_order, String created_by, String updated_by, Long created_at, Long updated_at, Long deleted_at, String pivot, String tax_in_id, String tax_out_id, Boolean deleteBeforeInsert){

        // selectProducts closes the handle in its finally, so databaseOpen below fetches it again.
        if(!deleteBeforeInsert && selectProducts(id) != null){
            try {

                databaseOpen("updateOrInsertProducts");
                sql = "id=?";
                // Each block below adds one column only when its argument is non-null, so a null
                // means leave this column unchanged, never set it to NULL. When all of them are
                // null the update throws on empty values and the method returns false.
                ContentValues values = new ContentValues();
                if(name != null) {

                    values.put("name",  GetStringFromStringForDatabase(name,false).replace("'",""));
                }
                if(name_alt != null) {

                    values.put("name_alt",  GetStringFromStringForDatabase(name_alt,false).replace("'",""));
                }
                if(image != null) {

                    values.put("image",  GetStringFromStringForDatabase(image,false).replace("'",""));
                }
                if(icon != null) {

                    values.put("icon",  GetStringFromStringForDatabase(icon,false).replace("'",""));
                }
                if(ean != null) {

                    values.put("ean",  GetStringFromStringForDatabase(ean,false).replace("'",""));
                }
                if(ident != null) {

                    values.put("ident",  GetStringFromStringForDatabase(ident,false).replace("'",""));
                }
                if(supplier_id != null) {

                    values.put("supplier_id",  GetStringFromStringForDatabase(supplier_id,false).replace("'",""));
                }
                if(unit_id != null) {

                    values.put("unit_id",  GetStringFromStringForDatabase(unit_id,false).replace("'",""));
                }
                if(category_id != null) {

                    values.put("category_id",  GetStringFromStringForDatabase(category_id,false).replace("'",""));
                }
                if(in_tax_id != null) {

                    values.put("in_tax_id",  GetStringFromStringForDatabase(in_tax_id,false).replace("'",""));
                }
                if(out_tax_id != null) {

                    values.put("out_tax_id",  GetStringFromStringForDatabase(out_tax_id,false).replace("'",""));
                }
                if(price_mpcd != null) {

                    // Prices and quantities go in as text from String.valueOf, for example 4.9 as
                    // 4.9 and 3 as 3.0.
                    values.put("price_mpcd",  GetStringFromDecimalForDatabase(price_mpcd,false).replace("'",""));
                }
                if(price_mpc != null) {

                    values.put("price_mpc",  GetStringFromDecimalForDatabase(price_mpc,false).replace("'",""));
                }
                if(price_nc != null) {

                    values.put("price_nc",  GetStringFromDecimalForDatabase(price_nc,false).replace("'",""));
                }
                if(input_dosage != null) {

                    values.put("input_dosage",  GetStringFromDecimalForDatabase(input_dosage,false).replace("'",""));
                }
                if(output_dosage != null) {

                    values.put("output_dosage",  GetStringFromDecimalForDatabase(output_dosage,false).replace("'",""));
                }
                if(weight != null) {

                    values.put("weight",  GetStringFromDecimalForDatabase(weight,false).replace("'",""));
                }
                if(initial_value != null) {

                    values.put("initial_value",  GetStringFromDecimalForDatabase(initial_value,false).replace("'",""));
                }
                if(stock_qty != null) {

                    values.put("stock_qty",  GetStringFromDecimalForDatabase(stock_qty,false).replace("'",""));
                }
                if(reorder_qty != null) {

                    values.put("reorder_qty",  GetStringFromDecimalForDatabase(reorder_qty,false).replace("'",""));
                }
                if(students != null) {

                    values.put("students",  GetStringFromStringForDatabase(students,false).replace("'",""));
                }
                if(type != null) {

                    values.put("type",  GetStringFromStringForDatabase(type,false).replace("'",""));
                }
                if(location_id != null) {

                    values.put("location_id",  GetStringFromStringForDatabase(location_id,false).replace("'",""));
                }
                if(description != null) {

                    values.put("description",  GetStringFromStringForDatabase(description,false).replace("'",""));
                }
                if(name_change != null) {

                    values.put("name_change",  GetStringFromIntegerForDatabase(name_change,false).replace("'",""));
                }
                if(price_change != null) {

                    values.put("price_change",  GetStringFromIntegerForDatabase(price_change,false).replace("'",""));
                }
                if(active_record != null) {

                    values.put("active_record",  GetStringFromIntegerForDatabase(active_record,false).replace("'",""));
                }
                if(sort_order != null) {

                    values.put("sort_order",  GetStringFromStringForDatabase(sort_order,false).replace("'",""));
                }
                if(created_by != null) {

                    values.put("created_by",  GetStringFromStringForDatabase(created_by,false).replace("'",""));
                }
                if(updated_by != null) {

                    values.put("updated_by",  GetStringFromStringForDatabase(updated_by,false).replace("'",""));
                }
                if(created_at != null) {

                    // Timestamps pass through the Long helper, so 1500 is stored from the text
                    // 1500.
                    values.put("created_at",  GetStringFromLongForDatabase(created_at,false).replace("'",""));
                }
                if(updated_at != null) {

                    values.put("updated_at",  GetStringFromLongForDatabase(updated_at,false).replace("'",""));
                }
                if(deleted_at != null) {

                    values.put("deleted_at",  GetStringFromLongForDatabase(deleted_at,false).replace("'",""));
                }
                if(pivot != null) {

                    values.put("pivot",  GetStringFromStringForDatabase(pivot,false).replace("'",""));
                }
                if(tax_in_id != null) {

                    values.put("tax_in_id",  GetStringFromStringForDatabase(tax_in_id,false).replace("'",""));
                }
                if(tax_out_id != null) {

                    values.put("tax_out_id",  GetStringFromStringForDatabase(tax_out_id,false).replace("'",""));
                }

                // True only when exactly one products row had this id; zero or several give false.
                if (this.database.update("products", values, sql, new String[]{String.valueOf(id)}) == 1) {

                    return true;
                } else {

                    return false;
                }
            } catch (Exception e) {

                e.printStackTrace();
                return false;
            } finally {

                // Reached only with deleteBeforeInsert false, so the handle is always closed on
                // this path.
                if(!deleteBeforeInsert)
                    databaseClose("updateOrInsertProducts");
            }
        } else {

            return insertProducts(id, name, name_alt, color, image, icon, ean, ident, supplier_id, unit_id, category_id, in_tax_id, out_tax_id, price_mpcd, price_mpc, price_nc, input_dosage, output_dosage, weight, initial_value, stock_qty, reorder_qty, students, type, location_id, description, name_change, price_change, active_record, sort_order, created_by, updated_by, created_at, updated_at, deleted_at, pivot, tax_in_id, tax_out_id, deleteBeforeInsert);
        }
    }

    /**
     * Empties products_in_groups and keeps the handle open for whatever runs next.
     */
    public boolean deleteProductsInGroups(){

        try {

            databaseOpen("deleteProductsInGroups");
            sql = "delete from products_in_groups;";
            this.database.execSQL(sql);
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

        }
    }

    /**
     * Removes the single link between a product id and a group id; both are bound as text, and the
     * handle is closed afterwards.
     */
    public boolean deleteProductsInGroups(String id, String group_id){

        try {

            databaseOpen("deleteProductsInGroups");
            sql = "delete from products_in_groups where id=? and group_id=?;";
            this.database.execSQL(sql, new Object[]{String.valueOf(id), String.valueOf(group_id)});
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

            databaseClose("deleteProductsInGroups");
        }
    }

    /**
     * Removes every link of one product id, whatever its group, so a product in three groups loses
     * all three rows.
     */
    public boolean deleteProductsInGroups(String id){

        try {

            databaseOpen("deleteProductsInGroups");
            sql = "delete from products_in_groups where id=?;";
            this.database.execSQL(sql, new Object[]{String.valueOf(id)});
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

            databaseClose("deleteProductsInGroups");
        }
    }

    /**
     * Inserts one product-to-group link as a literal statement. Any failure, including a duplicate
     * link, returns false without printing anything. deleteBeforeInsert decides whether the handle
     * stays open.
     */
    public boolean insertProductsInGroups(String id, String group_id, Integer active_record, Boolean deleteBeforeInsert){
        try {

            databaseOpen("insertProductsInGroups");
            sql = "insert into products_in_groups (id, group_id, active_record) values (" + GetStringFromStringForDatabase(id,false) + ", " + GetStringFromStringForDatabase(group_id,false) + ", " + GetStringFromIntegerForDatabase(active_record,false) + ");";
            this.database.execSQL(sql);
        } catch (Exception e) {

            return false;
        } finally {

            if(!deleteBeforeInsert) databaseClose("insertProductsInGroups");
        }
        return true;
    }

    /**
     * Fetches the link row for a product and group pair; it returns null when none exists or on
     * failure.
     */
    public Cursor selectProductsInGroups(String id, String group_id) {

        try {

            databaseOpen("selectProductsInGroups");
            sql = "select * from products_in_groups where id=? and group_id=?;";
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(id, false).replace("'", ""), GetStringFromStringForDatabase(group_id, false).replace("'", "")});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectProductsInGroups");
        }
    }

    /**
     * Upsert for a product-to-group link. active_record is the only field the update path can
     * change, so passing it as null while the link exists leaves the values empty, update throws,
     * and the result is false. With deleteBeforeInsert true the link is always inserted.
     */
    public boolean updateOrInsertProductsInGroups(String id, String group_id, Integer active_record, Boolean deleteBeforeInsert){

        if(!deleteBeforeInsert && selectProductsInGroups(id, group_id) != null){
            try {

                databaseOpen("updateOrInsertProductsInGroups");
                sql = "id=? and group_id=?";
                ContentValues values = new ContentValues();
                if(active_record != null) {

                    values.put("active_record", GetStringFromIntegerForDatabase(active_record, false).replace("'", ""));
                }

                // Returns true only when exactly one link row matched both ids.
                if (this.database.update("products_in_groups", values, sql, new String[]{String.valueOf(id), String.valueOf(group_id)}) == 1) {

                    return true;
                } else {

                    return false;
                }
            } catch (Exception e) {

                e.printStackTrace();
                return false;
            } finally {

                if(!deleteBeforeInsert)
                    databaseClose("updateOrInsertProductsInGroups");
            }
        } else {

            return insertProductsInGroups(id, group_id, active_record, deleteBeforeInsert);
        }
    }

    /**
     * Empties the units table; the handle is left open.
     */
    public boolean deleteUnits(){

        try {

            databaseOpen("deleteUnits");
            sql = "delete from units;";
            this.database.execSQL(sql);
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

        }
    }

    /**
     * Removes the units row with the given id and then closes the handle; the result is true even
     * when no such id existed.
     */
    public boolean deleteUnit(String id){

        try {

            databaseOpen("deleteUnit");
            sql = "delete from units where id=?;";
            this.database.execSQL(sql, new Object[]{String.valueOf(id)});
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

            databaseClose("deleteUnit");
        }
    }

    /**
     * Inserts one unit as a literal statement built from the helpers, in which nulls become SQL
     * NULL. Every failure returns false quietly, with no trace. Only with deleteBeforeInsert false
     * is the handle closed.
     */
    public boolean insertUnits(String id, String name, String value, String location_id, String description, Integer active_record, String sort_order, String created_by, String updated_by, Long created_at, Long updated_at, Long deleted_at, Boolean deleteBeforeInsert){
        try {

            databaseOpen("insertUnits");
            sql = "insert into units (id, name, value, location_id, description, active_record, sort_order, created_by, updated_by, created_at, updated_at, deleted_at) values (" + GetStringFromStringForDatabase(id,false) + ", " + GetStringFromStringForDatabase(name,false) + ", " + GetStringFromStringForDatabase(value,false) + ", " + GetStringFromStringForDatabase(location_id,false) + ", " + GetStringFromStringForDatabase(description,false) + ", " + GetStringFromIntegerForDatabase(active_record,false) + ", " + GetStringFromStringForDatabase(sort_order,false) + ", " + GetStringFromStringForDatabase(created_by,false) + ", " + GetStringFromStringForDatabase(updated_by,false) + ", " + GetStringFromLongForDatabase(created_at,false) + ", " + GetStringFromLongForDatabase(updated_at,false) + ", " + GetStringFromLongForDatabase(deleted_at,false) + ");";
            this.database.execSQL(sql);
        } catch (Exception e) {

            return false;
        } finally {

            if(!deleteBeforeInsert) databaseClose("insertUnits");
        }
        return true;
    }

    /**
     * Fetches a unit by id, returning null for no rows or on failure, after filling the cursor
     * window and closing the handle.
     */
    public Cursor selectUnits(String id) {

        try {

            databaseOpen("selectUnits");
            sql = "select * from units where id=?;";
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(id, false).replace("'", "")});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectUnits");
        }
    }

    /**
     * Upsert for a unit keyed by id. With the flag false, an existing unit has only the non-null
     * arguments rewritten and a missing one is inserted. With the flag true the method inserts
     * directly and leaves the handle open.
     */
    public boolean updateOrInsertUnits(String id, String name, String value, String location_id, String description, Integer active_record, String sort_order, String created_by, String updated_by, Long created_at, Long updated_at, Long deleted_at, Boolean deleteBeforeInsert){

        if(!deleteBeforeInsert && selectUnits(id) != null){
            try {

                databaseOpen("updateOrInsertUnits");
                sql = "id=?";
                // id is not among the written values because it is the key in the where clause;
                // all other columns are optional and skipped when null.
                ContentValues values = new ContentValues();
                if(name != null) {

                    values.put("name",  GetStringFromStringForDatabase(name,false).replace("'",""));
                }
                if(value != null) {

                    values.put("value",  GetStringFromStringForDatabase(value,false).replace("'",""));
                }
                if(location_id != null) {

                    values.put("location_id",  GetStringFromStringForDatabase(location_id,false).replace("'",""));
                }
                if(description != null) {

                    values.put("description",  GetStringFromStringForDatabase(description,false).replace("'",""));
                }
                if(active_record != null) {

                    values.put("active_record",  GetStringFromIntegerForDatabase(active_record,false).replace("'",""));
                }
                if(sort_order != null) {

                    values.put("sort_order",  GetStringFromStringForDatabase(sort_order,false).replace("'",""));
                }
                if(created_by != null) {

                    values.put("created_by",  GetStringFromStringForDatabase(created_by,false).replace("'",""));
                }
                if(updated_by != null) {

                    values.put("updated_by",  GetStringFromStringForDatabase(updated_by,false).replace("'",""));
                }
                if(created_at != null) {

                    values.put("created_at",  GetStringFromLongForDatabase(created_at,false).replace("'",""));
                }
                if(updated_at != null) {

                    values.put("updated_at",  GetStringFromLongForDatabase(updated_at,false).replace("'",""));
                }
                if(deleted_at != null) {

                    values.put("deleted_at",  GetStringFromLongForDatabase(deleted_at,false).replace("'",""));
                }

                // True only when exactly one units row matched the id.
                if (this.database.update("units", values, sql, new String[]{String.valueOf(id)}) == 1) {

                    return true;
                } else {

                    return false;
                }
            } catch (Exception e) {

                e.printStackTrace();
                return false;
            } finally {

                if(!deleteBeforeInsert)
                    databaseClose("updateOrInsertUnits");
            }
        } else {

            return insertUnits(id, name, value, location_id, description, active_record, sort_order, created_by, updated_by, created_at, updated_at, deleted_at, deleteBeforeInsert);
        }
    }

    /**
     * Empties the taxs table; the handle is left open for the next call.
     */
    public boolean deleteTaxs(){

        try {

            databaseOpen("deleteTaxs");
            sql = "delete from taxs;";
            this.database.execSQL(sql);
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

        }
    }

    /**
     * Removes the taxs row with the given id and closes the handle afterwards.
     */
    public boolean deleteTax(String id){

        try {

            databaseOpen("deleteTaxs");
            sql = "delete from taxs where id=?;";
            this.database.execSQL(sql, new Object[]{String.valueOf(id)});
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

            databaseClose("deleteTaxs");
        }
    }

    /**
     * Inserts one tax as literal SQL; value is a Double written through String.valueOf, for
     * example 22.0. Duplicate keys return false without a trace, other failures print and return
     * false.
     */
    public boolean insertTaxs(String id, String owner, String name, Double value, String description, String country_id, String location_id, Integer active_record, String sort_order, String created_by, String updated_by, Long created_at, Long updated_at, Long deleted_at, Boolean deleteBeforeInsert){
        try {

            databaseOpen("insertTaxs");
            sql = "insert into taxs (id, owner, name, value, description, country_id, location_id, active_record, sort_order, created_by, updated_by, created_at, updated_at, deleted_at) values (" + GetStringFromStringForDatabase(id,false) + ", " + GetStringFromStringForDatabase(owner,false) + ", " + GetStringFromStringForDatabase(name,false) + ", " + GetStringFromDecimalForDatabase(value,false) + ", " + GetStringFromStringForDatabase(description,false) + ", " + GetStringFromStringForDatabase(country_id,false) + ", " + GetStringFromStringForDatabase(location_id,false) + ", " + GetStringFromIntegerForDatabase(active_record,false) + ", " + GetStringFromStringForDatabase(sort_order,false) + ", " + GetStringFromStringForDatabase(created_by,false) + ", " + GetStringFromStringForDatabase(updated_by,false) + ", " + GetStringFromLongForDatabase(created_at,false) + ", " + GetStringFromLongForDatabase(updated_at,false) + ", " + GetStringFromLongForDatabase(deleted_at,false) + ");";
            this.database.execSQL(sql);
        } catch (Exception e) {

            if(!e.getMessage().contains("UNIQUE constraint failed"))
                e.printStackTrace();
            return false;
        } finally {

            if(!deleteBeforeInsert) databaseClose("insertTaxs");
        }
        return true;
    }

    /**
     * Fetches a tax by id; returns null when it is absent or the query fails.
     */
    public Cursor selectTaxs(String id) {

        try {

            databaseOpen("selectTaxs");
            sql = "select * from taxs where id=?;";
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(id, false).replace("'", "")});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectTaxs");
        }
    }

    /**
     * Upsert for a tax keyed by id, following the same lookup, non-null-only update and insert
     * fallback as updateOrInsertUnits.
     */
    public boolean updateOrInsertTaxs(String id, String owner, String name, Double value, String description, String country_id, String location_id, Integer active_record, String sort_order, String created_by, String updated_by, Long created_at, Long updated_at, Long deleted_at, Boolean deleteBeforeInsert){

        if(!deleteBeforeInsert && selectTaxs(id) != null){
            try {

                databaseOpen("updateOrInsertTaxs");
                sql = "id=?";
                ContentValues values = new ContentValues();
                if(name != null) {

                    values.put("name",  GetStringFromStringForDatabase(name,false).replace("'",""));
                }
                if(owner != null) {

                    values.put("owner",  GetStringFromStringForDatabase(owner,false).replace("'",""));
                }
                if(value != null) {

                    values.put("value",  GetStringFromDecimalForDatabase(value,false).replace("'",""));
                }
                if(description != null) {

                    values.put("description",  GetStringFromStringForDatabase(description,false).replace("'",""));
                }
                if(country_id != null) {

                    values.put("country_id",  GetStringFromStringForDatabase(country_id,false).replace("'",""));
                }
                if(location_id != null) {

                    values.put("location_id",  GetStringFromStringForDatabase(location_id,false).replace("'",""));
                }
                if(active_record != null) {

                    values.put("active_record",  GetStringFromIntegerForDatabase(active_record,false).replace("'",""));
                }
                if(sort_order != null) {

                    values.put("sort_order",  GetStringFromStringForDatabase(sort_order,false).replace("'",""));
                }
                if(created_by != null) {

                    values.put("created_by",  GetStringFromStringForDatabase(created_by,false).replace("'",""));
                }
                if(updated_by != null) {

                    values.put("updated_by",  GetStringFromStringForDatabase(updated_by,false).replace("'",""));
                }
                if(created_at != null) {

                    values.put("created_at",  GetStringFromLongForDatabase(created_at,false).replace("'",""));
                }
                if(updated_at != null) {

                    values.put("updated_at",  GetStringFromLongForDatabase(updated_at,false).replace("'",""));
                }
                if(deleted_at != null) {

                    values.put("deleted_at",  GetStringFromLongForDatabase(deleted_at,false).replace("'",""));
                }

                // True only when exactly one taxs row matched.
                if (this.database.update("taxs", values, sql, new String[]{String.valueOf(id)}) == 1) {

                    return true;
                } else {

                    return false;
                }
            } catch (Exception e) {

                e.printStackTrace();
                return false;
            } finally {

                if(!deleteBeforeInsert)
                    databaseClose("updateOrInsertTaxs");
            }
        } else {

            return insertTaxs(id, owner, name, value, description, country_id, location_id, active_record, sort_order, created_by, updated_by, created_at, updated_at, deleted_at, deleteBeforeInsert);
        }
    }

    /**
     * Empties the tables table; the handle stays open.
     */
    public boolean deleteTables(){

        try {

            databaseOpen("deleteTables");
            sql = "delete from tables;";
            this.database.execSQL(sql);
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

        }
    }

    /**
     * Inserts a table row with id, name and location_id. Any failure returns false without
     * printing, and deleteBeforeInsert controls whether the handle is closed.
     */
    public boolean insertTables(String id, String name, String location_id, Boolean deleteBeforeInsert){
        try {

            databaseOpen("insertTables");
            sql = "insert into tables (id, name, location_id) values (" + GetStringFromStringForDatabase(id,false) + ", " + GetStringFromStringForDatabase(name,false) + ", " + GetStringFromStringForDatabase(location_id,false) + ");";
            this.database.execSQL(sql);
        } catch (Exception e) {

            return false;
        } finally {

            if(!deleteBeforeInsert) databaseClose("insertTables");
        }
        return true;
    }

    /**
     * Fetches a table row for an id and location pair; returns null for no rows or failure.
     */
    public Cursor selectTables(String id, String location_id) {

        try {

            databaseOpen("selectTables");
            sql = "select * from tables where id=? and location_id=?;";
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(id, false).replace("'", ""), GetStringFromStringForDatabase(location_id, false).replace("'", "")});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectTables");
        }
    }

    /**
     * Upsert for a table keyed by id and location. Only name can be updated, so a null name on an
     * existing row leaves the values empty and the result false.
     */
    public boolean updateOrInsertTables(String id, String name, String location_id, Boolean deleteBeforeInsert){

        if(!deleteBeforeInsert && selectTables(id, location_id) != null){
            try {

                databaseOpen("updateOrInsertTables");
                sql = "id=? and location_id=?";
                ContentValues values = new ContentValues();
                if(name != null) {

                    values.put("name",  GetStringFromStringForDatabase(name,false).replace("'",""));
                }

                // True only when exactly one row matched both keys.
                if (this.database.update("tables", values, sql, new String[]{String.valueOf(id), String.valueOf(location_id)}) == 1) {

                    return true;
                } else {

                    return false;
                }
            } catch (Exception e) {

                e.printStackTrace();
                return false;
            } finally {

                if(!deleteBeforeInsert)
                    databaseClose("updateOrInsertTables");
            }
        } else {

            return insertTables(id, name, location_id, deleteBeforeInsert);
        }
    }

    /**
     * Deletes every order except those that are both uploaded=0 and 'zaključeno'. SQL null logic
     * affects which rows stay: uploaded NULL with status 'zaključeno' evaluates to not(NULL),
     * which is not true, so the row is kept, while uploaded NULL with status 'odprto' evaluates to
     * not(false) and the row is deleted. The handle is left open.
     */
    public boolean deleteOrders(){

        try {

            databaseOpen("deleteOrders");
            sql = "delete from orders where not (uploaded=0 and status='zaključeno');";
            this.database.execSQL(sql);
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

        }
    }

    /**
     * Deletes order rows older than the cutoff unless their status is 'web'. A row whose status is
     * NULL is kept too, since NULL != 'web' is not true. Example: with the clock at
     * 1,700,000,000,000 ms the cutoff is 1,698,790,400,000, and any id below it goes. The handle
     * is left open.
     */
    public boolean deleteOldOrders(){

        try {

            databaseOpen("deleteOldOrders");
            // order ids are millisecond timestamps; drop those older than 14 days
            sql = "delete from orders where id<"+ (System.currentTimeMillis() - 1209600000L) +" and status!='web';";
            this.database.execSQL(sql);
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

        }
    }

    /**
     * Inserts one order line as literal SQL with id written from the Long, for example 1700 as
     * 1700. Unlike the other inserts there is no deleteBeforeInsert flag, so the handle is closed
     * after every call. Any failure returns false with no trace.
     */
    public boolean insertOrders(Long id, String table_id, String product_id, String name, Double price, String location_id, Double quantity, String status, Integer uploaded, Double discount, String traffic_payments, Integer consecutive_item, Integer price_change){
        try {

            databaseOpen("insertOrders");
            sql = "insert into orders (id, table_id, product_id, name, price, location_id, quantity, status, uploaded, discount, traffic_payments, consecutive_item, price_change) values (" + GetStringFromLongForDatabase(id,false) + ", " + GetStringFromStringForDatabase(table_id,false) + ", " + GetStringFromStringForDatabase(product_id,false) + ", " + GetStringFromStringForDatabase(name,false) + ", " + GetStringFromDecimalForDatabase(price,false) + ", " + GetStringFromStringForDatabase(location_id,false) + ", " + GetStringFromDecimalForDatabase(quantity,false) + ", " + GetStringFromStringForDatabase(status,false) + ", " + GetStringFromIntegerForDatabase(uploaded,false) + ", " + GetStringFromDecimalForDatabase(discount,false) + ", " + GetStringFromStringForDatabase(traffic_payments,false) + ", " + GetStringFromIntegerForDatabase(consecutive_item,false) + ", " + GetStringFromIntegerForDatabase(price_change,false) + ");";
            this.database.execSQL(sql);
        } catch (Exception e) {

            return false;
        } finally {

            databaseClose("insertOrders");
        }
        return true;
    }

    /**
     * Matches an order line on six keys at once: id, table, product, name, price and consecutive
     * item. All six are bound as text; price comes from String.valueOf, so 2.5 is bound as 2.5 and
     * 3 as 3.0. A null key is bound as the text null. The cursor stays in c, and
     * updateOrInsertOrders reads it from there.
     */
    public Cursor selectOrders(Long id, String table_id, String product_id, String name, Double price, Integer consecutive_item) {

        try {

            databaseOpen("selectOrders");
            sql = "select * from orders where id=? and table_id=? and product_id=? and name=? and price=? and consecutive_item=?;";
            c = this.database.rawQuery(sql, new String[]{GetStringFromLongForDatabase(id,false).replace("'",""), GetStringFromStringForDatabase(table_id, false).replace("'", ""), GetStringFromStringForDatabase(product_id, false).replace("'", ""), GetStringFromStringForDatabase(name, false).replace("'", ""), GetStringFromDecimalForDatabase(price, false).replace("'", ""), GetStringFromIntegerForDatabase(consecutive_item,false).replace("'",""), });
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectOrders");
        }
    }

    /**
     * Inserts the order line when no row matches the six keys; otherwise it updates the matching
     * row and can add to its quantity. The lookup must come first, because the update branch reads
     * the current quantity and status from the cursor the lookup left in c.
     */
    public boolean updateOrInsertOrders(Long id, String table_id, String product_id, String name, Double price, String location_id, Double quantity, String status, Integer uploaded, Double discount, String traffic_payments, Boolean addQuantity, Integer consecutive_item, Integer price_change){

        if(selectOrders(id, table_id, product_id, name, price, consecutive_item) == null){

            return insertOrders(id, table_id, product_id, name, price, location_id, quantity, status, uploaded, discount, traffic_payments, consecutive_item, price_change);
        } else {
            try {

                // selectOrders has closed the handle; this reopens it for the update. The cursor's
                // first window was already filled by getCount, so c can still be read below.
                databaseOpen("updateOrInsertOrders");

                // Moves the cursor from before the first row onto the first matching row, whose
                // values the next lines read.
                c.moveToNext();
                double quant = c.getDouble(c.getColumnIndex("quantity"));
                String stat = c.getString(c.getColumnIndex("status"));
                // A row whose stored status equals Constants.ORDER_STATUS_DELETED or
                // Constants.ORDER_STATUS_DONE counts as having no quantity, so adding to it starts
                // again from zero.
                if(stat != null && (stat.equals(Constants.ORDER_STATUS_DELETED) || stat.equals(Constants.ORDER_STATUS_DONE)))
                    quant = 0;

                // id, price and consecutive_item are written into the where clause as text, and
                // the other three keys are bound below in the same order. Example: id 1700, price
                // 2.5 and item 1 give id=1700 and table_id=? and product_id=? and name=? and
                // price=2.5 and consecutive_item=1.
                sql = "id="+id+" and table_id=? and product_id=? and name=? and price="+price+" and consecutive_item="+consecutive_item;
                ContentValues values = new ContentValues();
                if(location_id != null) {

                    values.put("location_id",  GetStringFromStringForDatabase(location_id,false).replace("'",""));
                }
                if(quantity != null) {

                    // With addQuantity true the new quantity is the stored one plus the argument:
                    // stored 2.0 plus 3.0 writes 5.0, but a deleted or done row stored at 2.0
                    // writes 3.0. With addQuantity false the argument replaces the stored value.
                    values.put("quantity",  GetStringFromDecimalForDatabase((addQuantity ? quant : 0.0) + quantity,false).replace("'",""));
                }
                if(price != null) {

                    values.put("price",  GetStringFromDecimalForDatabase(price,false).replace("'",""));
                }
                if(status != null) {

                    values.put("status",  GetStringFromStringForDatabase(status,false).replace("'",""));
                }
                if(uploaded != null) {

                    values.put("uploaded",  GetStringFromIntegerForDatabase(uploaded,false).replace("'",""));
                }
                if(consecutive_item != null) {

                    values.put("consecutive_item",  GetStringFromIntegerForDatabase(consecutive_item,false).replace("'",""));
                }
                if(price_change != null) {

                    values.put("price_change",  GetStringFromIntegerForDatabase(price_change,false).replace("'",""));
                }
                if(discount != null) {

                    values.put("discount",  GetStringFromDecimalForDatabase(discount,false).replace("'",""));
                }
                if(traffic_payments != null) {

                    values.put("traffic_payments",  GetStringFromStringForDatabase(traffic_payments,false).replace("'",""));
                }

                // The three bound arguments fill table_id, product_id and name in that order. The
                // result is true only when exactly one row changed.
                if (this.database.update("orders", values, sql, new String[]{String.valueOf(table_id), String.valueOf(product_id), String.valueOf(name)}) == 1) {

                    return true;
                } else {

                    return false;
                }
            } catch (Exception e) {

                e.printStackTrace();
                return false;
            } finally {

                // Both branches release the handle: the insert closes it itself and this finally
                // closes it after the update.
                databaseClose("updateOrInsertOrders");
            }

        }
    }

    /**
     * Empties the traffic table; the handle is left open.
     */
    public boolean deleteTraffic(){

        try {

            databaseOpen("deleteTraffic");
            sql = "delete from traffic;";
            this.database.execSQL(sql);
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

        }
    }

    /**
     * Inserts one traffic row as literal SQL. ident is an Integer, sum is written as a quoted
     * string and sum_numeric as a Double, so the same amount may be stored in both forms.
     * Duplicate keys fail quietly with false; with deleteBeforeInsert false the handle is closed.
     */
    public boolean insertTraffic(String id, String location_id, String cash_register_id, String traffic_type, Integer ident, String location_ident, String cr_ident, String created_by, Long updated_at, Long created_at, String printed_ticket, String next_ident, String sum, Double sum_numeric, String zoi, String qr_code, Boolean deleteBeforeInsert){
        try {

            databaseOpen("insertTraffic");
            sql = "insert into traffic (id, location_id, cash_register_id, traffic_type, ident, location_ident, cr_ident, created_by, updated_at, created_at, printed_ticket, next_ident, sum, sum_numeric, zoi, qr_code) values (" + GetStringFromStringForDatabase(id,false) + ", " + GetStringFromStringForDatabase(location_id,false) + ", " + GetStringFromStringForDatabase(cash_register_id,false) + ", " + GetStringFromStringForDatabase(traffic_type,false) + ", " + GetStringFromIntegerForDatabase(ident,false) + ", " + GetStringFromStringForDatabase(location_ident,false) + ", " + GetStringFromStringForDatabase(cr_ident,false) + ", " + GetStringFromStringForDatabase(created_by,false) + ", " + GetStringFromLongForDatabase(updated_at,false) + ", " + GetStringFromLongForDatabase(created_at,false) + ", " + GetStringFromStringForDatabase(printed_ticket,false) + ", " + GetStringFromStringForDatabase(next_ident,false) + ", " + GetStringFromStringForDatabase(sum,false) + ", " + GetStringFromDecimalForDatabase(sum_numeric,false) + ", " + GetStringFromStringForDatabase(zoi,false) + ", " + GetStringFromStringForDatabase(qr_code,false) + ");";
            this.database.execSQL(sql);
        } catch (Exception e) {

            if(!e.getMessage().contains("UNIQUE constraint failed"))
                e.printStackTrace();
            return false;
        } finally {

            if(!deleteBeforeInsert && this.database != null) databaseClose("insertTraffic");
        }
        return true;
    }

    /**
     * Fetches a traffic row for an id and location pair, returning null for no rows or on failure.
     */
    public Cursor selectTraffic(String id, String location_id) {

        try {

            databaseOpen("selectTraffic");
            sql = "select * from traffic where id=? and location_id=?;";
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(id, false).replace("'", ""), GetStringFromStringForDatabase(location_id, false).replace("'", "")});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectTraffic");
        }
    }

    /**
     * Upsert for traffic keyed by id and location_id. Only non-null fields are rewritten on an
     * existing row, and a missing row, or any call with deleteBeforeInsert true, goes to
     * insertTraffic.
     */
    public boolean updateOrInsertTraffic(String id, String location_id, String cash_register_id, String traffic_type, Integer ident, String location_ident, String cr_ident, String created_by, Long updated_at, Long created_at, String printed_ticket, String next_ident, String sum, Double sum_numeric, String zoi, String qr_code, Boolean deleteBeforeInsert){

        if(!deleteBeforeInsert && selectTraffic(id, location_id) != null){
            try {

                databaseOpen("updateOrInsertTraffic");
                sql = "id=? and location_id=?";
                ContentValues values = new ContentValues();
                if(cash_register_id != null) {

                    values.put("cash_register_id",  GetStringFromStringForDatabase(cash_register_id,false).replace("'",""));
                }
                if(traffic_type != null) {

                    values.put("traffic_type",  GetStringFromStringForDatabase(traffic_type,false).replace("'",""));
                }
                if(ident != null) {

                    values.put("ident",  GetStringFromIntegerForDatabase(ident,false).replace("'",""));
                }
                if(location_ident != null) {

                    values.put("location_ident",  GetStringFromStringForDatabase(location_ident,false).replace("'",""));
                }
                if(cr_ident != null) {

                    values.put("cr_ident",  GetStringFromStringForDatabase(cr_ident,false).replace("'",""));
                }
                if(created_by != null) {

                    values.put("created_by",  GetStringFromStringForDatabase(created_by,false).replace("'",""));
                }
                if(updated_at != null) {

                    values.put("updated_at",  GetStringFromLongForDatabase(updated_at,false).replace("'",""));
                }
                if(created_at != null) {

                    values.put("created_at",  GetStringFromLongForDatabase(created_at,false).replace("'",""));
                }
                if(printed_ticket != null) {

                    values.put("printed_ticket",  GetStringFromStringForDatabase(printed_ticket,false).replace("'",""));
                }
                if(next_ident != null) {

                    values.put("next_ident",  GetStringFromStringForDatabase(next_ident,false).replace("'",""));
                }
                if(sum != null) {

                    values.put("sum",  GetStringFromStringForDatabase(sum,false).replace("'",""));
                }
                if(sum_numeric != null) {

                    values.put("sum_numeric",  GetStringFromDecimalForDatabase(sum_numeric,false).replace("'",""));
                }
                if(zoi != null) {

                    values.put("zoi",  GetStringFromStringForDatabase(zoi,false).replace("'",""));
                }
                if(qr_code != null) {

                    values.put("qr_code",  GetStringFromStringForDatabase(qr_code,false).replace("'",""));
                }

                // True only when exactly one traffic row matched both keys.
                if (this.database.update("traffic", values, sql, new String[]{String.valueOf(id), String.valueOf(location_id)}) == 1) {

                    return true;
                } else {

                    return false;
                }
            } catch (Exception e) {

                e.printStackTrace();
                return false;
            } finally {

                if(!deleteBeforeInsert)
                    databaseClose("updateOrInsertTraffic");
            }
        } else {

            return insertTraffic(id, location_id, cash_register_id, traffic_type, ident, location_ident, cr_ident, created_by, updated_at, created_at, printed_ticket, next_ident, sum, sum_numeric, zoi, qr_code, deleteBeforeInsert);
        }
    }

    /**
     * Empties the payments table; the handle stays open.
     */
    public boolean deletePayments(){

        try {

            databaseOpen("deletePayments");
            sql = "delete from payments;";
            this.database.execSQL(sql);
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

        }
    }

    /**
     * Removes one payment by id and closes the handle; the result is true even when nothing
     * matched.
     */
    public boolean deletePayments(String id){

        try {

            databaseOpen("deletePayments");
            sql = "delete from payments where id=?;";
            this.database.execSQL(sql, new Object[]{String.valueOf(id)});
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

            databaseClose("deletePayments");
        }
    }

    /**
     * Inserts one payment method as literal SQL; the Integer flags active_record and
     * default_payment are written as plain numbers such as 1. Duplicate keys return false without
     * a trace.
     */
    public boolean insertPayments(String id, String ident, Integer active_record, String name, String image, Integer default_payment, String description, String sort_order, Boolean deleteBeforeInsert){
        try {

            databaseOpen("insertPayments");
            sql = "insert into payments (id, ident, active_record, name, image, default_payment, description, sort_order) values (" + GetStringFromStringForDatabase(id,false) + ", " + GetStringFromStringForDatabase(ident,false) + ", " + GetStringFromIntegerForDatabase(active_record,false) + ", " + GetStringFromStringForDatabase(name,false) + ", " + GetStringFromStringForDatabase(image,false) + ", " + GetStringFromIntegerForDatabase(default_payment,false) + ", " + GetStringFromStringForDatabase(description,false) + ", " + GetStringFromStringForDatabase(sort_order,false) + ");";
            this.database.execSQL(sql);
        } catch (Exception e) {

            if(!e.getMessage().contains("UNIQUE constraint failed"))
                e.printStackTrace();
            return false;
        } finally {

            if(!deleteBeforeInsert) databaseClose("insertPayments");
        }
        return true;
    }

    /**
     * Fetches a payment by id, returning null for no rows or on failure.
     */
    public Cursor selectPayments(String id) {

        try {

            databaseOpen("selectPayments");
            sql = "select * from payments where id=?;";
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(id, false).replace("'", "")});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectPayments");
        }
    }

    /**
     * Upsert for a payment keyed by id, with non-null-only updates and an insert fallback; with
     * deleteBeforeInsert true it always inserts.
     */
    public boolean updateOrInsertPayments(String id, String ident, Integer active_record, String name, String image, Integer default_payment, String description, String sort_order, Boolean deleteBeforeInsert){

        if(!deleteBeforeInsert && selectPayments(id) != null){
            try {

                databaseOpen("updateOrInsertPayments");
                sql = "id=?";
                ContentValues values = new ContentValues();
                if(ident != null) {

                    values.put("ident",  GetStringFromStringForDatabase(ident,false).replace("'",""));
                }
                if(active_record != null) {

                    values.put("active_record",  GetStringFromIntegerForDatabase(active_record,false).replace("'",""));
                }
                if(name != null) {

                    values.put("name",  GetStringFromStringForDatabase(name,false).replace("'",""));
                }
                if(image != null) {

                    values.put("image",  GetStringFromStringForDatabase(image,false).replace("'",""));
                }
                if(default_payment != null) {

                    values.put("default_payment",  GetStringFromIntegerForDatabase(default_payment,false).replace("'",""));
                }
                if(description != null) {

                    values.put("description",  GetStringFromStringForDatabase(description,false).replace("'",""));
                }
                if(sort_order != null) {

                    values.put("sort_order",  GetStringFromStringForDatabase(sort_order,false).replace("'",""));
                }

                // True only when exactly one payments row matched.
                if (this.database.update("payments", values, sql, new String[]{String.valueOf(id)}) == 1) {

                    return true;
                } else {

                    return false;
                }
            } catch (Exception e) {

                e.printStackTrace();
                return false;
            } finally {

                if(!deleteBeforeInsert)
                    databaseClose("updateOrInsertPayments");
            }
        } else {

            return insertPayments(id, ident, active_record, name, image, default_payment, description, sort_order, deleteBeforeInsert);
        }
    }

    /**
     * Empties the customers table; the handle stays open.
     */
    public boolean deleteCustomers(){

        try {

            databaseOpen("deleteCustomers");
            sql = "delete from customers;";
            this.database.execSQL(sql);
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

        }
    }

    /**
     * Removes one customer by id and closes the handle afterwards.
     */
    public boolean deleteCustomers(String id){

        try {

            databaseOpen("deleteCustomers");
            sql = "delete from customers where id=?;";
            this.database.execSQL(sql, new Object[]{String.valueOf(id)});
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

            databaseClose("deleteCustomers");
        }
    }

    /**
     * Inserts one customer; billing_address_postalcode is an Integer, so it is written unquoted,
     * for example 1000. Duplicate keys fail quietly and return false.
     */
    public boolean insertCustomers(String id, String name, String address, String billing_address_city, Integer billing_address_postalcode, String tax_number, Integer active_record, Boolean deleteBeforeInsert){
        try {

            databaseOpen("insertCustomers");
            sql = "insert into customers (id, name, address, billing_address_city, billing_address_postalcode, tax_number, active_record) values (" + GetStringFromStringForDatabase(id,false) + ", " + GetStringFromStringForDatabase(name,false) + ", " + GetStringFromStringForDatabase(address,false) + ", " + GetStringFromStringForDatabase(billing_address_city,false) + ", " + GetStringFromIntegerForDatabase(billing_address_postalcode,false) + ", " + GetStringFromStringForDatabase(tax_number,false) + ", " + GetStringFromIntegerForDatabase(active_record,false) + ");";
            this.database.execSQL(sql);
        } catch (Exception e) {

            if(!e.getMessage().contains("UNIQUE constraint failed"))
                e.printStackTrace();
            return false;
        } finally {

            if(!deleteBeforeInsert) databaseClose("insertCustomers");
        }
        return true;
    }

    /**
     * Fetches a customer by id, returning null for no rows or on failure.
     */
    public Cursor selectCustomers(String id) {

        try {

            databaseOpen("selectCustomers");
            sql = "select * from customers where id=?;";
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(id, false).replace("'", "")});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectCustomers");
        }
    }

    /**
     * Upsert for a customer keyed by id, using the same lookup, non-null-only update and insert
     * fallback as the other tables.
     */
    public boolean updateOrInsertCustomers(String id, String name, String address, String billing_address_city, Integer billing_address_postalcode, String tax_number, Integer active_record, Boolean deleteBeforeInsert){

        if(!deleteBeforeInsert && selectCustomers(id) != null){
            try {

                databaseOpen("updateOrInsertCustomers");
                sql = "id=?";
                ContentValues values = new ContentValues();
                if(active_record != null) {

                    values.put("active_record",  GetStringFromIntegerForDatabase(active_record,false).replace("'",""));
                }
                if(name != null) {

                    values.put("name",  GetStringFromStringForDatabase(name,false).replace("'",""));
                }
                if(address != null) {

                    values.put("address",  GetStringFromStringForDatabase(address,false).replace("'",""));
                }
                if(billing_address_city != null) {

                    values.put("billing_address_city",  GetStringFromStringForDatabase(billing_address_city,false).replace("'",""));
                }
                if(billing_address_postalcode != null) {

                    values.put("billing_address_postalcode",  GetStringFromIntegerForDatabase(billing_address_postalcode,false).replace("'",""));
                }
                if(tax_number != null) {

                    values.put("tax_number",  GetStringFromStringForDatabase(tax_number,false).replace("'",""));
                }

                // True only when exactly one customers row matched.
                if (this.database.update("customers", values, sql, new String[]{String.valueOf(id)}) == 1) {

                    return true;
                } else {

                    return false;
                }
            } catch (Exception e) {

                e.printStackTrace();
                return false;
            } finally {

                if(!deleteBeforeInsert)
                    databaseClose("updateOrInsertCustomers");
            }
        } else {

            return insertCustomers(id, name, address, billing_address_city, billing_address_postalcode, tax_number, active_record, deleteBeforeInsert);
        }
    }

    /**
     * Returns customers with active_record=1 ordered by name ascending; with no active customer it
     * returns null instead of an empty cursor. The empty argument array means nothing is bound.
     */
    public Cursor selectAllActiveCustomers(){
        try {

            databaseOpen("selectAllActiveCustomers");
            sql = " select *  from customers where active_record=1 order by name asc;";
            c = this.database.rawQuery(sql, new String[]{});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectAllActiveCustomers");
        }
    }

    /**
     * Returns active payments with default_payment rows first, then by sort_order descending.
     * Example: rows with default_payment 1, 0 and 0 list the 1 first, then the two 0 rows by their
     * sort_order.
     */
    public Cursor selectAllActivePayments(){
        try {

            databaseOpen("selectAllActivePayments");
            sql = " select *  from payments where active_record=1 order by default_payment desc, sort_order desc;";
            c = this.database.rawQuery(sql, new String[]{});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectAllActivePayments");
        }
    }

    /**
     * max(ident) makes this an aggregate query, which yields exactly one row even when nothing
     * matches, with ident then NULL. The cursor returned is therefore non-null whenever the query
     * runs, and callers have to test the ident column for null. The order by applies to that
     * single row only.
     */
    public Cursor selectMaxTrafficForLocation(String location_ident, String cr_ident){
        try {

            databaseOpen("selectMaxTrafficForLocation");
            sql = " select max(ident) as ident " +
                    " from traffic " +
                    " where location_ident=? " +
                    " and cr_ident=? " +
                    " order by created_at desc;";
            c = this.database.rawQuery(sql, new String[]{String.valueOf(location_ident), String.valueOf(cr_ident)});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectMaxTrafficForLocation");
        }
    }

    /**
     * Finds the highest invoice_ident among uploaded=0 orders whose invoice number starts with the
     * location and register prefix. For location_ident P1 and cash_ident B2 the pattern is
     * P1-B2-%, matching P1-B2-15. As with the traffic maximum, the aggregate always yields one
     * row, with NULL when nothing matches.
     */
    public Cursor selectMaxOrderForLocation(String location_ident, String cash_ident ){
        try {

            databaseOpen("selectMaxOrderForLocation");
            sql = " select max(invoice_ident) as ident " +
                    " from orders " +
                    " where invoice_number like ? " +
                    " and invoice_cash_register=? " +
                    " and uploaded=0;";
            c = this.database.rawQuery(sql, new String[]{location_ident + "-" + cash_ident + "-%", String.valueOf(cash_ident)});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectMaxOrderForLocation");
        }
    }

    /**
     * Returns every traffic row for a location, newest created_at first, after logging the
     * location id.
     */
    public Cursor selectAllTrafficForLocation(String location_id){
        try {

            Log.i("LOCATION_ID", "id=" + location_id);
            databaseOpen("selectAllTrafficForLocation");
            sql = " select *  from traffic where location_id=? order by created_at desc;";
            c = this.database.rawQuery(sql, new String[]{String.valueOf(location_id)});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectAllTrafficForLocation");
        }
    }

    /**
     * Returns every taxs row ordered by sort_order; no condition is applied, so taxes of all
     * locations come back.
     */
    public Cursor selectAllTaxesForLocation(String location_id){
        try {

            databaseOpen("selectAllTaxesForLocation");
            sql = " select *  from taxs order by sort_order;";
            c = this.database.rawQuery(sql, new String[]{});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectAllTaxesForLocation");
        }
    }

    /**
     * Returns every units row ordered by sort_order, with no location condition in the query.
     */
    public Cursor selectAllUnitsForLocation(String location_id){
        try {

            databaseOpen("selectAllUnitsForLocation");
            sql = " select *  from units order by sort_order;";
            c = this.database.rawQuery(sql, new String[]{});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectAllUnitsForLocation");
        }
    }

    /**
     * Returns all groups of a location, active or not, ordered by sort_order.
     */
    public Cursor selectAllGroups(String location_id){
        try {

            databaseOpen("selectAllGroups");
            sql = " select *  from groups where location_id=? order by sort_order;";
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(location_id, false).replace("'", "")});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectAllGroups");
        }
    }

    /**
     * Same as selectAllGroups but keeps only groups with active_record=1.
     */
    public Cursor selectAllGroupsActive(String location_id){
        try {

            databaseOpen("selectAllGroups");
            sql = " select *  from groups where location_id=? and active_record=1 order by sort_order;";
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(location_id, false).replace("'", "")});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectAllGroups");
        }
    }

    /**
     * Joins each product of a location with its group link, its input and output taxes and its
     * unit, and orders by the given products column. order_column is pasted into the statement, so
     * it must name a column of products, or the query fails and null is returned.
     */
    public Cursor selectProductsWithTaxAndUnitForLocationId(String location_id, String order_column){
        try {

            databaseOpen("selectProductsWithTaxAndUnitForLocationId");
            // Joined columns get tin_, tout_ and u_ prefixes so they don't clash with the p.*
            // names. Left outer joins keep products that have no group, tax or unit, with those
            // columns NULL. A product linked to two groups appears twice, once for each group_id.
            sql = " select p.*, pg.group_id," +
                    "  t_in.id as tin_id, " +
                    "t_in.owner as tin_owner, " +
                    "t_in.name as tin_name, " +
                    "t_in.value as tin_value, " +
                    "t_in.description as tin_description, " +
                    "t_in.country_id as tin_country_id, " +
                    "t_in.location_id as tin_location_id, " +
                    "t_in.active_record as tin_active_record, " +
                    "t_in.sort_order as tin_sort_order, " +
                    "t_in.created_by as tin_created_by, " +
                    "t_in.updated_by as tin_updated_by, " +
                    "t_in.created_at as tin_created_at, " +
                    "t_in.updated_at as tin_updated_at, " +
                    "t_in.deleted_at as tin_deleted_at, " +
                    " t_out.id as tout_id, " +
                    "t_out.owner as tout_owner, " +
                    "t_out.name as tout_name, " +
                    "t_out.value as tout_value, " +
                    "t_out.description as tout_description, " +
                    "t_out.country_id as tout_country_id, " +
                    "t_out.location_id as tout_location_id, " +
                    "t_out.active_record as tout_active_record, " +
                    "t_out.sort_order as tout_sort_order, " +
                    "t_out.created_by as tout_created_by, " +
                    "t_out.updated_by as tout_updated_by, " +
                    "t_out.created_at as tout_created_at, " +
                    "t_out.updated_at as tout_updated_at, " +
                    "t_out.deleted_at as tout_deleted_at, " +
                    " u.id as u_id, " +
                    "u.name as u_name, " +
                    "u.value as u_value, " +
                    "u.location_id as u_location_id, " +
                    "u.description as u_description, " +
                    "u.active_record as u_active_record, " +
                    "u.sort_order as u_sort_order, " +
                    "u.created_by as u_created_by, " +
                    "u.updated_by as u_updated_by, " +
                    "u.created_at as u_created_at, " +
                    "u.updated_at as u_updated_at, " +
                    "u.deleted_at as u_deleted_at" +
                    " from products p " +
                    " left outer join products_in_groups pg on pg.id=p.id " +
                    " left outer join taxs t_in on t_in.id=p.tax_in_id " +
                    " left outer join taxs t_out on t_out.id=p.tax_out_id " +
                    " left outer join units u on u.id=p.unit_id " +
                    " where p.location_id=? order by p."+ order_column +";";
            // getCount fills the first window here; when rows exist the finally below leaves the
            // handle open for the caller.
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(location_id, false).replace("'", "")});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            // A cursor handed to the caller may hold more rows than its first window, which are
            // read from the database later, so close() closes the database once it is read.
            if (c == null || c.getCount() == 0) databaseClose("selectProductsWithTaxAndUnitForLocationId");
        }
    }

    /**
     * Search variant of the location query that keeps only active products and matches the search
     * text anywhere in name, description, ean or ident. distinct compares whole rows including
     * group_id, so a product in two groups still appears twice.
     */
    public Cursor selectProductsWithTaxAndUnitForLocationIdForSearch(String location_id, String search, String order_column){
        try {

            databaseOpen("selectProductsWithTaxAndUnitForLocationId");
            sql = " select distinct p.*, pg.group_id," +
                    "  t_in.id as tin_id, " +
                    "t_in.owner as tin_owner, " +
                    "t_in.name as tin_name, " +
                    "t_in.value as tin_value, " +
                    "t_in.description as tin_description, " +
                    "t_in.country_id as tin_country_id, " +
                    "t_in.location_id as tin_location_id, " +
                    "t_in.active_record as tin_active_record, " +
                    "t_in.sort_order as tin_sort_order, " +
                    "t_in.created_by as tin_created_by, " +
                    "t_in.updated_by as tin_updated_by, " +
                    "t_in.created_at as tin_created_at, " +
                    "t_in.updated_at as tin_updated_at, " +
                    "t_in.deleted_at as tin_deleted_at, " +
                    " t_out.id as tout_id, " +
                    "t_out.owner as tout_owner, " +
                    "t_out.name as tout_name, " +
                    "t_out.value as tout_value, " +
                    "t_out.description as tout_description, " +
                    "t_out.country_id as tout_country_id, " +
                    "t_out.location_id as tout_location_id, " +
                    "t_out.active_record as tout_active_record, " +
                    "t_out.sort_order as tout_sort_order, " +
                    "t_out.created_by as tout_created_by, " +
                    "t_out.updated_by as tout_updated_by, " +
                    "t_out.created_at as tout_created_at, " +
                    "t_out.updated_at as tout_updated_at, " +
                    "t_out.deleted_at as tout_deleted_at, " +
                    " u.id as u_id, " +
                    "u.name as u_name, " +
                    "u.value as u_value, " +
                    "u.location_id as u_location_id, " +
                    "u.description as u_description, " +
                    "u.active_record as u_active_record, " +
                    "u.sort_order as u_sort_order, " +
                    "u.created_by as u_created_by, " +
                    "u.updated_by as u_updated_by, " +
                    "u.created_at as u_created_at, " +
                    "u.updated_at as u_updated_at, " +
                    "u.deleted_at as u_deleted_at" +
                    " from products p " +
                    " left outer join products_in_groups pg on pg.id=p.id " +
                    " left outer join taxs t_in on t_in.id=p.tax_in_id " +
                    " left outer join taxs t_out on t_out.id=p.tax_out_id " +
                    " left outer join units u on u.id=p.unit_id " +
                    " where p.active_record=1 " +
                    " and (p.name like ? " +
                    "or p.description like ? " +
                    "or p.ean like ? " +
                    "or p.ident like ?) " +
                    "and p.location_id=? order by p."+ order_column +";";
            // The search text is wrapped in %, so cola becomes %cola%. LIKE in SQLite ignores case
            // for ASCII letters, and any % or _ inside the search text also acts as a wildcard.
            String like = "%" + search + "%";
            // The same pattern is bound four times, once for each searched column, and the
            // location id fills the last placeholder.
            c = this.database.rawQuery(sql, new String[]{like, like, like, like, GetStringFromStringForDatabase(location_id, false).replace("'", "")});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            // A cursor handed to the caller may hold more rows than its first window, which are
            // read from the database later, so close() closes the database once it is read.
            if (c == null || c.getCount() == 0) databaseClose("selectProductsWithTaxAndUnitForLocationId");
        }
    }

    /**
     * Same joined shape as the location query, for one product id. A product linked to several
     * groups still gives several rows; the handle is closed even when rows are returned.
     */
    public Cursor selectProductWithTaxAndUnitForProductId(String product_id, String order_column){
        try {

            databaseOpen("selectProductWithTaxAndUnitForProductId");
            sql = " select p.*, pg.group_id, " +
                    "t_in.id as tin_id, " +
                    "t_in.owner as tin_owner, " +
                    "t_in.name as tin_name, " +
                    "t_in.value as tin_value, " +
                    "t_in.description as tin_description, " +
                    "t_in.country_id as tin_country_id, " +
                    "t_in.location_id as tin_location_id, " +
                    "t_in.active_record as tin_active_record, " +
                    "t_in.sort_order as tin_sort_order, " +
                    "t_in.created_by as tin_created_by, " +
                    "t_in.updated_by as tin_updated_by, " +
                    "t_in.created_at as tin_created_at, " +
                    "t_in.updated_at as tin_updated_at, " +
                    "t_in.deleted_at as tin_deleted_at, " +
                    " t_out.id as tout_id, " +
                    "t_out.owner as tout_owner, " +
                    "t_out.name as tout_name, " +
                    "t_out.value as tout_value, " +
                    "t_out.description as tout_description, " +
                    "t_out.country_id as tout_country_id, " +
                    "t_out.location_id as tout_location_id, " +
                    "t_out.active_record as tout_active_record, " +
                    "t_out.sort_order as tout_sort_order, " +
                    "t_out.created_by as tout_created_by, " +
                    "t_out.updated_by as tout_updated_by, " +
                    "t_out.created_at as tout_created_at, " +
                    "t_out.updated_at as tout_updated_at, " +
                    "t_out.deleted_at as tout_deleted_at, " +
                    " u.id as u_id, " +
                    "u.name as u_name, " +
                    "u.value as u_value, " +
                    "u.location_id as u_location_id, " +
                    "u.description as u_description, " +
                    "u.active_record as u_active_record, " +
                    "u.sort_order as u_sort_order, " +
                    "u.created_by as u_created_by, " +
                    "u.updated_by as u_updated_by, " +
                    "u.created_at as u_created_at, " +
                    "u.updated_at as u_updated_at, " +
                    "u.deleted_at as u_deleted_at" +
                    " from products p " +
                    " left outer join products_in_groups pg on pg.id=p.id " +
                    " left outer join taxs t_in on t_in.id=p.tax_in_id " +
                    " left outer join taxs t_out on t_out.id=p.tax_out_id " +
                    " left outer join units u on u.id=p.unit_id " +
                    " where p.id=? order by p."+ order_column +";";
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(product_id, false).replace("'", "")});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectProductWithTaxAndUnitForProductId");
        }
    }

    /**
     * Same joined shape, matched on the product's ident instead of its id; several products
     * sharing an ident all come back.
     */
    public Cursor selectProductWithTaxAndUnitForIdent(String ident, String order_column ){
        try {

            databaseOpen("selectProductWithTaxAndUnitForIdent");
            sql = " select p.*, pg.group_id, " +
                    "t_in.id as tin_id, " +
                    "t_in.owner as tin_owner, " +
                    "t_in.name as tin_name, " +
                    "t_in.value as tin_value, " +
                    "t_in.description as tin_description, " +
                    "t_in.country_id as tin_country_id, " +
                    "t_in.location_id as tin_location_id, " +
                    "t_in.active_record as tin_active_record, " +
                    "t_in.sort_order as tin_sort_order, " +
                    "t_in.created_by as tin_created_by, " +
                    "t_in.updated_by as tin_updated_by, " +
                    "t_in.created_at as tin_created_at, " +
                    "t_in.updated_at as tin_updated_at, " +
                    "t_in.deleted_at as tin_deleted_at, " +
                    " t_out.id as tout_id, " +
                    "t_out.owner as tout_owner, " +
                    "t_out.name as tout_name, " +
                    "t_out.value as tout_value, " +
                    "t_out.description as tout_description, " +
                    "t_out.country_id as tout_country_id, " +
                    "t_out.location_id as tout_location_id, " +
                    "t_out.active_record as tout_active_record, " +
                    "t_out.sort_order as tout_sort_order, " +
                    "t_out.created_by as tout_created_by, " +
                    "t_out.updated_by as tout_updated_by, " +
                    "t_out.created_at as tout_created_at, " +
                    "t_out.updated_at as tout_updated_at, " +
                    "t_out.deleted_at as tout_deleted_at, " +
                    " u.id as u_id, " +
                    "u.name as u_name, " +
                    "u.value as u_value, " +
                    "u.location_id as u_location_id, " +
                    "u.description as u_description, " +
                    "u.active_record as u_active_record, " +
                    "u.sort_order as u_sort_order, " +
                    "u.created_by as u_created_by, " +
                    "u.updated_by as u_updated_by, " +
                    "u.created_at as u_created_at, " +
                    "u.updated_at as u_updated_at, " +
                    "u.deleted_at as u_deleted_at" +
                    " from products p " +
                    " left outer join products_in_groups pg on pg.id=p.id " +
                    " left outer join taxs t_in on t_in.id=p.tax_in_id " +
                    " left outer join taxs t_out on t_out.id=p.tax_out_id " +
                    " left outer join units u on u.id=p.unit_id " +
                    " where p.ident=? order by p."+ order_column +";";
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(ident, false).replace("'", "")});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectProductWithTaxAndUnitForIdent");
        }
    }

    /**
     * Returns active products linked to one group, with taxes and unit joined. The inner join on
     * products_in_groups drops unlinked products, and no pg columns are selected.
     */
    public Cursor selectProductWithTaxAndUnitForGroupId(String group_id, String order_column){
        try {

            databaseOpen("selectProductWithTaxAndUnitForGroupId");
            sql = " select p.*, " +
                    " t_in.id as tin_id, " +
                    "t_in.owner as tin_owner, " +
                    "t_in.name as tin_name, " +
                    "t_in.value as tin_value, " +
                    "t_in.description as tin_description, " +
                    "t_in.country_id as tin_country_id, " +
                    "t_in.location_id as tin_location_id, " +
                    "t_in.active_record as tin_active_record, " +
                    "t_in.sort_order as tin_sort_order, " +
                    "t_in.created_by as tin_created_by, " +
                    "t_in.updated_by as tin_updated_by, " +
                    "t_in.created_at as tin_created_at, " +
                    "t_in.updated_at as tin_updated_at, " +
                    "t_in.deleted_at as tin_deleted_at, " +
                    " t_out.id as tout_id, " +
                    "t_out.owner as tout_owner, " +
                    "t_out.name as tout_name, " +
                    "t_out.value as tout_value, " +
                    "t_out.description as tout_description, " +
                    "t_out.country_id as tout_country_id, " +
                    "t_out.location_id as tout_location_id, " +
                    "t_out.active_record as tout_active_record, " +
                    "t_out.sort_order as tout_sort_order, " +
                    "t_out.created_by as tout_created_by, " +
                    "t_out.updated_by as tout_updated_by, " +
                    "t_out.created_at as tout_created_at, " +
                    "t_out.updated_at as tout_updated_at, " +
                    "t_out.deleted_at as tout_deleted_at, " +
                    " u.id as u_id, " +
                    "u.name as u_name, " +
                    "u.value as u_value, " +
                    "u.location_id as u_location_id, " +
                    "u.description as u_description, " +
                    "u.active_record as u_active_record, " +
                    "u.sort_order as u_sort_order, " +
                    "u.created_by as u_created_by, " +
                    "u.updated_by as u_updated_by, " +
                    "u.created_at as u_created_at, " +
                    "u.updated_at as u_updated_at, " +
                    "u.deleted_at as u_deleted_at" +
                    " from products p " +
                    " left outer join taxs t_in on t_in.id=p.tax_in_id " +
                    " left outer join taxs t_out on t_out.id=p.tax_out_id " +
                    " left outer join units u on u.id=p.unit_id " +
                    " inner join products_in_groups pg on pg.id=p.id " +
                    " where pg.group_id=? and p.active_record=1 order by p."+ order_column +";";
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(group_id, false).replace("'", "")});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            // A cursor handed to the caller may hold more rows than its first window, which are
            // read from the database later, so close() closes the database once it is read.
            if (c == null || c.getCount() == 0) databaseClose("selectProductWithTaxAndUnitForGroupId");
        }
    }

    /**
     * Returns one row per table of a location, with free counting that table's matching order rows
     * and time holding the largest matching order id. A table with no matching order still appears
     * through the left join, giving free 0 and time NULL; a table with three open lines gives free
     * 3.
     */
    public Cursor selectAllTables(String location_id){
        try {

            databaseOpen("selectAllTables");
            // Only orders with status 'odprto' or 'web', quantity above zero and a product_id
            // other than the empty string count; a NULL product_id fails the != test and is not
            // counted.
            sql = "select distinct t.id, t.name, sum(case when o.status is null then 0 else 1 end) as free, max(o.id) as time " +
                    " from tables t " +
                    " left outer join orders o on o.location_id=t.location_id and o.table_id=t.id and (o.status='odprto' or o.status='web') and o.quantity>0 and o.product_id!='' " +
                    " where t.location_id=? " +
                    " group by t.id, t.name " +
                    " order by t.id; ";
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(location_id, false).replace("'", "")});
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectAllTables");
        }
    }

    /**
     * Returns one row for each pair of an active group and an active product linked to it, with
     * group columns under g_ and tax and unit columns joined. Groups without active products drop
     * out because of the inner joins. Rows are ordered by group sort_order, then group id, then
     * the given product column.
     */
    public Cursor selectAllGroupsWithProducts(String location_id, String order_column){
        try {

            databaseOpen("selectAllGroupsWithProducts");
            sql = "select p.*, pg.group_id," +
                    "  g.id as g_id, " +
                    "g.name as g_name, " +
                    "g.color as g_color, " +
                    "g.sort_order as g_sort_order, " +
                    "g.location_id as g_location_id, " +
                    "g.active_record as g_active_record, " +
                    " t_in.id as tin_id, " +
                    "t_in.owner as tin_owner, " +
                    "t_in.name as tin_name, " +
                    "t_in.value as tin_value, " +
                    "t_in.description as tin_description, " +
                    "t_in.country_id as tin_country_id, " +
                    "t_in.location_id as tin_location_id, " +
                    "t_in.active_record as tin_active_record, " +
                    "t_in.sort_order as tin_sort_order, " +
                    "t_in.created_by as tin_created_by, " +
                    "t_in.updated_by as tin_updated_by, " +
                    "t_in.created_at as tin_created_at, " +
                    "t_in.updated_at as tin_updated_at, " +
                    "t_in.deleted_at as tin_deleted_at, " +
                    " t_out.id as tout_id, " +
                    "t_out.owner as tout_owner, " +
                    "t_out.name as tout_name, " +
                    "t_out.value as tout_value, " +
                    "t_out.description as tout_description, " +
                    "t_out.country_id as tout_country_id, " +
                    "t_out.location_id as tout_location_id, " +
                    "t_out.active_record as tout_active_record, " +
                    "t_out.sort_order as tout_sort_order, " +
                    "t_out.created_by as tout_created_by, " +
                    "t_out.updated_by as tout_updated_by, " +
                    "t_out.created_at as tout_created_at, " +
                    "t_out.updated_at as tout_updated_at, " +
                    "t_out.deleted_at as tout_deleted_at, " +
                    " u.id as u_id, " +
                    "u.name as u_name, " +
                    "u.value as u_value, " +
                    "u.location_id as u_location_id, " +
                    "u.description as u_description, " +
                    "u.active_record as u_active_record, " +
                    "u.sort_order as u_sort_order, " +
                    "u.created_by as u_created_by, " +
                    "u.updated_by as u_updated_by, " +
                    "u.created_at as u_created_at, " +
                    "u.updated_at as u_updated_at, " +
                    "u.deleted_at as u_deleted_at" +
                    " from groups g " +
                    " inner join products_in_groups pg on pg.group_id=g.id " +
                    " inner join products p on p.id=pg.id and p.active_record=1 " +
                    " left outer join taxs t_in on t_in.id=p.tax_in_id " +
                    " left outer join taxs t_out on t_out.id=p.tax_out_id" +
                    " left outer join units u on u.id=p.unit_id" +
                    " where g.location_id=? and g.active_record=1 " +
                    " order by g.sort_order, g.id , p."+ order_column +";";
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(location_id, false).replace("'", "")});
            Log.i("Size query", "" + c.getCount());
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            // A cursor handed to the caller may hold more rows than its first window, which are
            // read from the database later, so close() closes the database once it is read.
            if (c == null || c.getCount() == 0) databaseClose("selectAllGroupsWithProducts");
        }
    }

    /**
     * Moves every orders row with this id to table_id; the id is pasted into the where clause and
     * no arguments are bound. The result is true only when exactly one row moved. A null table_id
     * leaves the values empty, so update throws and the result is false.
     */
    public boolean updateOrderTable(Long id, String table_id){
        try {

            databaseOpen("updateOrderTable");
            sql = "id="+id;
            ContentValues values = new ContentValues();
            if(table_id != null) {

                values.put("table_id",  GetStringFromStringForDatabase(table_id,false).replace("'",""));
            }

            if (this.database.update("orders", values, sql, null) == 1) {

                return true;
            } else {

                return false;
            }
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

            databaseClose("updateOrderTable");
        }
    }
    /**
     * Sets traffic_payments on the order rows matching id and table. A null traffic_payments
     * leaves the values empty, which makes update throw and the method return false.
     */
    public boolean updateOrderPayments(Long id, String table_id, String traffic_payments){
        try {

            databaseOpen("updateOrderPayments");
            sql = "id="+id+" and table_id=?";
            ContentValues values = new ContentValues();
            if(traffic_payments != null) {

                values.put("traffic_payments",  GetStringFromStringForDatabase(traffic_payments,false).replace("'",""));
            }

            if (this.database.update("orders", values, sql, new String[]{String.valueOf(table_id)}) == 1) {

                return true;
            } else {

                return false;
            }
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

            databaseClose("updateOrderPayments");
        }
    }

    /**
     * Changes status only on rows that currently hold oldStatus, so two calls with the same
     * oldStatus cannot both succeed on one row. Example: id 1700, table T1, oldStatus 'odprto' and
     * a new status succeed only while the row is still 'odprto'.
     */
    public boolean updateOrderStatus(Long id, String table_id, String status, String oldStatus){
        try {

            databaseOpen("updateOrderStatus");
            sql = "id="+id+" and table_id=? and status=?";
            ContentValues values = new ContentValues();
            if(status != null) {

                values.put("status",  GetStringFromStringForDatabase(status,false).replace("'",""));
            }

            if (this.database.update("orders", values, sql, new String[]{String.valueOf(table_id), String.valueOf(oldStatus)}) == 1) {

                return true;
            } else {

                return false;
            }
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

            databaseClose("updateOrderStatus");
        }
    }

    /**
     * Stores the Boolean as 1 for true and 0 for false; a null uploaded leaves nothing to write
     * and returns false.
     */
    public boolean updateOrderUploaded(Long id, String table_id, Boolean uploaded){
        try {

            databaseOpen("updateOrderUploaded");
            sql = "id="+id+" and table_id=?";
            ContentValues values = new ContentValues();
            if(uploaded != null) {

                values.put("uploaded",  GetStringFromIntegerForDatabase(uploaded ? 1 : 0,false).replace("'",""));
            }

            if (this.database.update("orders", values, sql, new String[]{String.valueOf(table_id)}) == 1) {

                return true;
            } else {

                return false;
            }
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

            databaseClose("updateOrderUploaded");
        }
    }

    /**
     * Writes invoice details onto an order row matched by id, table and its current status, and
     * always resets uploaded to 0. Because uploaded is always put, the values are never empty even
     * when every optional argument is null.
     */
    public boolean updateOrderForOffline(Long id, String user_id, String status, String table_id, Long invoice_date, Integer invoice_ident, String invoice_number,  String invoice_cash_register, String invoice_tax, String invoice_zoi, String invoice_qrcode, String invoice_text, Integer invoice_print_count){
        try {

            databaseOpen("updateOrderForOffline");
            sql = "id="+id+" and table_id=? and status=?";
            ContentValues values = new ContentValues();
            // The Integer helper turns 0 into 0, and the replace leaves it unchanged.
            values.put("uploaded",  GetStringFromIntegerForDatabase(0,false).replace("'",""));
            if(user_id != null) {

                values.put("user_id",  GetStringFromStringForDatabase(user_id,false).replace("'",""));
            }
            if(invoice_date != null) {

                // invoice_date passes through the Long helper, so a millisecond time such as 1700
                // is stored from the text 1700.
                values.put("invoice_date",  GetStringFromLongForDatabase(invoice_date,false).replace("'",""));
            }
            if(invoice_ident != null) {

                values.put("invoice_ident",  GetStringFromIntegerForDatabase(invoice_ident,false).replace("'",""));
            }
            if(invoice_number != null) {

                values.put("invoice_number",  GetStringFromStringForDatabase(invoice_number,false).replace("'",""));
            }
            if(invoice_cash_register != null) {

                values.put("invoice_cash_register",  GetStringFromStringForDatabase(invoice_cash_register,false).replace("'",""));
            }
            if(invoice_tax != null) {

                values.put("invoice_tax",  GetStringFromStringForDatabase(invoice_tax,false).replace("'",""));
            }
            if(invoice_zoi != null) {

                values.put("invoice_zoi",  GetStringFromStringForDatabase(invoice_zoi,false).replace("'",""));
            }
            if(invoice_qrcode != null) {

                values.put("invoice_qrcode",  GetStringFromStringForDatabase(invoice_qrcode,false).replace("'",""));
            }
            if(invoice_text != null) {

                values.put("invoice_text",  GetStringFromStringForDatabase(invoice_text,false).replace("'",""));
            }
            if(invoice_print_count != null) {

                values.put("invoice_print_count",  GetStringFromIntegerForDatabase(invoice_print_count,false).replace("'",""));
            }

            // The bound values fill table_id and status in that order; the result is true only
            // when exactly one row matched.
            if (this.database.update("orders", values, sql, new String[]{String.valueOf(table_id), String.valueOf(status)}) == 1) {

                return true;
            } else {

                return false;
            }
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

            databaseClose("updateOrderUploaded");
        }
    }

    /**
     * Updates the print count on a row matched by id, table and status, and always resets uploaded
     * to 0, so a changed count comes with uploaded 0.
     */
    public boolean updateOrderForPrintCount(Long id, String status, String table_id, Integer invoice_print_count){
        try {

            databaseOpen("updateOrderForOffline");
            sql = "id="+id+" and table_id=? and status=?";
            ContentValues values = new ContentValues();
            values.put("uploaded",  GetStringFromIntegerForDatabase(0,false).replace("'",""));
            if(invoice_print_count != null) {

                values.put("invoice_print_count",  GetStringFromIntegerForDatabase(invoice_print_count,false).replace("'",""));
            }

            if (this.database.update("orders", values, sql, new String[]{String.valueOf(table_id), String.valueOf(status)}) == 1) {

                return true;
            } else {

                return false;
            }
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

            databaseClose("updateOrderUploaded");
        }
    }

    /**
     * Sets comment on the order row matched by id, table and status; a null comment leaves the
     * values empty and the result false.
     */
    public boolean updateOrderForComment(Long id, String status, String table_id, String comment){
        try {

            databaseOpen("updateOrderForComment");
            sql = "id="+id+" and table_id=? and status=?";
            ContentValues values = new ContentValues();
            if(comment != null) {

                values.put("comment",  GetStringFromStringForDatabase(comment,false).replace("'",""));
            }

            if (this.database.update("orders", values, sql, new String[]{String.valueOf(table_id), String.valueOf(status)}) == 1) {

                return true;
            } else {

                return false;
            }
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

            databaseClose("updateOrderForComment");
        }
    }

    /**
     * Copies customer details onto the order row matched by id, table and status, writing only
     * non-null fields. customer_company is an Integer, while the postcode is stored as text.
     */
    public boolean updateOrderForCustomer(Long id, String status, String table_id, Integer customer_company, String customer_ident, String customer_tax, String customer_name, String customer_address, String customer_city, String customer_postcode){
        try {

            databaseOpen("updateOrderForCustomer");
            sql = "id="+id+" and table_id=? and status=?";
            ContentValues values = new ContentValues();
            if(customer_company != null) {

                values.put("customer_company",  GetStringFromIntegerForDatabase(customer_company,false).replace("'",""));
            }
            if(customer_ident != null) {

                values.put("customer_ident",  GetStringFromStringForDatabase(customer_ident,false).replace("'",""));
            }
            if(customer_tax != null) {

                values.put("customer_tax",  GetStringFromStringForDatabase(customer_tax,false).replace("'",""));
            }
            if(customer_name != null) {

                values.put("customer_name",  GetStringFromStringForDatabase(customer_name,false).replace("'",""));
            }
            if(customer_address != null) {

                values.put("customer_address",  GetStringFromStringForDatabase(customer_address,false).replace("'",""));
            }
            if(customer_city != null) {

                values.put("customer_city",  GetStringFromStringForDatabase(customer_city,false).replace("'",""));
            }
            if(customer_postcode != null) {

                values.put("customer_postcode",  GetStringFromStringForDatabase(customer_postcode,false).replace("'",""));
            }

            if (this.database.update("orders", values, sql, new String[]{String.valueOf(table_id), String.valueOf(status)}) == 1) {

                return true;
            } else {

                return false;
            }
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

            databaseClose("updateOrderForCustomer");
        }
    }

    /**
     * Removes the 'web' rows of one table and leaves rows with other statuses. The handle is not
     * closed here.
     */
    public boolean deleteOrderFromWeb(String table_id){

        try {

            databaseOpen("deleteOrders");
            sql = "delete from orders where table_id=? and status='web';";
            this.database.execSQL(sql, new Object[]{String.valueOf(table_id)});
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

        }
    }

    /**
     * Removes every order row of a table whatever its status, and leaves the handle open.
     */
    public boolean deleteOrder(String table_id){

        try {

            databaseOpen("deleteOrders");
            sql = "delete from orders where table_id=?;";
            this.database.execSQL(sql, new Object[]{String.valueOf(table_id)});
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {

        }
    }

    /**
     * Removes order rows matching id, product and name. The id is pasted into the statement, so a
     * null id gives id=null, which matches no row because comparisons with NULL are never true.
     * The handle is closed afterwards.
     */
    public boolean deleteOrder(Long order_id, String product_id, String order_name){

        try {

            databaseOpen("deleteOrders");
            sql = "delete from orders where id="+ order_id +" and product_id=? and name=?;";
            this.database.execSQL(sql, new Object[]{String.valueOf(product_id), String.valueOf(order_name)});
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        } finally {
            databaseClose("deleteOrders");
        }
    }

    /**
     * Returns the 'odprto' and 'web' order lines of a location, each joined with its table,
     * product, taxes and unit, in inc_id order. Left joins keep a line whose product_id matches no
     * product, with the product columns NULL. The empty group_id column gives these rows the same
     * group_id column as the product queries.
     */
    public Cursor selectAllOrders(String location_id){
        try {

            databaseOpen("selectAllOrders");
            sql = "select p.*, '' as group_id, " +
                    " o.id as o_id, " +
                    "o.name as o_name, " +
                    "o.price as o_price, " +
                    "o.location_id as o_location_id, " +
                    "o.status as o_status, " +
                    "o.quantity as o_quantity, " +
                    "o.table_id as o_table_id, " +
                    "o.uploaded as o_uploaded, " +
                    "o.discount as o_discount, " +
                    "o.traffic_payments as o_traffic_payments, " +
                    "o.consecutive_item as o_consecutive_item, " +
                    " t.id as t_id, " +
                    "t.name as t_name, " +
                    " t_in.id as tin_id, " +
                    "t_in.owner as tin_owner, " +
                    "t_in.name as tin_name, " +
                    "t_in.value as tin_value, " +
                    "t_in.description as tin_description, " +
                    "t_in.country_id as tin_country_id, " +
                    "t_in.location_id as tin_location_id, " +
                    "t_in.active_record as tin_active_record, " +
                    "t_in.sort_order as tin_sort_order, " +
                    "t_in.created_by as tin_created_by, " +
                    "t_in.updated_by as tin_updated_by, " +
                    "t_in.created_at as tin_created_at, " +
                    "t_in.updated_at as tin_updated_at, " +
                    "t_in.deleted_at as tin_deleted_at, " +
                    " t_out.id as tout_id, " +
                    "t_out.owner as tout_owner, " +
                    "t_out.name as tout_name, " +
                    "t_out.value as tout_value, " +
                    "t_out.description as tout_description, " +
                    "t_out.country_id as tout_country_id, " +
                    "t_out.location_id as tout_location_id, " +
                    "t_out.active_record as tout_active_record, " +
                    "t_out.sort_order as tout_sort_order, " +
                    "t_out.created_by as tout_created_by, " +
                    "t_out.updated_by as tout_updated_by, " +
                    "t_out.created_at as tout_created_at, " +
                    "t_out.updated_at as tout_updated_at, " +
                    "t_out.deleted_at as tout_deleted_at, " +
                    " u.id as u_id, " +
                    "u.name as u_name, " +
                    "u.value as u_value, " +
                    "u.location_id as u_location_id, " +
                    "u.description as u_description, " +
                    "u.active_record as u_active_record, " +
                    "u.sort_order as u_sort_order, " +
                    "u.created_by as u_created_by, " +
                    "u.updated_by as u_updated_by, " +
                    "u.created_at as u_created_at, " +
                    "u.updated_at as u_updated_at, " +
                    "u.deleted_at as u_deleted_at" +
                    " from orders o " +
                    " left outer join tables t on t.id=o.table_id" +
                    " left outer join products p on p.id=o.product_id " +
                    " left outer join taxs t_in on t_in.id=p.tax_in_id " +
                    " left outer join taxs t_out on t_out.id=p.tax_out_id " +
                    " left outer join units u on u.id=p.unit_id" +
                    " where (o.status='odprto' or o.status='web') " +
                    " and o.location_id=? order by o.inc_id;";
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(location_id, false).replace("'", "")});
            // getCount has already run here, which fills the cursor window before the finally
            // closes the handle.
            Log.i("Size query", "" + c.getCount());
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectAllOrders");
        }
    }

    /**
     * Returns every order row of every location and status, with the same joins as
     * selectAllOrders, in inc_id order; no argument is bound.
     */
    public Cursor selectAllOrdersForEmail(String location_id){
        try {

            databaseOpen("selectAllOrdersForEmail");
            sql = "select p.*, '' as group_id, " +
                    " o.id as o_id, " +
                    "o.name as o_name, " +
                    "o.price as o_price, " +
                    "o.location_id as o_location_id, " +
                    "o.status as o_status, " +
                    "o.quantity as o_quantity, " +
                    "o.table_id as o_table_id, " +
                    "o.uploaded as o_uploaded, " +
                    "o.discount as o_discount, " +
                    "o.traffic_payments as o_traffic_payments, " +
                    "o.consecutive_item as o_consecutive_item, " +
                    " t.id as t_id, " +
                    "t.name as t_name, " +
                    " t_in.id as tin_id, " +
                    "t_in.owner as tin_owner, " +
                    "t_in.name as tin_name, " +
                    "t_in.value as tin_value, " +
                    "t_in.description as tin_description, " +
                    "t_in.country_id as tin_country_id, " +
                    "t_in.location_id as tin_location_id, " +
                    "t_in.active_record as tin_active_record, " +
                    "t_in.sort_order as tin_sort_order, " +
                    "t_in.created_by as tin_created_by, " +
                    "t_in.updated_by as tin_updated_by, " +
                    "t_in.created_at as tin_created_at, " +
                    "t_in.updated_at as tin_updated_at, " +
                    "t_in.deleted_at as tin_deleted_at, " +
                    " t_out.id as tout_id, " +
                    "t_out.owner as tout_owner, " +
                    "t_out.name as tout_name, " +
                    "t_out.value as tout_value, " +
                    "t_out.description as tout_description, " +
                    "t_out.country_id as tout_country_id, " +
                    "t_out.location_id as tout_location_id, " +
                    "t_out.active_record as tout_active_record, " +
                    "t_out.sort_order as tout_sort_order, " +
                    "t_out.created_by as tout_created_by, " +
                    "t_out.updated_by as tout_updated_by, " +
                    "t_out.created_at as tout_created_at, " +
                    "t_out.updated_at as tout_updated_at, " +
                    "t_out.deleted_at as tout_deleted_at, " +
                    " u.id as u_id, " +
                    "u.name as u_name, " +
                    "u.value as u_value, " +
                    "u.location_id as u_location_id, " +
                    "u.description as u_description, " +
                    "u.active_record as u_active_record, " +
                    "u.sort_order as u_sort_order, " +
                    "u.created_by as u_created_by, " +
                    "u.updated_by as u_updated_by, " +
                    "u.created_at as u_created_at, " +
                    "u.updated_at as u_updated_at, " +
                    "u.deleted_at as u_deleted_at" +
                    " from orders o " +
                    " left outer join tables t on t.id=o.table_id" +
                    " left outer join products p on p.id=o.product_id " +
                    " left outer join taxs t_in on t_in.id=p.tax_in_id " +
                    " left outer join taxs t_out on t_out.id=p.tax_out_id " +
                    " left outer join units u on u.id=p.unit_id" +
                    " order by o.inc_id;";
            c = this.database.rawQuery(sql, new String[]{});
            Log.i("Size query", "" + c.getCount());
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectAllOrders");
        }
    }

    /**
     * Returns uploaded=0, 'zaključeno' order lines of one location and register whose invoice
     * number starts with the location and register prefix, with invoice, comment and customer
     * columns added. Rows are ordered by invoice_number as text, so P1-B2-10 sorts before P1-B2-9.
     */
    public Cursor selectAllOfflineOrders(String location_id, String location_ident, String cash_ident){
        try {

            databaseOpen("selectAllOfflineOrders");
            sql = "select p.*, '' as group_id, " +
                    " o.id as o_id, " +
                    "o.name as o_name, " +
                    "o.price as o_price, " +
                    "o.location_id as o_location_id, " +
                    "o.status as o_status, " +
                    "o.quantity as o_quantity, " +
                    "o.table_id as o_table_id, " +
                    "o.uploaded as o_uploaded, " +
                    "o.discount as o_discount, " +
                    "o.traffic_payments as o_traffic_payments, " +
                    "o.consecutive_item as o_consecutive_item, " +
                    "o.invoice_date as o_invoice_date, " +
                    "o.invoice_ident as o_invoice_ident, " +
                    "o.invoice_number as o_invoice_number, " +
                    "o.invoice_cash_register as o_invoice_cash_register, " +
                    "o.invoice_tax as o_invoice_tax, " +
                    "o.invoice_zoi as o_invoice_zoi, " +
                    "o.invoice_qrcode as o_invoice_qrcode, " +
                    "o.invoice_text as o_invoice_text, " +
                    "o.invoice_print_count as o_invoice_print_count, " +
                    " o.comment as o_comment, " +
                    " o.customer_company as o_customer_company, " +
                    "o.customer_ident as o_customer_ident, " +
                    "o.customer_tax as o_customer_tax, " +
                    "o.customer_name as o_customer_name, " +
                    "o.customer_address as o_customer_address, " +
                    "o.customer_city as o_customer_city, " +
                    "o.customer_postcode as o_customer_postcode, " +
                    " t.id as t_id, " +
                    "t.name as t_name, " +
                    " t_in.id as tin_id, " +
                    "t_in.owner as tin_owner, " +
                    "t_in.name as tin_name, " +
                    "t_in.value as tin_value, " +
                    "t_in.description as tin_description, " +
                    "t_in.country_id as tin_country_id, " +
                    "t_in.location_id as tin_location_id, " +
                    "t_in.active_record as tin_active_record, " +
                    "t_in.sort_order as tin_sort_order, " +
                    "t_in.created_by as tin_created_by, " +
                    "t_in.updated_by as tin_updated_by, " +
                    "t_in.created_at as tin_created_at, " +
                    "t_in.updated_at as tin_updated_at, " +
                    "t_in.deleted_at as tin_deleted_at, " +
                    " t_out.id as tout_id, " +
                    "t_out.owner as tout_owner, " +
                    "t_out.name as tout_name, " +
                    "t_out.value as tout_value, " +
                    "t_out.description as tout_description, " +
                    "t_out.country_id as tout_country_id, " +
                    "t_out.location_id as tout_location_id, " +
                    "t_out.active_record as tout_active_record, " +
                    "t_out.sort_order as tout_sort_order, " +
                    "t_out.created_by as tout_created_by, " +
                    "t_out.updated_by as tout_updated_by, " +
                    "t_out.created_at as tout_created_at, " +
                    "t_out.updated_at as tout_updated_at, " +
                    "t_out.deleted_at as tout_deleted_at, " +
                    " u.id as u_id, " +
                    "u.name as u_name, " +
                    "u.value as u_value, " +
                    "u.location_id as u_location_id, " +
                    "u.description as u_description, " +
                    "u.active_record as u_active_record, " +
                    "u.sort_order as u_sort_order, " +
                    "u.created_by as u_created_by, " +
                    "u.updated_by as u_updated_by, " +
                    "u.created_at as u_created_at, " +
                    "u.updated_at as u_updated_at, " +
                    "u.deleted_at as u_deleted_at" +
                    " from orders o " +
                    " left outer join tables t on t.id=o.table_id" +
                    " left outer join products p on p.id=o.product_id " +
                    " left outer join taxs t_in on t_in.id=p.tax_in_id " +
                    " left outer join taxs t_out on t_out.id=p.tax_out_id " +
                    " left outer join units u on u.id=p.unit_id" +
                    " where o.uploaded=0 " +
                    " and o.status='zaključeno' " +
                    " and o.invoice_number like ? " +
                    " and o.invoice_cash_register=? " +
                    " and o.location_id=? order by o.invoice_number;";
            // The bound values fill the LIKE prefix, for example P1-B2-%, then the register, then
            // the location id, in the order of the placeholders.
            c = this.database.rawQuery(sql, new String[]{location_ident + "-" + cash_ident + "-%", String.valueOf(cash_ident), GetStringFromStringForDatabase(location_id, false).replace("'", "")});
            Log.i("Size query", "" + c.getCount());
            Log.i("Size query", "" + location_ident);
            Log.i("Size query", "" + cash_ident);
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectAllOfflineOrders");
        }
    }

    /**
     * Same columns and filters as selectAllOfflineOrders except uploaded, limited to invoice_date
     * values within the current day of the device's default time zone.
     */
    public Cursor selectAllTodaysOrders(String location_id, String location_ident, String cash_ident){
        try {

            // Hours, minutes and seconds are set to 00:00:00; milliseconds keep the value read
            // from the clock.
            Calendar calStart = Calendar.getInstance();
            calStart.setTimeInMillis(System.currentTimeMillis());
            calStart.set(Calendar.HOUR_OF_DAY, 0);
            calStart.set(Calendar.MINUTE, 0);
            calStart.set(Calendar.SECOND, 0);
            Log.i("Time", calStart.getTime().toString() + " calStart " + calStart.getTimeInMillis());
            Calendar calEnd = Calendar.getInstance();
            calEnd.setTimeInMillis(System.currentTimeMillis());
            // The end bound is 23:59:59 of the same day, also with the current milliseconds, and
            // BETWEEN includes both bounds.
            calEnd.set(Calendar.HOUR_OF_DAY, 23);
            calEnd.set(Calendar.MINUTE, 59);
            calEnd.set(Calendar.SECOND, 59);
            Log.i("Time", calEnd.getTime().toString() + " calEnd " + calEnd.getTimeInMillis());
            databaseOpen("selectAllTodaysOrders");
            sql = "select p.*, '' as group_id, " +
                    " o.id as o_id, " +
                    "o.name as o_name, " +
                    "o.price as o_price, " +
                    "o.location_id as o_location_id, " +
                    "o.status as o_status, " +
                    "o.quantity as o_quantity, " +
                    "o.table_id as o_table_id, " +
                    "o.uploaded as o_uploaded, " +
                    "o.discount as o_discount, " +
                    "o.traffic_payments as o_traffic_payments, " +
                    "o.consecutive_item as o_consecutive_item, " +
                    "o.invoice_date as o_invoice_date, " +
                    "o.invoice_ident as o_invoice_ident, " +
                    "o.invoice_number as o_invoice_number, " +
                    "o.invoice_cash_register as o_invoice_cash_register, " +
                    "o.invoice_tax as o_invoice_tax, " +
                    "o.invoice_zoi as o_invoice_zoi, " +
                    "o.invoice_qrcode as o_invoice_qrcode, " +
                    "o.invoice_text as o_invoice_text, " +
                    "o.invoice_print_count as o_invoice_print_count, " +
                    " o.comment as o_comment, " +
                    " o.customer_company as o_customer_company, " +
                    "o.customer_ident as o_customer_ident, " +
                    "o.customer_tax as o_customer_tax, " +
                    "o.customer_name as o_customer_name, " +
                    "o.customer_address as o_customer_address, " +
                    "o.customer_city as o_customer_city, " +
                    "o.customer_postcode as o_customer_postcode, " +
                    " t.id as t_id, " +
                    "t.name as t_name, " +
                    " t_in.id as tin_id, " +
                    "t_in.owner as tin_owner, " +
                    "t_in.name as tin_name, " +
                    "t_in.value as tin_value, " +
                    "t_in.description as tin_description, " +
                    "t_in.country_id as tin_country_id, " +
                    "t_in.location_id as tin_location_id, " +
                    "t_in.active_record as tin_active_record, " +
                    "t_in.sort_order as tin_sort_order, " +
                    "t_in.created_by as tin_created_by, " +
                    "t_in.updated_by as tin_updated_by, " +
                    "t_in.created_at as tin_created_at, " +
                    "t_in.updated_at as tin_updated_at, " +
                    "t_in.deleted_at as tin_deleted_at, " +
                    " t_out.id as tout_id, " +
                    "t_out.owner as tout_owner, " +
                    "t_out.name as tout_name, " +
                    "t_out.value as tout_value, " +
                    "t_out.description as tout_description, " +
                    "t_out.country_id as tout_country_id, " +
                    "t_out.location_id as tout_location_id, " +
                    "t_out.active_record as tout_active_record, " +
                    "t_out.sort_order as tout_sort_order, " +
                    "t_out.created_by as tout_created_by, " +
                    "t_out.updated_by as tout_updated_by, " +
                    "t_out.created_at as tout_created_at, " +
                    "t_out.updated_at as tout_updated_at, " +
                    "t_out.deleted_at as tout_deleted_at, " +
                    " u.id as u_id, " +
                    "u.name as u_name, " +
                    "u.value as u_value, " +
                    "u.location_id as u_location_id, " +
                    "u.description as u_description, " +
                    "u.active_record as u_active_record, " +
                    "u.sort_order as u_sort_order, " +
                    "u.created_by as u_created_by, " +
                    "u.updated_by as u_updated_by, " +
                    "u.created_at as u_created_at, " +
                    "u.updated_at as u_updated_at, " +
                    "u.deleted_at as u_deleted_at" +
                    " from orders o " +
                    " left outer join tables t on t.id=o.table_id" +
                    " left outer join products p on p.id=o.product_id " +
                    " left outer join taxs t_in on t_in.id=p.tax_in_id " +
                    " left outer join taxs t_out on t_out.id=p.tax_out_id " +
                    " left outer join units u on u.id=p.unit_id" +
                    " where o.status='zaključeno' " +
                    " and o.invoice_number like ? " +
                    " and o.invoice_cash_register=? " +
                    " and o.location_id=? and o.invoice_date between "+ calStart.getTimeInMillis() +" and "+ calEnd.getTimeInMillis() +" order by o.invoice_number;";
            c = this.database.rawQuery(sql, new String[]{location_ident + "-" + cash_ident + "-%", String.valueOf(cash_ident), GetStringFromStringForDatabase(location_id, false).replace("'", "")});
            Log.i("Size query", "" + c.getCount());
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectAllOfflineOrders");
        }
    }

    /**
     * Returns the 'odprto' and 'web' lines of one order id, each joined with its table, product,
     * taxes and unit. The Long is bound as text, for example 1700, and a null id is bound as the
     * text null.
     */
    public Cursor selectOrder(Long order_id){
        try {

            databaseOpen("selectOrder");
            sql = "select p.*, " +
                    " o.id as o_id, " +
                    "o.name as o_name, " +
                    "o.price as o_price, " +
                    "o.location_id as o_location_id, " +
                    "o.status as o_status, " +
                    "o.quantity as o_quantity, " +
                    "o.table_id as o_table_id, " +
                    "o.uploaded as o_uploaded, " +
                    "o.discount as o_discount, " +
                    "o.traffic_payments as o_traffic_payments, " +
                    "o.consecutive_item as o_consecutive_item, " +
                    " t.id as t_id, " +
                    "t.name as t_name, " +
                    " t_in.id as tin_id, " +
                    "t_in.owner as tin_owner, " +
                    "t_in.name as tin_name, " +
                    "t_in.value as tin_value, " +
                    "t_in.description as tin_description, " +
                    "t_in.country_id as tin_country_id, " +
                    "t_in.location_id as tin_location_id, " +
                    "t_in.active_record as tin_active_record, " +
                    "t_in.sort_order as tin_sort_order, " +
                    "t_in.created_by as tin_created_by, " +
                    "t_in.updated_by as tin_updated_by, " +
                    "t_in.created_at as tin_created_at, " +
                    "t_in.updated_at as tin_updated_at, " +
                    "t_in.deleted_at as tin_deleted_at, " +
                    " t_out.id as tout_id, " +
                    "t_out.owner as tout_owner, " +
                    "t_out.name as tout_name, " +
                    "t_out.value as tout_value, " +
                    "t_out.description as tout_description, " +
                    "t_out.country_id as tout_country_id, " +
                    "t_out.location_id as tout_location_id, " +
                    "t_out.active_record as tout_active_record, " +
                    "t_out.sort_order as tout_sort_order, " +
                    "t_out.created_by as tout_created_by, " +
                    "t_out.updated_by as tout_updated_by, " +
                    "t_out.created_at as tout_created_at, " +
                    "t_out.updated_at as tout_updated_at, " +
                    "t_out.deleted_at as tout_deleted_at, " +
                    " u.id as u_id, " +
                    "u.name as u_name, " +
                    "u.value as u_value, " +
                    "u.location_id as u_location_id, " +
                    "u.description as u_description, " +
                    "u.active_record as u_active_record, " +
                    "u.sort_order as u_sort_order, " +
                    "u.created_by as u_created_by, " +
                    "u.updated_by as u_updated_by, " +
                    "u.created_at as u_created_at, " +
                    "u.updated_at as u_updated_at, " +
                    "u.deleted_at as u_deleted_at" +
                    " from orders o " +
                    " left outer join tables t on t.id=o.table_id" +
                    " left outer join products p on p.id=o.product_id " +
                    " left outer join taxs t_in on t_in.id=p.tax_in_id " +
                    " left outer join taxs t_out on t_out.id=p.tax_out_id " +
                    " left outer join units u on u.id=p.unit_id" +
                    " where o.id=?" +
                    " and (o.status='odprto' or o.status='web') " +
                    " order by o.inc_id;";
            c = this.database.rawQuery(sql, new String[]{GetStringFromLongForDatabase(order_id, false).replace("'", "")});
            Log.i("Size query", "" + c.getCount());
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectOrder");
        }
    }

    /**
     * Returns the 'odprto' and 'web' order lines of one table with the same joins as selectOrder,
     * in inc_id order; null is returned when the table has no such lines.
     */
    public Cursor selectOrderForTable(String table_id){
        try {

            databaseOpen("selectOrderForTable");
            sql = "select p.*, " +
                    " o.id as o_id, " +
                    "o.name as o_name, " +
                    "o.price as o_price, " +
                    "o.location_id as o_location_id, " +
                    "o.status as o_status, " +
                    "o.quantity as o_quantity, " +
                    "o.table_id as o_table_id, " +
                    "o.uploaded as o_uploaded, " +
                    "o.discount as o_discount, " +
                    "o.traffic_payments as o_traffic_payments, " +
                    "o.consecutive_item as o_consecutive_item, " +
                    " t.id as t_id, " +
                    "t.name as t_name, " +
                    " t_in.id as tin_id, " +
                    "t_in.owner as tin_owner, " +
                    "t_in.name as tin_name, " +
                    "t_in.value as tin_value, " +
                    "t_in.description as tin_description, " +
                    "t_in.country_id as tin_country_id, " +
                    "t_in.location_id as tin_location_id, " +
                    "t_in.active_record as tin_active_record, " +
                    "t_in.sort_order as tin_sort_order, " +
                    "t_in.created_by as tin_created_by, " +
                    "t_in.updated_by as tin_updated_by, " +
                    "t_in.created_at as tin_created_at, " +
                    "t_in.updated_at as tin_updated_at, " +
                    "t_in.deleted_at as tin_deleted_at, " +
                    " t_out.id as tout_id, " +
                    "t_out.owner as tout_owner, " +
                    "t_out.name as tout_name, " +
                    "t_out.value as tout_value, " +
                    "t_out.description as tout_description, " +
                    "t_out.country_id as tout_country_id, " +
                    "t_out.location_id as tout_location_id, " +
                    "t_out.active_record as tout_active_record, " +
                    "t_out.sort_order as tout_sort_order, " +
                    "t_out.created_by as tout_created_by, " +
                    "t_out.updated_by as tout_updated_by, " +
                    "t_out.created_at as tout_created_at, " +
                    "t_out.updated_at as tout_updated_at, " +
                    "t_out.deleted_at as tout_deleted_at, " +
                    " u.id as u_id, " +
                    "u.name as u_name, " +
                    "u.value as u_value, " +
                    "u.location_id as u_location_id, " +
                    "u.description as u_description, " +
                    "u.active_record as u_active_record, " +
                    "u.sort_order as u_sort_order, " +
                    "u.created_by as u_created_by, " +
                    "u.updated_by as u_updated_by, " +
                    "u.created_at as u_created_at, " +
                    "u.updated_at as u_updated_at, " +
                    "u.deleted_at as u_deleted_at" +
                    " from orders o " +
                    " left outer join tables t on t.id=o.table_id" +
                    " left outer join products p on p.id=o.product_id " +
                    " left outer join taxs t_in on t_in.id=p.tax_in_id " +
                    " left outer join taxs t_out on t_out.id=p.tax_out_id " +
                    " left outer join units u on u.id=p.unit_id" +
                    " where o.table_id=?" +
                    " and (o.status='odprto' or o.status='web') " +
                    " order by o.inc_id;";
            c = this.database.rawQuery(sql, new String[]{GetStringFromStringForDatabase(table_id, false).replace("'", "")});
            Log.i("Size query", "" + c.getCount());
            return (c != null && c.getCount() > 0) ? c : null;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        } finally {

            databaseClose("selectOrderForTable");
        }
    }
}
