/*
 * Builds app model objects from the current row of an Android database Cursor, with one static
 * method per model type. Each method reads columns named by a caller-supplied prefix plus a fixed
 * column name, so one joined row can feed several models. getProduct also fills its unit from "u_"
 * columns and its two taxes from "tin_" and "tout_", getOrder fills its table from "t_", and
 * getItem builds its product from unprefixed columns. No method moves the cursor, so the caller
 * must position it on a row first. Exceptions are caught inside each method, so callers still get
 * a model back, which may be only partly filled.
 */
package si.alteto.kobein.Interfaces;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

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

/**
 * Stateless holder of static row-to-model mappers; it keeps no fields, so the methods can be
 * called in any order.
 */
public class ModelFromDatabaseInterface {

	/**
	 * Only id and name are required columns; free and time are read only when getColumnIndex finds
	 * them (it returns -1 for an absent column), so the same mapper works for queries with or
	 * without them.
	 */
	public static Table getTable(Cursor c, String prefix) {

		Table model = new Table();
		try {

			// If id or name is absent, the read fails and the catch returns the model with only
			// the fields set before the failure.
			model.setId(c.getString(c.getColumnIndex(prefix + "id")));
			model.setName(c.getString(c.getColumnIndex(prefix + "name")));
			if (c.getColumnIndex(prefix + "free") >= 0) {
				// The stored value is inverted: any positive value means the table is taken, so 2
				// gives free = false and 0 gives free = true.
				model.setFree(c.getInt(c.getColumnIndex(prefix + "free")) > 0 ? false : true);
			}
			if (c.getColumnIndex(prefix + "time") >= 0) {
				model.setTime(c.getLong(c.getColumnIndex(prefix + "time")));
			}

		} catch (Exception e) {

			e.printStackTrace();

		}
		return model;
	}

	/**
	 * Every column is required and all reads share one try, so the first failing read stops the
	 * rest and later fields keep their defaults; the setter order decides which fields survive a
	 * missing column.
	 */
	public static Unit getUnit(Cursor cursor, String prefix) {

		Unit model = new Unit();
		try {

			model.setId(cursor.getString(cursor.getColumnIndex(prefix + "id")));
			model.setName(cursor.getString(cursor.getColumnIndex(prefix + "name")));
			model.setValue(cursor.getString(cursor.getColumnIndex(prefix + "value")));
			model.setLocation_id(cursor.getString(cursor.getColumnIndex(prefix + "location_id")));
			model.setDescription(cursor.getString(cursor.getColumnIndex(prefix + "description")));
			// Only exactly 1 counts as active; 0, 2 or -1 all give false.
			model.setActive_record(cursor.getInt(cursor.getColumnIndex(prefix + "active_record")) == 1 ? true : false);
			model.setSort_order(cursor.getString(cursor.getColumnIndex(prefix + "sort_order")));
			model.setCreated_by(cursor.getString(cursor.getColumnIndex(prefix + "created_by")));
			model.setUpdated_by(cursor.getString(cursor.getColumnIndex(prefix + "updated_by")));
			model.setCreated_at(cursor.getLong(cursor.getColumnIndex(prefix + "created_at")));
			model.setUpdated_at(cursor.getLong(cursor.getColumnIndex(prefix + "updated_at")));
			model.setDeleted_at(cursor.getLong(cursor.getColumnIndex(prefix + "deleted_at")));

		} catch (Exception e) {

			e.printStackTrace();

		}
		return model;
	}

