/*
 * Creates and maintains the app's on-device SQLite database through Android's SQLiteOpenHelper.
 * When the helper opens a database file that has no schema yet, onCreate passes a last-sync value
 * of 0 to DataInterface and then builds ten tables: product groups and their members, products,
 * units, taxes, tables, order rows, traffic records, payment methods and customers. A rise in
 * version runs onUpgrade, which drops exactly those ten tables and rebuilds them through onCreate.
 * An upgrade therefore never migrates rows and always leaves the tables empty. The db field is
 * read by close and is set only by onCreate and onUpgrade.
 */
package si.alteto.kobein.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import si.alteto.kobein.Interfaces.DataInterface;

public class DatabaseCore extends SQLiteOpenHelper {

    /**
     * Every instance opens this same database file, whatever version it is given.
     */
    private static final String DATABASE_NAME = "KOBEIN_DATABASE";
    /**
     * Used when the constructor receives 0. Raising it makes the next open run onUpgrade, which
     * wipes and recreates all tables.
     */
    public static final Integer DATABASE_VERSION = 56;

    /**
     * Kept only so that onCreate can build a DataInterface from it.
     */
    private Context context;
    /**
     * Holds the handle passed to onCreate or onUpgrade. It stays null on an instance where neither
     * callback ran, for example when the file is already at the current version.
     */
    private SQLiteDatabase db;

    /**
     * A version of 0 selects DATABASE_VERSION, and any other value goes to SQLiteOpenHelper
     * unchanged. For example, passing 57 against a stored 56 runs onUpgrade, while a value below
     * the stored one runs onDowngrade, which this class does not override and whose default
     * throws.
     */
    public DatabaseCore(Context context, int version) {
        super(context, DATABASE_NAME, null,
                version == 0 ? DATABASE_VERSION : version);
        this.context = context;
    }

