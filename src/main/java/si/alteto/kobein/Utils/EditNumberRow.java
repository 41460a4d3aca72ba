/*
 * A vertical layout with a centred label row above a row holding one decimal EditText. The row
 * reports its number to the caller through a Handler.Callback, in a Message whose obj is a Double
 * and whose arg1 is the row's index, so one callback can serve many rows. The constructor sends
 * the starting value first and then sends each parsable edit.
 */
package si.alteto.kobein.Utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EditNumberRow extends LinearLayout {
    private EditText editText;

    /**
     * A null clickable leaves the field disabled, and a null inserted starts it at 0.0.
     */
    public EditNumberRow(Context context, int index, String hint, Double inserted, Boolean clickable, Handler.Callback callback) {
        super(context);
        if (clickable == null) {
            clickable = false;
        }
        if (inserted == null) {
            inserted = 0.0;
        }

        //first update
        if (callback != null) {
            // The text watcher is added only after setText, so the initial text fires no change.
            // This explicit message is what gives the callback the starting value even if the user
            // never edits.
            Message msg = new Message();
            msg.obj = inserted;
            msg.arg1 = index;
            callback.handleMessage(msg);
        }

        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The text box is fixed at 120 by 80 dp, converted to pixels for this screen.
        LinearLayout.LayoutParams linLayoutParamText = new LinearLayout.LayoutParams(convertDpToPixel(120, context), convertDpToPixel(80, context));
        LinearLayout MainLayout = this;
        MainLayout.setOrientation(LinearLayout.VERTICAL);
        MainLayout.setLayoutParams(linLayoutParam);

        LinearLayout RowLayout1 = new LinearLayout(context);
        RowLayout1.setLayoutParams(linLayoutParam);
        RowLayout1.setOrientation(LinearLayout.HORIZONTAL);
        RowLayout1.setGravity(Gravity.CENTER);

        LinearLayout RowLayout2 = new LinearLayout(context);
        RowLayout2.setLayoutParams(linLayoutParam);
        RowLayout2.setOrientation(LinearLayout.HORIZONTAL);
        RowLayout2.setGravity(Gravity.CENTER);

        editText = new EditText(context);
        editText.setLayoutParams(linLayoutParamText);
        editText.setTextSize(20);
        // Double.toString shows a whole value with a trailing ".0", so 5 appears as "5.0".
        editText.setText(inserted.toString());
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty text sends nothing, so after the field is cleared the callback keeps the
                // last value it was sent.
                if (callback != null && charSequence.length() != 0) {
                    try {
                        Message msg = new Message();
                        // A comma decimal is accepted: "3,5" becomes "3.5", which parses to 3.5.
                        msg.obj = Double.valueOf(charSequence.toString().replace(",", "."));
                        msg.arg1 = index;
                        callback.handleMessage(msg);
                    } catch (Exception e) {
                        // Text that does not parse, such as a lone ".", is reported as 0.0 rather
                        // than skipped.
                        Message msg = new Message();
                        msg.obj = 0.0;
                        msg.arg1 = index;
                        callback.handleMessage(msg);
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        editText.setEnabled(clickable);
        // Selecting everything on focus means typing replaces the old number instead of appending
        // to it.
        editText.setSelectAllOnFocus(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_GO);
        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Enter only hides the keyboard. Returning false still lets the EditText handle
                // the key itself.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        TextView textView = new TextView(context);
        textView.setText(hint);
        textView.setTextSize(20);
        textView.setLayoutParams(linLayoutParam);
        textView.setGravity(Gravity.CENTER);

        RowLayout1.addView(textView, 0);
        RowLayout2.addView(editText);

        MainLayout.addView(RowLayout1);
        MainLayout.addView(RowLayout2);
    }

    private static int convertDpToPixel(float dp, Context context) {
        // Scales by densityDpi over the 160 dpi baseline and truncates. At 320 dpi, 120 dp becomes
        // 240 px.
        return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }


    private void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