	/**
	 * Same all-or-prefix pattern as getUnit, but the owner id comes from the column prefix +
	 * "owner", not "owner_id", and the value is read as a double.
	 */
	public static Tax getTax(Cursor cursor, String prefix) {

		Tax model = new Tax();
		try {

			model.setId(cursor.getString(cursor.getColumnIndex(prefix + "id")));
			model.setOwner_id(cursor.getString(cursor.getColumnIndex(prefix + "owner")));
			model.setName(cursor.getString(cursor.getColumnIndex(prefix + "name")));
			model.setValue(cursor.getDouble(cursor.getColumnIndex(prefix + "value")));
			model.setCountry_id(cursor.getString(cursor.getColumnIndex(prefix + "country_id")));
			model.setLocation_id(cursor.getString(cursor.getColumnIndex(prefix + "location_id")));
			model.setDescription(cursor.getString(cursor.getColumnIndex(prefix + "description")));
			model.setActive_record(cursor.getInt(cursor.getColumnIndex(prefix + "active_record")) == 1 ? true : false);
			model.setSort_order(cursor.getString(cursor.getColumnIndex(prefix + "sort_order")));
			model.setCreated_by(cursor.getString(cursor.getColumnIndex(prefix + "created_by")));
			model.setUpdated_by(cursor.getString(cursor.getColumnIndex(prefix + "updated_by")));
			model.setCreated_at(cursor.getLong(cursor.getColumnIndex(prefix + "created_at")));
			model.setUpdated_at(cursor.getLong(cursor.getColumnIndex(prefix + "updated_at")));
			model.setDeleted_at(cursor.getLong(cursor.getColumnIndex(prefix + "deleted_at")));

		} catch (Exception e) {

			e.printStackTrace();

		}
		return model;
	}

	/**
	 * Reads the product's own columns with the given prefix, then fills nested unit and tax models
	 * from fixed prefixes. The nested mappers catch their own errors, so a missing unit or tax
	 * column does not abort the product.
	 */
	public static Product getProduct(Cursor cursor, String prefix) {

		Product model = new Product();
		try {

			model.setId(cursor.getString(cursor.getColumnIndex(prefix + "id")));
			model.setName(cursor.getString(cursor.getColumnIndex(prefix + "name")));
			model.setName_alt(cursor.getString(cursor.getColumnIndex(prefix + "name_alt")));
			model.setColor(cursor.getString(cursor.getColumnIndex(prefix + "color")));
			model.setImage(cursor.getString(cursor.getColumnIndex(prefix + "image")));
			model.setIcon(cursor.getString(cursor.getColumnIndex(prefix + "icon")));
			model.setEan(cursor.getString(cursor.getColumnIndex(prefix + "ean")));
			model.setIdent(cursor.getString(cursor.getColumnIndex(prefix + "ident")));
			model.setSupplier_id(cursor.getString(cursor.getColumnIndex(prefix + "supplier_id")));
			model.setUnit_id(cursor.getString(cursor.getColumnIndex(prefix + "unit_id")));
			// The unit prefix is fixed at "u_" whatever prefix the product uses, so the query must
			// alias the joined unit columns that way.
			model.setUnit(getUnit(cursor, "u_"));
			model.setCategory_id(cursor.getString(cursor.getColumnIndex(prefix + "category_id")));
			model.setIn_tax_id(cursor.getString(cursor.getColumnIndex(prefix + "in_tax_id")));
			model.setOut_tax_id(cursor.getString(cursor.getColumnIndex(prefix + "out_tax_id")));
			model.setPrice_mpcd(cursor.getDouble(cursor.getColumnIndex(prefix + "price_mpcd")));
			model.setPrice_mpc(cursor.getDouble(cursor.getColumnIndex(prefix + "price_mpc")));
			model.setPrice_nc(cursor.getDouble(cursor.getColumnIndex(prefix + "price_nc")));
			model.setInput_dosage(cursor.getDouble(cursor.getColumnIndex(prefix + "input_dosage")));
			model.setOutput_dosage(cursor.getDouble(cursor.getColumnIndex(prefix + "output_dosage")));
			model.setWeight(cursor.getDouble(cursor.getColumnIndex(prefix + "weight")));
			model.setInitial_value(cursor.getDouble(cursor.getColumnIndex(prefix + "initial_value")));
			model.setStock_qty(cursor.getDouble(cursor.getColumnIndex(prefix + "stock_qty")));
			model.setReorder_qty(cursor.getDouble(cursor.getColumnIndex(prefix + "reorder_qty")));
			model.setStudents(cursor.getString(cursor.getColumnIndex(prefix + "students")));
			model.setType(cursor.getString(cursor.getColumnIndex(prefix + "type")));
			model.setLocation_id(cursor.getString(cursor.getColumnIndex(prefix + "location_id")));
			model.setDescription(cursor.getString(cursor.getColumnIndex(prefix + "description")));
			model.setName_change(cursor.getInt(cursor.getColumnIndex(prefix + "name_change")) == 1 ? true : false);
			model.setPrice_change(cursor.getInt(cursor.getColumnIndex(prefix + "price_change")) == 1 ? true : false);
			model.setActive_record(cursor.getInt(cursor.getColumnIndex(prefix + "active_record")) == 1 ? true : false);
			model.setSort_order(cursor.getString(cursor.getColumnIndex(prefix + "sort_order")));
			model.setCreated_by(cursor.getString(cursor.getColumnIndex(prefix + "created_by")));
			model.setUpdated_by(cursor.getString(cursor.getColumnIndex(prefix + "updated_by")));
			model.setCreated_at(cursor.getLong(cursor.getColumnIndex(prefix + "created_at")));
			model.setUpdated_at(cursor.getLong(cursor.getColumnIndex(prefix + "updated_at")));
			model.setDeleted_at(cursor.getLong(cursor.getColumnIndex(prefix + "deleted_at")));

			try {
				// The pivot has its own try so a bad pivot never stops the taxes below. A null
				// column makes length() throw and an invalid JSON string throws while parsing; in
				// both cases setPivot is skipped. An empty string sets null explicitly.
				model.setPivot(cursor.getString(cursor.getColumnIndex(prefix + "pivot")).length() > 0 ? new JSONObject(cursor.getString(cursor.getColumnIndex(prefix + "pivot"))) : null);
			} catch (Exception e) {
			}
			// Input and output taxes come from the same row through the fixed prefixes "tin_" and
			// "tout_".
			model.setTax_in(getTax(cursor, "tin_"));
			model.setTax_out(getTax(cursor, "tout_"));

		} catch (Exception e) {

			e.printStackTrace();

		}
		return model;
	}

