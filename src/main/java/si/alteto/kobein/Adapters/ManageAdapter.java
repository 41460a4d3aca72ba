/*
 * Backs a RecyclerView that lists one of six kinds of records: groups, products, taxes, units,
 * users or payments. The kind is chosen by the type field, with one list and one ViewHolder class
 * per kind. getItemCount, onCreateViewHolder and onBindViewHolder all branch on the same type
 * value, so for a given type the list counted, the layout inflated and the holder cast match, and
 * a type equal to none of the first five constants is treated as payments in all three. Each bound
 * row wires three icons: a save icon flips the record's active flag and sends an update through
 * WebInterface, an edit icon starts the matching Add activity, and a delete icon asks for
 * confirmation and then calls deleteModel. Web callbacks report back through the static
 * ManagingActivity.instance by hiding its loader and calling refreshTables, and a deletion removes
 * the row from the local list only when the result is RESULT_OK.
 */
package si.alteto.kobein.Adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import si.alteto.kobein.Activities.AddGroupActivity;
import si.alteto.kobein.Activities.AddPaymentActivity;
import si.alteto.kobein.Activities.AddProductActivity;
import si.alteto.kobein.Activities.AddTaxActivity;
import si.alteto.kobein.Activities.AddUnitActivity;
import si.alteto.kobein.Activities.AddUserActivity;
import si.alteto.kobein.Activities.ManagingActivity;
import si.alteto.kobein.Interfaces.DataInterface;
import si.alteto.kobein.Interfaces.WebInterface;
import si.alteto.kobein.Models.Group;
import si.alteto.kobein.Models.Payment;
import si.alteto.kobein.Models.Product;
import si.alteto.kobein.Models.Tax;
import si.alteto.kobein.Models.Unit;
import si.alteto.kobein.Models.User;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;

