package si.alteto.kobein.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that can claim to be a text editor, so the soft keyboard opens for its input fields
 * even when the view was created in code (such as a pop-up window) rather than from a layout.
 */
public class MyWebView extends WebView {
    private boolean textEditor;

    /**
     * textEditor true makes the view always report itself as a text editor.
     */
    public MyWebView(Context context, boolean textEditor) {
        super(context);
        this.textEditor = textEditor;
    }

    /**
     * Used when the view is inflated from a layout; it then behaves as a plain WebView.
     */
    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.textEditor = false;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return textEditor || super.onCheckIsTextEditor();
    }
}