	/**
	 * Maps the few group columns; a failure leaves the remaining fields at their defaults.
	 */
	public static Group getGroup(Cursor cursor, String prefix) {

		Group model = new Group();
		try {

			model.setId(cursor.getString(cursor.getColumnIndex(prefix + "id")));
			model.setName(cursor.getString(cursor.getColumnIndex(prefix + "name")));
			model.setColor(cursor.getString(cursor.getColumnIndex(prefix + "color")));
			model.setSort_order(cursor.getString(cursor.getColumnIndex(prefix + "sort_order")));
			model.setActive_record(cursor.getInt(cursor.getColumnIndex(prefix + "active_record")) == 1 ? true : false);

		} catch (Exception e) {

			e.printStackTrace();

		}
		return model;
	}

	/**
	 * The core block (id, table, location, status, uploaded, traffic payments) must succeed, or
	 * the method returns early and skips the comment, invoice and customer blocks. Each of those
	 * three blocks then has its own try, so a missing column in one group does not affect the
	 * others.
	 */
	public static Order getOrder(Cursor cursor, String prefix) {

		Order model = new Order();
		try {

			model.setId(cursor.getLong(cursor.getColumnIndex(prefix + "id")));
			// The table comes from "t_" columns of the same row, independent of the order prefix.
			model.setTable(getTable(cursor, "t_"));
			model.setLocation_id(cursor.getString(cursor.getColumnIndex(prefix + "location_id")));
			model.setStatus(cursor.getString(cursor.getColumnIndex(prefix + "status")));
			model.setUploaded(cursor.getInt(cursor.getColumnIndex(prefix + "uploaded")) == 1 ? true : false);
			try {
				Log.i("traffic_payments", "value:" + cursor.getString(cursor.getColumnIndex(prefix + "traffic_payments")));
				// The value is first parsed as strict JSON; the fallback below runs only on a
				// JSONException.
				model.setTrafficPayments(new JSONObject(cursor.getString(cursor.getColumnIndex(prefix + "traffic_payments"))));
			} catch (JSONException e) {
				try {
					// Not valid JSON: quote the keys and values of the map-style string and parse again
					String value = cursor.getString(cursor.getColumnIndex(prefix + "traffic_payments"));
					// Trace for a flat map string "{a:1,b:2}": the brace, colon and comma rewrites
					// give "{'a':'1','b':'2'}", which JSONObject accepts with single quotes. The
					// later three rewrites repair nested maps: "{a:{b:1}}" becomes
					// "{'a':'{'b':'1'}'}", and then "}}" and ":{" are restored, giving
					// "{'a':{'b':'1'}}".
					value = value.replace("{", "{'");
					value = value.replace(":", "':'");
					value = value.replace(",", "','");
					value = value.replace("}", "'}");
					value = value.replace("}'}", "}}");
					value = value.replace(":'{", ":{");
					value = value.replace("}','", "},'");
					Log.i("traffic_payments", "value:" + value);
					model.setTrafficPayments(new JSONObject(value));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {

			e.printStackTrace();
			// Early return: a failure in the core block means the later optional blocks are never
			// read.
			return model;

		}

		// The comment column is optional; if it is absent, the comment stays unset silently.
		try {

			model.setComment(cursor.getString(cursor.getColumnIndex(prefix + "comment")));

		} catch (Exception e) {
		}

		// Invoice fields are read in sequence inside one try, so an absent column stops the
		// invoice fields after it but not the customer block.
		try {

			model.setInvoice_date(cursor.getLong(cursor.getColumnIndex(prefix + "invoice_date")));
			model.setInvoice_ident(cursor.getInt(cursor.getColumnIndex(prefix + "invoice_ident")));
			model.setInvoice_number(cursor.getString(cursor.getColumnIndex(prefix + "invoice_number")));
			model.setInvoice_cash_register(cursor.getString(cursor.getColumnIndex(prefix + "invoice_cash_register")));
			model.setInvoice_tax(cursor.getString(cursor.getColumnIndex(prefix + "invoice_tax")));
			model.setInvoice_zoi(cursor.getString(cursor.getColumnIndex(prefix + "invoice_zoi")));
			model.setInvoice_qrcode(cursor.getString(cursor.getColumnIndex(prefix + "invoice_qrcode")));
			model.setInvoice_text(cursor.getString(cursor.getColumnIndex(prefix + "invoice_text")));
			model.setInvoice_print_count(cursor.getInt(cursor.getColumnIndex(prefix + "invoice_print_count")));

		} catch (Exception e) {
		}

		try {

			// Only exactly 1 marks the customer as a company.
			model.setCustomer_company(cursor.getInt(cursor.getColumnIndex(prefix + "customer_company")) == 1 ? true : false);
			model.setCustomer_ident(cursor.getString(cursor.getColumnIndex(prefix + "customer_ident")));
			model.setCustomer_tax(cursor.getString(cursor.getColumnIndex(prefix + "customer_tax")));
			model.setCustomer_name(cursor.getString(cursor.getColumnIndex(prefix + "customer_name")));
			model.setCustomer_address(cursor.getString(cursor.getColumnIndex(prefix + "customer_address")));
			model.setCustomer_city(cursor.getString(cursor.getColumnIndex(prefix + "customer_city")));
			model.setCustomer_postcode(cursor.getString(cursor.getColumnIndex(prefix + "customer_postcode")));

		} catch (Exception e) {
		}

		return model;
	}

	/**
	 * Item columns use the given prefix, but the product is built with an empty prefix, so with
	 * prefix "i_" the item id comes from "i_id" and the product id from "id". With an empty prefix
	 * both read the same columns. getProduct also expects the "u_", "tin_" and "tout_" columns in
	 * this row.
	 */
	public static Item getItem(Cursor cursor, String prefix) {

		Item model = new Item();
		try {

			model.setId(cursor.getLong(cursor.getColumnIndex(prefix + "id")));
			model.setTable_id(cursor.getString(cursor.getColumnIndex(prefix + "table_id")));
			// getProduct catches its own errors, so a product mapping failure still lets the item
			// fields below be read.
			model.setProduct(getProduct(cursor, ""));
			model.setName(cursor.getString(cursor.getColumnIndex(prefix + "name")));
			model.setPrice(cursor.getDouble(cursor.getColumnIndex(prefix + "price")));
			model.setQuantity(cursor.getDouble(cursor.getColumnIndex(prefix + "quantity")));
			model.setStatus(cursor.getString(cursor.getColumnIndex(prefix + "status")));
			model.setDiscount(cursor.getDouble(cursor.getColumnIndex(prefix + "discount")));

			model.setUploaded(cursor.getInt(cursor.getColumnIndex(prefix + "uploaded")) == 1 ? true : false);
			// This is the last read; any earlier failure leaves it and the uploaded flag at their
			// defaults.
			model.setConsecutive_item(cursor.getInt(cursor.getColumnIndex(prefix + "consecutive_item")));

		} catch (Exception e) {

			e.printStackTrace();

		}
		return model;
	}

	/**
	 * Maps a payment method row; active and default flags are true only for a stored 1.
	 */
	public static Payment getPayment(Cursor cursor, String prefix) {

		Payment model = new Payment();
		try {

			model.setId(cursor.getString(cursor.getColumnIndex(prefix + "id")));
			model.setIdent(cursor.getString(cursor.getColumnIndex(prefix + "ident")));
			model.setName(cursor.getString(cursor.getColumnIndex(prefix + "name")));
			model.setActive_record(cursor.getInt(cursor.getColumnIndex(prefix + "active_record")) == 1 ? true : false);
			model.setImage(cursor.getString(cursor.getColumnIndex(prefix + "image")));
			model.setDescription(cursor.getString(cursor.getColumnIndex(prefix + "description")));
			model.setDefault_payment(cursor.getInt(cursor.getColumnIndex(prefix + "default_payment")) == 1 ? true : false);
			model.setSort_order(cursor.getString(cursor.getColumnIndex(prefix + "sort_order")));

		} catch (Exception e) {

			e.printStackTrace();

		}
		return model;
	}

	/**
	 * The sum is kept both as the stored string and as a double read from a separate sum_numeric
	 * column; the two reads are independent.
	 */
	public static Traffic getTraffic(Cursor cursor, String prefix) {

		Traffic model = new Traffic();
		try {

			model.setId(cursor.getString(cursor.getColumnIndex(prefix + "id")));
			model.setLocation_id(cursor.getString(cursor.getColumnIndex(prefix + "location_id")));
			model.setCash_register_id(cursor.getString(cursor.getColumnIndex(prefix + "cash_register_id")));
			model.setTraffic_type(cursor.getString(cursor.getColumnIndex(prefix + "traffic_type")));
			model.setIdent(cursor.getInt(cursor.getColumnIndex(prefix + "ident")));
			model.setLocation_ident(cursor.getString(cursor.getColumnIndex(prefix + "location_ident")));
			model.setCr_ident(cursor.getString(cursor.getColumnIndex(prefix + "cr_ident")));
			model.setCreated_by(cursor.getString(cursor.getColumnIndex(prefix + "created_by")));
			model.setUpdated_at(cursor.getLong(cursor.getColumnIndex(prefix + "updated_at")));
			model.setCreated_at(cursor.getLong(cursor.getColumnIndex(prefix + "created_at")));
			model.setPrinted_ticket(cursor.getString(cursor.getColumnIndex(prefix + "printed_ticket")));
			model.setSum(cursor.getString(cursor.getColumnIndex(prefix + "sum")));
			model.setSum_numeric(cursor.getDouble(cursor.getColumnIndex(prefix + "sum_numeric")));
			model.setZoi(cursor.getString(cursor.getColumnIndex(prefix + "zoi")));
			model.setQr_code(cursor.getString(cursor.getColumnIndex(prefix + "qr_code")));
			model.setNext_ident(cursor.getString(cursor.getColumnIndex(prefix + "next_ident")));

		} catch (Exception e) {

			e.printStackTrace();

		}
		return model;
	}

	/**
	 * The postal code is read as an int through getInt, while the other customer fields are
	 * strings.
	 */
	public static Customer getCustomer(Cursor cursor, String prefix) {

		Customer model = new Customer();
		try {

			model.setId(cursor.getString(cursor.getColumnIndex(prefix + "id")));
			model.setName(cursor.getString(cursor.getColumnIndex(prefix + "name")));
			model.setActive_record(cursor.getInt(cursor.getColumnIndex(prefix + "active_record")) == 1 ? true : false);
			model.setBilling_address_city(cursor.getString(cursor.getColumnIndex(prefix + "billing_address_city")));
			model.setBilling_address_postalcode(cursor.getInt(cursor.getColumnIndex(prefix + "billing_address_postalcode")));
			model.setTax_number(cursor.getString(cursor.getColumnIndex(prefix + "tax_number")));
			model.setAddress(cursor.getString(cursor.getColumnIndex(prefix + "address")));

		} catch (Exception e) {

			e.printStackTrace();

		}
		return model;
	}

}