    @Override
    public synchronized void close() {
        // Both closes depend on db, which only onCreate and onUpgrade assign.
        if (db != null) {
            this.db.close();
            super.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The preference call is wrapped so that any failure inside DataInterface is printed and
        // table creation still goes ahead.
        try {
            DataInterface dataInterface = new DataInterface(context);
            // This runs on first creation and on every upgrade, because onUpgrade calls onCreate,
            // so each rebuild of empty tables comes with a last-sync value of 0.
            dataInterface.preferencesSetLastSync(0L);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stored so that close can release this handle later.
        this.db = db;

        // Groups are keyed by id together with location_id, so the same group id may exist once
        // per location.
        db.execSQL(
                " create table groups (" +
                        "  id                       TEXT              not null," +
                        "  name                     TEXT," +
                        "  color                    TEXT," +
                        "  sort_order               TEXT," +
                        "  location_id              TEXT," +
                        "  active_record            INTEGER," +
                        "  primary key (id, location_id)" +
                        "  ); "
        );

        // Links products to groups. The composite key lets one product id appear in several groups
        // but only once in each, so a plain insert of the same pair twice fails with a constraint
        // error.
        db.execSQL(
                " create table products_in_groups (" +
                        "  id                       TEXT              not null," +
                        "  group_id                 TEXT," +
                        "  active_record            INTEGER," +
                        "  primary key (id, group_id)" +
                        "  ); "
        );

        // Products are keyed by id alone, unlike groups, so only one row per id can exist whatever
        // its location_id.
        db.execSQL(
                " create table products (" +
                        "  id                       TEXT              not null," +
                        "  name                     TEXT," +
                        "  name_alt                 TEXT," +
                        "  color                    TEXT," +
                        "  image                    TEXT," +
                        "  icon                     TEXT," +
                        "  ean                      TEXT," +
                        "  ident                    TEXT," +
                        "  product_id               REAL," +
                        "  supplier_id              TEXT," +
                        "  unit_id                  TEXT," +
                        "  category_id              TEXT," +
                        "  in_tax_id                TEXT," +
                        "  out_tax_id               TEXT," +
                        "  price_mpcd               REAL," +
                        "  price_mpc                REAL," +
                        "  price_nc                 REAL," +
                        "  input_dosage             REAL," +
                        "  output_dosage            REAL," +
                        "  weight                   REAL," +
                        "  initial_value            REAL," +
                        "  stock_qty                REAL," +
                        "  reorder_qty              REAL," +
                        "  students                 TEXT," +
                        "  type                     TEXT," +
                        "  location_id              TEXT," +
                        "  description              TEXT," +
                        "  name_change              INTEGER," +
                        "  price_change             INTEGER," +
                        "  active_record            INTEGER," +
                        "  sort_order               TEXT," +
                        "  created_by               TEXT," +
                        "  updated_by               TEXT," +
                        "  created_at               REAL," +
                        "  updated_at               REAL," +
                        "  deleted_at               REAL," +
                        "  pivot                    TEXT," +
                        "  tax_in_id                TEXT," +
                        "  tax_out_id               TEXT," +
                        "  primary key (id)" +
                        "  ); "
        );

        // Units and taxes follow the same pattern: a single-column text key, then active_record,
        // sort_order and audit columns, with timestamps held as REAL.
        db.execSQL(
                " create table units (" +
                        "  id                       TEXT              not null," +
                        "  name                     TEXT," +
                        "  value                    TEXT," +
                        "  location_id              TEXT," +
                        "  description              TEXT," +
                        "  active_record            INTEGER," +
                        "  sort_order               TEXT," +
                        "  created_by               TEXT," +
                        "  updated_by               TEXT," +
                        "  created_at               REAL," +
                        "  updated_at               REAL," +
                        "  deleted_at               REAL," +
                        "  primary key (id)" +
                        "  ); "
        );

        // The tax value has REAL affinity, whereas units.value is TEXT, so a number written to
        // units.value is stored as text.
        db.execSQL(
                " create table taxs (" +
                        "  id                       TEXT              not null," +
                        "  owner                    TEXT," +
                        "  name                     TEXT," +
                        "  value                    REAL," +
                        "  description              TEXT," +
                        "  country_id               TEXT," +
                        "  location_id              TEXT," +
                        "  active_record            INTEGER," +
                        "  sort_order               TEXT," +
                        "  created_by               TEXT," +
                        "  updated_by               TEXT," +
                        "  created_at               REAL," +
                        "  updated_at               REAL," +
                        "  deleted_at               REAL," +
                        "  primary key (id)" +
                        "  ); "
        );

        // Restaurant tables are keyed per location, like groups, by (id, location_id).
        db.execSQL(
                " create table tables (" +
                        "  id                       TEXT              not null," +
                        "  name                     TEXT," +
                        "  location_id              TEXT," +
                        "  primary key (id, location_id)" +
                        "  ); "
        );

        // Order rows have no composite key: id is a REAL that may repeat across rows, and each row
        // is identified by inc_id. inc_id is an alias of SQLite's rowid, and AUTOINCREMENT keeps
        // it from reusing the values of deleted rows.
        db.execSQL(
                " create table orders (" +
                        "  id                       REAL              not null," +
                        "  user_id                  TEXT," + //foreign id missing
                        "  table_id                 TEXT," + //foreign table_id missing
                        "  product_id               TEXT," +
                        "  name                     TEXT," +
                        "  price                    REAL," +
                        "  location_id              TEXT," +
                        "  quantity                 REAL," +
                        "  status                   TEXT," +
                        "  uploaded                 INTEGER," +
                        "  discount                 REAL," +
                        "  inc_id                   INTEGER PRIMARY KEY AUTOINCREMENT not null," +
                        "  invoice_date             REAL," +
                        "  invoice_ident            INTEGER," +
                        "  invoice_number           TEXT," +
                        "  invoice_cash_register    TEXT," +
                        "  invoice_tax              TEXT," +
                        "  invoice_zoi              TEXT," +
                        "  invoice_qrcode           TEXT," +
                        "  invoice_text             TEXT," +
                        "  invoice_print_count      INTEGER," +
                        "  traffic_payments         TEXT," +
                        "  comment                  TEXT," +
                        "  customer_company         INTEGER," +
                        "  customer_ident           TEXT," +
                        "  customer_tax             TEXT," +
                        "  customer_name            TEXT," +
                        "  customer_address         TEXT," +
                        "  customer_city            TEXT," +
                        "  customer_postcode        TEXT," +
                        "  consecutive_item         INTEGER," +
                        "  price_change             INTEGER" +
                        "  ); "
        );

        // Traffic entries are keyed per location, and the sum is kept twice: as TEXT in sum and as
        // REAL in sum_numeric.
        db.execSQL(
                " create table traffic (" +
                        "  id                       TEXT              not null," +
                        "  location_id              TEXT," +
                        "  cash_register_id         TEXT," +
                        "  traffic_type             TEXT," +
                        "  ident                    INTEGER," +
                        "  location_ident           TEXT," +
                        "  cr_ident                 TEXT," +
                        "  created_by               TEXT," +
                        "  updated_at               REAL," +
                        "  created_at               REAL," +
                        "  printed_ticket           TEXT," +
                        "  next_ident               TEXT," +
                        "  sum                      TEXT," +
                        "  sum_numeric              REAL," +
                        "  zoi                      TEXT," +
                        "  qr_code                  TEXT," +
                        "  primary key (id, location_id)" +
                        "  ); "
        );

        // Here sort_order is INTEGER, while the other tables declare it TEXT and so order it as
        // strings, e.g. '10' before '9'.
        db.execSQL(
                " create table payments (" +
                        "  id                       TEXT              not null," +
                        "  ident                    TEXT," +
                        "  active_record            INTEGER," +
                        "  name                     TEXT," +
                        "  image                    TEXT," +
                        "  default_payment          TEXT," +
                        "  description              TEXT," +
                        "  sort_order               INTEGER," +
                        "  primary key (id)" +
                        "  ); "
        );


        db.execSQL(
                " create table customers (" +
                        "  id                         TEXT              not null," +
                        "  name                       TEXT," +
                        "  address                    TEXT," +
                        "  billing_address_city       TEXT," +
                        "  billing_address_postalcode INTEGER," +
                        "  tax_number                 TEXT," +
                        "  active_record              INTEGER," +
                        "  primary key (id)" +
                        "  ); "
        );
    }

    /**
     * oldVersion and newVersion are ignored, so an upgrade of one step or of many is handled the
     * same way, by discarding all ten tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        this.db = db;
        // drop tables

        db.execSQL("drop table if exists groups");
        // IF EXISTS lets each drop succeed even when an older schema never had that table. The
        // order of the drops does not matter because no table declares a foreign key.
        db.execSQL("drop table if exists products");
        db.execSQL("drop table if exists products_in_groups");
        db.execSQL("drop table if exists units");
        db.execSQL("drop table if exists taxs");
        db.execSQL("drop table if exists tables");
        db.execSQL("drop table if exists orders");
        db.execSQL("drop table if exists traffic");
        db.execSQL("drop table if exists payments");
        db.execSQL("drop table if exists customers");

        // Rebuilds the current schema on the same handle, which also resets the last-sync value
        // through onCreate.
        onCreate(this.db);
    }

}
