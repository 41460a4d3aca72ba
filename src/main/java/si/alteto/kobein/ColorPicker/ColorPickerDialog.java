/*
 * Alert dialog that wraps a ColorPicker view preset to a starting color and reports the picked
 * color to a listener when the user confirms. OK and Cancel share one click listener, and only OK
 * calls back, so cancelling leaves the caller's color untouched.
 */
package si.alteto.kobein.ColorPicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Main dialog that holds color picker.
 */
public class ColorPickerDialog extends AlertDialog {

    private ColorPicker colorPickerView;
    private final OnColorSelectedListener onColorSelectedListener;
    /**
     * Positive reads the picker's color at click time, so it reflects the user's last change.
     * Negative only dismisses and never notifies the listener.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;

                case BUTTON_POSITIVE:
                    int color = colorPickerView.getColor();
                    onColorSelectedListener.onColorSelected(color);
                    break;
            }
        }
    };

    public ColorPickerDialog(Context context, int initialColor, OnColorSelectedListener listener) {
        super(context);
        onColorSelectedListener = listener;

        // A full-size RelativeLayout holding the centered picker becomes the dialog's content
        // view.
        RelativeLayout colorPickerContainer = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        colorPickerView = new ColorPicker(context);
        colorPickerView.setColor(initialColor);
        colorPickerContainer.addView(colorPickerView, params);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), onClickListener);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), onClickListener);
        setView(colorPickerContainer);
    }

    public interface OnColorSelectedListener {

        /**
         * Called with the picked color when the user confirms the dialog.
         *
         * @param color, color selected
         */
        void onColorSelected(int color);
    }
}