public class ManageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used for toasts, resources, dialogs and startActivity; AlertDialog.Builder needs a context
     * that can host a window, such as an Activity.
     */
    private Context context;
    /**
     * Each list is read by getItemCount and onBindViewHolder only while type selects it, so the
     * other five can sit unused.
     */
    private List<Group> itemsGroup;
    private List<Product> itemsProduct;
    private List<Tax> itemsTax;
    private List<Unit> itemsUnit;
    private List<User> itemsUser;
    private List<Payment> itemsPayment;
    private DataInterface diData;
    /**
     * Carries every update and delete request; results arrive as a Message whose what field is
     * compared with Constants.RESULT_OK.
     */
    private WebInterface wiWeb;
    /**
     * 0 until setType is called; a value equal to none of the five TYPE_MANAGE_ constants checked
     * below is handled as payments.
     */
    private Integer type = 0;

    /**
     * The six lists are kept by reference, so removals made after a successful delete act on the
     * same list objects the caller passed in, and getItemCount follows any change the caller makes
     * to them.
     */
    public ManageAdapter(List<Group> itemsGroup, List<Product> itemsProduct, List<Tax> itemsTax, List<Unit> itemsUnit, List<User> itemsUser, List<Payment> itemsPayment, Context context, DataInterface diData, WebInterface wiWeb) {
        this.itemsGroup = itemsGroup;
        this.itemsProduct = itemsProduct;
        this.itemsTax = itemsTax;
        this.itemsUnit = itemsUnit;
        this.itemsUser = itemsUser;
        this.itemsPayment = itemsPayment;
        this.context = context;
        this.diData = diData;
        this.wiWeb = wiWeb;
    }

    /**
     * Only stores the value and sends no notification. getItemViewType is not overridden, so every
     * holder shares view type 0 and its class is fixed when it is created; a holder made under an
     * earlier type that reaches onBindViewHolder would fail the cast to the new holder class.
     */
    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }

    @Override
    public int getItemCount() {
        // Tests the five named types in order and returns the payment list's size for anything
        // else; for example, TYPE_MANAGE_UNITS fails the first three tests, matches the fourth and
        // returns itemsUnit.size().
        return type == Constants.TYPE_MANAGE_GROUPS ? itemsGroup.size() : (type == Constants.TYPE_MANAGE_PRODUCTS ? itemsProduct.size() : (type == Constants.TYPE_MANAGE_TAXES ? itemsTax.size() : (type == Constants.TYPE_MANAGE_UNITS ? itemsUnit.size() : (type == Constants.TYPE_MANAGE_USERS ? itemsUser.size() : itemsPayment.size()))));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        // Every listener set in these branches reads its list at index i when it runs, so it acts
        // on whatever element sits at that index at click time.
        if (type == Constants.TYPE_MANAGE_GROUPS) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) viewHolder;
            groupViewHolder.vTitle.setText(itemsGroup.get(i).getName());
            // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB. A value it cannot parse
            // throws, and the catch paints the swatch with the transparent color resource instead,
            // so one bad color does not stop the row from binding.
            try {
                groupViewHolder.vColor.setBackgroundColor(Color.parseColor(itemsGroup.get(i).getColor()));
            } catch (Exception e) {
                groupViewHolder.vColor.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }
            // The save icon mirrors active_record: the save drawable for active records and the
            // cancelled drawable for inactive ones.
            if (itemsGroup.get(i).getActive_record()) {
                groupViewHolder.vSave.setImageDrawable(context.getResources().getDrawable(R.drawable.manage_save));
            } else {
                groupViewHolder.vSave.setImageDrawable(context.getResources().getDrawable(R.drawable.manage_cancelled));
            }

            groupViewHolder.vSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity is read from its static field when the click happens and kept
                    // in main, so the callback hides the loader on the same activity that showed
                    // it.
                    final ManagingActivity main = ManagingActivity.instance;
                    main.showLoader(true);

                    // The flag is flipped on the local object before the request, so the object
                    // handed to updateGroup already carries the new value.
                    itemsGroup.get(i).setActive_record(!itemsGroup.get(i).getActive_record());
                    wiWeb.updateGroup(itemsGroup.get(i), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            main.showLoader(false);
                            main.refreshTables(false);

                            if (message.what != Constants.RESULT_OK) {
                                Toast.makeText(context, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();

                                // Comes after the refreshTables(false) above, so on failure both
                                // calls run, the false one first.
                                main.refreshTables(true);
                            }

                            // Under the Handler.Callback contract, returning false lets the
                            // Handler's own handleMessage see the message as well.
                            return false;
                        }
                    });
                }
            });

            groupViewHolder.vEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the group's id is placed in the intent, under the key "id"; no other
                    // field travels with it.
                    Intent myIntent = new Intent(context, AddGroupActivity.class);
                    myIntent.putExtra("id", itemsGroup.get(i).getId());
                    context.startActivity(myIntent);
                }
            });

            groupViewHolder.vDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title joins a fixed prefix with the record's name. The positive button
                    // runs the delete and the negative button only dismisses.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("ZBRIŠEM " + itemsGroup.get(i).getName() + "?");

                    // Set up the buttons
                    builder.setPositiveButton("DA", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final ManagingActivity main = ManagingActivity.instance;
                            main.showLoader(true);
                            // Deletion is keyed by the group's id together with
                            // Constants.MODEL_GROUP; the same deleteModel call serves every kind,
                            // which is told apart by the model argument.
                            wiWeb.deleteModel(itemsGroup.get(i).getId(), Constants.MODEL_GROUP, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    // On failure the list is left as it is and refreshTables(true)
                                    // runs. On success the element at i is removed. In both cases
                                    // the loader is then hidden and refreshTables(false) follows,
                                    // and no notify call on this adapter is made here.
                                    if (message.what != Constants.RESULT_OK) {
                                        Toast.makeText(context, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();

                                        main.refreshTables(true);
                                    } else {
                                        // List.remove(int) shifts later elements down by one; with
                                        // five items, deleting index 2 moves the item that was at
                                        // 3 to 2, and getItemCount then reports 4.
                                        itemsGroup.remove(i);
                                    }
                                    main.showLoader(false);
                                    main.refreshTables(false);

                                    return false;
                                }
                            });
                            // Closes the dialog right after the request is queued, without waiting
                            // for the callback.
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("NE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            });
        } else if (type == Constants.TYPE_MANAGE_PRODUCTS) {
            // The cast holds only if this holder was created while type was TYPE_MANAGE_PRODUCTS.
            ProductViewHolder productViewHolder = (ProductViewHolder) viewHolder;
            productViewHolder.vTitle.setText(itemsProduct.get(i).getName());
            // Price and tax are shown through their formatted getters, and the tax text comes from
            // the product's tax_out object.
            productViewHolder.vPrice.setText(itemsProduct.get(i).getPrice_mpcFormatted());
            productViewHolder.vTax.setText(itemsProduct.get(i).getTax_out().getValueFormatted());
            if (itemsProduct.get(i).getActive_record()) {
                productViewHolder.vSave.setImageDrawable(context.getResources().getDrawable(R.drawable.manage_save));
            } else {
                productViewHolder.vSave.setImageDrawable(context.getResources().getDrawable(R.drawable.manage_cancelled));
            }

            productViewHolder.vSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same loader handling as the group toggle: the activity reference captured
                    // here is the one told to hide the loader later.
                    final ManagingActivity main = ManagingActivity.instance;
                    main.showLoader(true);

                    // The flip happens before getGroups is read, so the request carries both the
                    // new flag and the product's current groups.
                    itemsProduct.get(i).setActive_record(!itemsProduct.get(i).getActive_record());
                    // The product's own groups list is passed to updateProduct, so the toggle
                    // request carries the product's current group assignments.
                    ArrayList<String> arrGroups = itemsProduct.get(i).getGroups();

                    wiWeb.updateProduct(itemsProduct.get(i), arrGroups, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            // Loader off and refreshTables(false) on every result; a failure adds
                            // the toast and refreshTables(true).
                            main.showLoader(false);
                            main.refreshTables(false);

                            if (message.what != Constants.RESULT_OK) {
                                Toast.makeText(context, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();

                                main.refreshTables(true);
                            }

                            return false;
                        }
                    });
                }
            });

            productViewHolder.vEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(context, AddProductActivity.class);
                    // Only the id is passed, under "id", as for groups.
                    myIntent.putExtra("id", itemsProduct.get(i).getId());
                    context.startActivity(myIntent);
                }
            });

            productViewHolder.vDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("ZBRIŠEM " + itemsProduct.get(i).getName() + "?");

                    // Set up the buttons
                    builder.setPositiveButton("DA", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No explicit dismiss here; a button set through AlertDialog.Builder
                            // closes the dialog after its listener returns, so the dialog still
                            // goes away.
                            final ManagingActivity main = ManagingActivity.instance;
                            main.showLoader(true);

                            // Keyed by the product's id and Constants.MODEL_PRODUCT.
                            wiWeb.deleteModel(itemsProduct.get(i).getId(), Constants.MODEL_PRODUCT, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    // Same outcome rule as for groups: the product leaves the list
                                    // only on RESULT_OK, by the index i captured at bind time.
                                    if (message.what != Constants.RESULT_OK) {
                                        Toast.makeText(context, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();

                                        main.refreshTables(true);
                                    } else {
                                        itemsProduct.remove(i);
                                    }
                                    main.showLoader(false);
                                    main.refreshTables(false);

                                    return false;
                                }
                            });
                        }
                    });
                    builder.setNegativeButton("NE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            });
        } else if (type == Constants.TYPE_MANAGE_TAXES) {
            // The cast holds only if this holder was created while type was TYPE_MANAGE_TAXES.
            TaxViewHolder taxViewHolder = (TaxViewHolder) viewHolder;
            taxViewHolder.vTitle.setText(itemsTax.get(i).getName());
            // The tax row shows the name and the formatted value from getValueFormatted.
            taxViewHolder.vTax.setText(itemsTax.get(i).getValueFormatted());
            if (itemsTax.get(i).getActive_record()) {
                taxViewHolder.vSave.setImageDrawable(context.getResources().getDrawable(R.drawable.manage_save));
            } else {
                taxViewHolder.vSave.setImageDrawable(context.getResources().getDrawable(R.drawable.manage_cancelled));
            }

            taxViewHolder.vSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ManagingActivity main = ManagingActivity.instance;
                    main.showLoader(true);

                    // The flag flips locally before updateTax is called, so the tax object sent
                    // already has the new value.
                    itemsTax.get(i).setActive_record(!itemsTax.get(i).getActive_record());
                    // Tax records go through updateTax with no extra arguments, unlike products,
                    // which also send their groups.
                    wiWeb.updateTax(itemsTax.get(i), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            main.showLoader(false);
                            main.refreshTables(false);

                            // Same failure handling as the other toggles: toast, then
                            // refreshTables(true) after the false refresh above.
                            if (message.what != Constants.RESULT_OK) {
                                Toast.makeText(context, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();

                                main.refreshTables(true);
                            }

                            return false;
                        }
                    });
                }
            });

            taxViewHolder.vEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the tax's id travels to AddTaxActivity.
                    Intent myIntent = new Intent(context, AddTaxActivity.class);
                    myIntent.putExtra("id", itemsTax.get(i).getId());
                    context.startActivity(myIntent);
                }
            });

            taxViewHolder.vDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("ZBRIŠEM " + itemsTax.get(i).getName() + "?");

                    // Set up the buttons
                    builder.setPositiveButton("DA", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog closes by itself after this listener returns; the loader
                            // stays up until the callback hides it.
                            final ManagingActivity main = ManagingActivity.instance;
                            main.showLoader(true);

                            // Keyed by the tax's id and Constants.MODEL_TAX.
                            wiWeb.deleteModel(itemsTax.get(i).getId(), Constants.MODEL_TAX, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    if (message.what != Constants.RESULT_OK) {
                                        Toast.makeText(context, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();

                                        main.refreshTables(true);
                                    } else {
                                        // Runs only on RESULT_OK; later taxes move down one index.
                                        itemsTax.remove(i);
                                    }
                                    main.showLoader(false);
                                    main.refreshTables(false);

                                    return false;
                                }
                            });
                        }
                    });
                    builder.setNegativeButton("NE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            });
        } else if (type == Constants.TYPE_MANAGE_UNITS) {
            // The cast holds only if this holder was created while type was TYPE_MANAGE_UNITS.
            UnitViewHolder unitViewHolder = (UnitViewHolder) viewHolder;
            unitViewHolder.vTitle.setText(itemsUnit.get(i).getName());
            // The unit's value, not its name, fills the sign field.
            unitViewHolder.vSign.setText(itemsUnit.get(i).getValue());
            if (itemsUnit.get(i).getActive_record()) {
                unitViewHolder.vSave.setImageDrawable(context.getResources().getDrawable(R.drawable.manage_save));
            } else {
                unitViewHolder.vSave.setImageDrawable(context.getResources().getDrawable(R.drawable.manage_cancelled));
            }

            unitViewHolder.vSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ManagingActivity main = ManagingActivity.instance;
                    main.showLoader(true);

                    // The flag flips locally before updateUnit sends the unit.
                    itemsUnit.get(i).setActive_record(!itemsUnit.get(i).getActive_record());
                    wiWeb.updateUnit(itemsUnit.get(i), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            // Loader off and refreshTables(false) first, whatever the result.
                            main.showLoader(false);
                            main.refreshTables(false);

                            if (message.what != Constants.RESULT_OK) {
                                Toast.makeText(context, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();

                                main.refreshTables(true);
                            }

                            return false;
                        }
                    });
                }
            });

            unitViewHolder.vEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the unit's id travels to AddUnitActivity.
                    Intent myIntent = new Intent(context, AddUnitActivity.class);
                    myIntent.putExtra("id", itemsUnit.get(i).getId());
                    context.startActivity(myIntent);
                }
            });

            unitViewHolder.vDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("ZBRIŠEM " + itemsUnit.get(i).getName() + "?");

                    // Set up the buttons
                    builder.setPositiveButton("DA", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final ManagingActivity main = ManagingActivity.instance;
                            main.showLoader(true);

                            // Keyed by the unit's id and Constants.MODEL_UNIT.
                            wiWeb.deleteModel(itemsUnit.get(i).getId(), Constants.MODEL_UNIT, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    if (message.what != Constants.RESULT_OK) {
                                        Toast.makeText(context, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();

                                        main.refreshTables(true);
                                    } else {
                                        // Runs only on RESULT_OK; the list shrinks by one and
                                        // later units move down one index.
                                        itemsUnit.remove(i);
                                    }
                                    main.showLoader(false);
                                    main.refreshTables(false);

                                    return false;
                                }
                            });
                        }
                    });
                    builder.setNegativeButton("NE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            });
        } else if (type == Constants.TYPE_MANAGE_USERS) {
            // The cast holds only if this holder was created while type was TYPE_MANAGE_USERS.
            UserViewHolder userViewHolder = (UserViewHolder) viewHolder;
            // User rows show first name, last name, name and tax number; no id is read while
            // binding.
            userViewHolder.vFirstname.setText(itemsUser.get(i).getFirst_name());
            userViewHolder.vLastname.setText(itemsUser.get(i).getLast_name());
            userViewHolder.vName.setText(itemsUser.get(i).getName());
            userViewHolder.vTax.setText(itemsUser.get(i).getTax_number());
            if (itemsUser.get(i).getActive_record()) {
                userViewHolder.vSave.setImageDrawable(context.getResources().getDrawable(R.drawable.manage_save));
            } else {
                userViewHolder.vSave.setImageDrawable(context.getResources().getDrawable(R.drawable.manage_cancelled));
            }

            userViewHolder.vSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ManagingActivity main = ManagingActivity.instance;
                    main.showLoader(true);

                    // The flag flips locally before updateUser sends the user.
                    itemsUser.get(i).setActive_record(!itemsUser.get(i).getActive_record());
                    wiWeb.updateUser(itemsUser.get(i), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            // Same completion order as the other toggles: loader off,
                            // refreshTables(false), then the failure extras.
                            main.showLoader(false);
                            main.refreshTables(false);

                            if (message.what != Constants.RESULT_OK) {
                                Toast.makeText(context, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();

                                main.refreshTables(true);
                            }

                            return false;
                        }
                    });
                }
            });

            userViewHolder.vEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the other kinds, the user editor gets each field as its own extra
                    // instead of an id. Every value is read from the list at index i when the icon
                    // is tapped.
                    Intent myIntent = new Intent(context, AddUserActivity.class);
                    myIntent.putExtra("first_name", itemsUser.get(i).getFirst_name());
                    myIntent.putExtra("last_name", itemsUser.get(i).getLast_name());
                    myIntent.putExtra("name", itemsUser.get(i).getName());
                    myIntent.putExtra("address", itemsUser.get(i).getAddress());
                    myIntent.putExtra("city", itemsUser.get(i).getCity());
                    myIntent.putExtra("zip", itemsUser.get(i).getZip());
                    myIntent.putExtra("tax_number", itemsUser.get(i).getTax_number());
                    myIntent.putExtra("email", itemsUser.get(i).getEmail());
                    myIntent.putExtra("phone", itemsUser.get(i).getPhone());
                    myIntent.putExtra("mobile", itemsUser.get(i).getMobile());
                    myIntent.putExtra("birth_date", itemsUser.get(i).getBirth_date());
                    myIntent.putExtra("image", itemsUser.get(i).getImage());
                    myIntent.putExtra("gender", itemsUser.get(i).getGender());
                    myIntent.putExtra("description", itemsUser.get(i).getDescription());
                    myIntent.putExtra("username", itemsUser.get(i).getUsername());
                    myIntent.putExtra("sort_order", itemsUser.get(i).getSort_order());
                    // The pivot travels as the text returned by its toString(), not as the object
                    // itself.
                    myIntent.putExtra("pivot", itemsUser.get(i).getPivot().toString());
                    // active_record is passed as it stands at click time, so a toggle made earlier
                    // on this row is already reflected.
                    myIntent.putExtra("active_record", itemsUser.get(i).getActive_record());
                    context.startActivity(myIntent);
                }
            });

            userViewHolder.vDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // The dialog title uses the user's name field, not the first and last names.
                    builder.setTitle("ZBRIŠEM " + itemsUser.get(i).getName() + "?");

                    // Set up the buttons
                    builder.setPositiveButton("DA", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final ManagingActivity main = ManagingActivity.instance;
                            main.showLoader(true);
                            // The id for deletion comes from the pivot's user_id entry rather than
                            // a getId call, and the model name is the literal "user" instead of a
                            // Constants entry. getString throws JSONException when user_id is
                            // absent or cannot be read as a string, and the catch below handles
                            // that.
                            try {
                                wiWeb.deleteModel(itemsUser.get(i).getPivot().getString("user_id"), "user", new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message message) {
                                        if (message.what != Constants.RESULT_OK) {
                                            Toast.makeText(context, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();

                                            main.refreshTables(true);
                                        } else {
                                            // Runs only on RESULT_OK; later users move down one
                                            // index.
                                            itemsUser.remove(i);
                                        }
                                        main.showLoader(false);
                                        main.refreshTables(false);

                                        return false;
                                    }
                                });
                            } catch (JSONException e) {
                                // Reached before any request is sent: the stack trace is printed,
                                // the error toast shown and refreshTables(true) called.
                                e.printStackTrace();
                                Toast.makeText(context, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();

                                main.refreshTables(true);
                            }
                        }
                    });
                    builder.setNegativeButton("NE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            });
        } else {
            // The fallback branch: any type not matched above is bound as a payment row, matching
            // the fallback in getItemCount and onCreateViewHolder.
            PaymentViewHolder paymentViewHolder = (PaymentViewHolder) viewHolder;
            paymentViewHolder.vTitle.setText(itemsPayment.get(i).getName());
            paymentViewHolder.vIdent.setText(itemsPayment.get(i).getIdent());
            // When the flag is true, the text is the same string used for the dialogs' positive
            // button; when it is false, it is the negative button's string.
            paymentViewHolder.vDefault.setText(itemsPayment.get(i).getDefault_payment() ? "DA" : "NE");
            if (itemsPayment.get(i).getActive_record()) {
                paymentViewHolder.vSave.setImageDrawable(context.getResources().getDrawable(R.drawable.manage_save));
            } else {
                paymentViewHolder.vSave.setImageDrawable(context.getResources().getDrawable(R.drawable.manage_cancelled));
            }

            paymentViewHolder.vSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ManagingActivity main = ManagingActivity.instance;
                    main.showLoader(true);

                    // The flag flips locally before updatePayment sends the payment.
                    itemsPayment.get(i).setActive_record(!itemsPayment.get(i).getActive_record());
                    wiWeb.updatePayment(itemsPayment.get(i), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            // Loader off and refreshTables(false) on every result; a failure adds
                            // the toast and refreshTables(true).
                            main.showLoader(false);
                            main.refreshTables(false);

                            if (message.what != Constants.RESULT_OK) {
                                Toast.makeText(context, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();

                                main.refreshTables(true);
                            }

                            return false;
                        }
                    });
                }
            });

            paymentViewHolder.vEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The payment editor receives the id plus ident, name, default_payment and
                    // active_record as extras, all read at click time.
                    Intent myIntent = new Intent(context, AddPaymentActivity.class);
                    myIntent.putExtra("id", itemsPayment.get(i).getId());
                    myIntent.putExtra("ident", itemsPayment.get(i).getIdent());
                    myIntent.putExtra("name", itemsPayment.get(i).getName());
                    myIntent.putExtra("default_payment", itemsPayment.get(i).getDefault_payment());
                    myIntent.putExtra("active_record", itemsPayment.get(i).getActive_record());
                    context.startActivity(myIntent);
                }
            });

            paymentViewHolder.vDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("ZBRIŠEM " + itemsPayment.get(i).getName() + "?");

                    // Set up the buttons
                    builder.setPositiveButton("DA", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final ManagingActivity main = ManagingActivity.instance;
                            main.showLoader(true);

                            // Keyed by the payment's id and Constants.MODEL_PAYMENT.
                            wiWeb.deleteModel(itemsPayment.get(i).getId(), Constants.MODEL_PAYMENT, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    // Same rule as the other deletes: the local list changes only
                                    // on RESULT_OK, and refreshTables(false) follows in both
                                    // cases.
                                    if (message.what != Constants.RESULT_OK) {
                                        Toast.makeText(context, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();

                                        main.refreshTables(true);
                                    } else {
                                        // Removes by the index captured at bind time; later
                                        // payments move down one index.
                                        itemsPayment.remove(i);
                                    }
                                    main.showLoader(false);
                                    main.refreshTables(false);

                                    return false;
                                }
                            });
                        }
                    });
                    builder.setNegativeButton("NE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;

        if (type == Constants.TYPE_MANAGE_GROUPS) {
            // Builds the group row and its holder from item_manage_group.
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_manage_group, viewGroup, false);
            viewHolder = new GroupViewHolder(view);
            return viewHolder;
        } else if (type == Constants.TYPE_MANAGE_PRODUCTS) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_manage_product, viewGroup, false);
            viewHolder = new ProductViewHolder(view);
            return viewHolder;
        } else if (type == Constants.TYPE_MANAGE_TAXES) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_manage_tax, viewGroup, false);
            viewHolder = new TaxViewHolder(view);
            return viewHolder;
        } else if (type == Constants.TYPE_MANAGE_UNITS) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_manage_unit, viewGroup, false);
            viewHolder = new UnitViewHolder(view);
            return viewHolder;
        } else if (type == Constants.TYPE_MANAGE_USERS) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_manage_user, viewGroup, false);
            viewHolder = new UserViewHolder(view);
            return viewHolder;
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_manage_payment, viewGroup, false);
            viewHolder = new PaymentViewHolder(view);
        }

        // Only the payment branch reaches this return; the other branches return inside their own
        // blocks.
        return viewHolder;

    }

    /*define interface*/
    public static interface OnItemClickListener {
        /**
         * Receives the tapped row view and the holder's adapter position at the moment of the
         * click, which is RecyclerView.NO_POSITION (-1) if the holder is no longer bound to an
         * item.
         */
        public void onItemClick(View view, int position);
    }

    /**
     * Null until setOnItemClickListener is called; each holder checks it at click time, so a
     * listener set later still applies to rows that already exist.
     */
    private OnItemClickListener itemClickListener;

    /**
     * Replaces any earlier listener, and passing null turns row clicks off.
     */
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.itemClickListener = mItemClickListener;
    }

    /**
     * Holds the group row's views. The whole row gets this holder as its click listener, while
     * taps on the three icons go to the listeners set in onBindViewHolder.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView vTitle;
        protected LinearLayout vColor;
        protected ImageView vSave;
        protected ImageView vEdit;
        protected ImageView vDelete;

        public GroupViewHolder(View v) {
            super(v);
            // findViewById returns null for an id missing from item_manage_group, which would
            // surface as a NullPointerException the first time binding touches that field.
            vTitle = v.findViewById(R.id.title);
            vColor = v.findViewById(R.id.color);
            vSave = v.findViewById(R.id.manageSave);
            vEdit = v.findViewById(R.id.manageEdit);
            vDelete = v.findViewById(R.id.manageDelete);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Adds price and tax text views to the title and the three icons; its ids are looked up in
     * item_manage_product.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView vTitle;
        protected TextView vPrice;
        protected TextView vTax;
        protected ImageView vSave;
        protected ImageView vEdit;
        protected ImageView vDelete;

        public ProductViewHolder(View v) {
            super(v);
            vTitle = v.findViewById(R.id.title);
            vPrice = v.findViewById(R.id.price);
            vTax = v.findViewById(R.id.tax);
            vSave = v.findViewById(R.id.manageSave);
            vEdit = v.findViewById(R.id.manageEdit);
            vDelete = v.findViewById(R.id.manageDelete);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // Same forwarding as the group holder: nothing happens when no listener is set.
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Shows the tax name and its formatted value, plus the three icons.
     */
    public class TaxViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView vTitle;
        protected TextView vTax;
        protected ImageView vSave;
        protected ImageView vEdit;
        protected ImageView vDelete;

        public TaxViewHolder(View v) {
            super(v);
            vTitle = v.findViewById(R.id.title);
            vTax = v.findViewById(R.id.tax);
            vSave = v.findViewById(R.id.manageSave);
            vEdit = v.findViewById(R.id.manageEdit);
            vDelete = v.findViewById(R.id.manageDelete);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * vSign displays the unit's value; the rest matches the other holders.
     */
    public class UnitViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView vTitle;
        protected TextView vSign;
        protected ImageView vSave;
        protected ImageView vEdit;
        protected ImageView vDelete;

        public UnitViewHolder(View v) {
            super(v);
            vTitle = v.findViewById(R.id.title);
            vSign = v.findViewById(R.id.sign);
            vSave = v.findViewById(R.id.manageSave);
            vEdit = v.findViewById(R.id.manageEdit);
            vDelete = v.findViewById(R.id.manageDelete);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Has four text views and no title field, so item_manage_user supplies the firstname,
     * lastname, name and tax ids instead of title.
     */
    public class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView vFirstname;
        protected TextView vLastname;
        protected TextView vName;
        protected TextView vTax;
        protected ImageView vSave;
        protected ImageView vEdit;
        protected ImageView vDelete;

        public UserViewHolder(View v) {
            super(v);
            vFirstname = v.findViewById(R.id.firstname);
            vLastname = v.findViewById(R.id.lastname);
            vName = v.findViewById(R.id.name);
            vTax = v.findViewById(R.id.tax);
            vSave = v.findViewById(R.id.manageSave);
            vEdit = v.findViewById(R.id.manageEdit);
            vDelete = v.findViewById(R.id.manageDelete);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // Forwards the row tap with the current adapter position, as the other holders do.
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * vDefault shows the default_payment flag as one of the two button strings; the ids come from
     * item_manage_payment.
     */
    public class PaymentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView vTitle;
        protected TextView vIdent;
        protected TextView vDefault;
        protected ImageView vSave;
        protected ImageView vEdit;
        protected ImageView vDelete;

        public PaymentViewHolder(View v) {
            super(v);
            vTitle = v.findViewById(R.id.title);
            vIdent = v.findViewById(R.id.ident);
            vDefault = v.findViewById(R.id.defaultPayment);
            vSave = v.findViewById(R.id.manageSave);
            vEdit = v.findViewById(R.id.manageEdit);
            vDelete = v.findViewById(R.id.manageDelete);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Last of the six identical forwarders; with no listener set, a row tap does nothing.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
