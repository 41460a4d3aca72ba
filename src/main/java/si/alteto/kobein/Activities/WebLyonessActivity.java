/*
 * Drives a web terminal site inside a WebView: it logs in with credentials passed in the launching
 * intent and, when invoice data is also passed, fills in and submits an entry form. onCreate sets
 * up the main WebView with UriWebViewClient and UriChromeClient, reads the intent extras and
 * starts a 15-second timeout. UriWebViewClient.onPageFinished injects JavaScript into pages from
 * the target host. The first such page gets the login form filled and clicked; a later one gets
 * the invoice fields filled, followed by a chain of delayed focus, submit and confirm steps. The
 * shared success flag is set either at the confirm step or when shouldOverrideUrlLoading sees the
 * session cookie in a login-only run, and it decides whether the timeout clears the stored
 * credentials and closes the activity.
 */
package si.alteto.kobein.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import si.alteto.kobein.Interfaces.DataInterface;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Dimensions;
import si.alteto.kobein.Utils.MyWebView;

public class WebLyonessActivity extends AppCompatActivity {

    /**
     * Frame that holds the main WebView; popup WebViews made by onCreateWindow are added to it and
     * later removed by shouldOverrideUrlLoading.
     */
    private FrameLayout container;
    private MyWebView webview, webviewPop, webviewInvoice;
    /**
     * Holds the most recent URL navigated while no popup was open.
     */
    private String last_target_url;
    private Context context;
    /**
     * One-way latches that make onPageFinished run each injection at most once per activity
     * instance, so later page loads don't refill or resubmit. loggedIn is set after the login
     * script or when the session cookie is seen; invoiceDone is set after the invoice chain is
     * scheduled.
     */
    private Boolean loggedIn = false, invoiceDone = false;
    /**
     * Filled from intent extras in onCreate. When amount, customerId and invoiceNumber are all
     * empty the run is login-only, and shouldOverrideUrlLoading finishes the activity as soon as
     * it sees the session cookie.
     */
    String user = "", pwd = "", customerId = "", amount = "", invoiceNumber = "";
    /**
     * Read by the timeout runnable; only the confirm step of the invoice chain and the login-only
     * cookie check set it to true.
     */
    Boolean success = false;

    /**
     * Loaded as the first page and used by isTargetHost as the reference for scheme and host; its
     * path plays no part in the match.
     */
    private static final String target_url_prefix = "https://vterm.lyoness.ag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_lyoness);

        // Locks orientation by device class, landscape for tablets and portrait otherwise.
        if (Dimensions.isTablet(WebLyonessActivity.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Any exception during setup is only logged, and the activity carries on with whatever was
        // configured before it.
        try {
            // Cookies must be kept so that the login session cookie persists and can be detected
            // in shouldOverrideUrlLoading.
            CookieManager.getInstance().setAcceptCookie(true);
            container = findViewById(R.id.webview_frame);
            webview = findViewById(R.id.webView);
            WebSettings webSettings = webview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAppCacheEnabled(true);
            // Together with multiple-window support, this makes window.open and target=_blank
            // calls go to UriChromeClient.onCreateWindow instead of replacing the current page.
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setSupportMultipleWindows(true);
            webview.setWebViewClient(new UriWebViewClient());
            webview.setWebChromeClient(new UriChromeClient());
            webview.loadUrl(target_url_prefix);
            webview.addJavascriptInterface(new AjaxHandler(this), "ajaxHandler");
            if (webviewPop != null) {
                webviewPop.setVisibility(View.GONE);
            }
            if (webview != null) {
                webview.setVisibility(View.VISIBLE);
            }
            // Application context, used later to construct popup WebViews in onCreateWindow.
            context = getApplicationContext();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // WebView callbacks run on the main thread after onCreate returns, so these values are in
        // place before onPageFinished first injects them.
        user = getIntent().getStringExtra("username");
        pwd = getIntent().getStringExtra("password");
        customerId = getIntent().getStringExtra("customer_id");
        amount = getIntent().getStringExtra("amount");
        invoiceNumber = getIntent().getStringExtra("invoice_number");

        // Give up and clear the stored credentials if nothing succeeded in time
        Handler h1 = new Handler();
        // Runs on the main looper 15 seconds after creation. If nothing has set success, it shows
        // a failure toast, blanks the stored username and password through DataInterface and
        // finishes; otherwise it does nothing.
        runnableStop = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!success) {
                        Toast toast = Toast.makeText(WebLyonessActivity.this, "Neuspe\u0161no izvedena akcija Lyoness", Toast.LENGTH_SHORT);
                        toast.show();
                        DataInterface di = new DataInterface(WebLyonessActivity.this);
                        di.preferencesSetLyonessUsername("");
                        di.preferencesSetLyonessPassword("");
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The 15000 ms window must cover page loads plus the 3000 ms invoice chain started from
        // onPageFinished.
        h1.postDelayed(runnableStop, 15000);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. For example, a'b becomes a\'b; escaping the quote first would give
        // a\\'b, which ends the JavaScript string early.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    // Tells whether the given URL points to the Lyoness terminal host over the same scheme
    private static boolean isTargetHost(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri target = Uri.parse(target_url_prefix);
        return target.getScheme().equalsIgnoreCase(uri.getScheme())
                && target.getHost().equalsIgnoreCase(uri.getHost());
    }

    /**
     * Handles requests from page script to open a new window.
     */
    class UriChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView mWebView, boolean isDialog, boolean isUserGesture,
                                      android.os.Message resultMsg) {

            // Each request gets a new full-size popup stacked over the main view in the container.
            // It carries the same client and ajaxHandler bridge, so the login and invoice
            // injections also apply inside it. Handing it back through the WebViewTransport and
            // sending resultMsg is what lets the WebView load the requested URL into it; returning
            // true reports that the window was created.
            webviewPop = new MyWebView(context, true);
            webviewPop.setVerticalScrollBarEnabled(false);
            webviewPop.setHorizontalScrollBarEnabled(false);
            webviewPop.setWebViewClient(new UriWebViewClient());
            webviewPop.getSettings().setJavaScriptEnabled(true);
            webviewPop.getSettings().setSavePassword(false);
            webviewPop.setLayoutParams(
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            webviewPop.addJavascriptInterface(
                    new AjaxHandler(WebLyonessActivity.this), "ajaxHandler");
            container.addView(webviewPop);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(webviewPop);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Only logs; popups are removed in shouldOverrideUrlLoading instead.
            Log.d("onCloseWindow", "called");
        }

    }

    /**
     * Shared by the main and popup WebViews. Its state lives in the activity's fields, so the
     * latches and flags are common to all views.
     */
    private class UriWebViewClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Log.i("#####!!!!!", url);
            return null;
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            // Login is checked first, and because the invoice branch is an else-if, a page that
            // triggers login never also triggers the invoice. The invoice runs on a later
            // target-host page. If the cookie check has already set loggedIn, login injection is
            // skipped.
            if (!loggedIn && isTargetHost(url)) {
                Log.i("1$$$$$$$$$$$$$$$$$$$$$", url);
                // Fills the username and password fields by element id and clicks the login
                // button, with values escaped for the single-quoted literals.
                String str = "javascript:document.getElementById('FormModel_UserName').value = '" + escapeJs(user) + "';document.getElementById('FormModel_Password').value='" + escapeJs(pwd) + "';document.getElementById('btnlogin').click();";
                // evaluateJavascript exists from API 19; older versions run the same script
                // through a javascript: URL. The returned value is only logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript(str,
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    Log.i("ON_RECEIVE_VALUE", ":" + s);
                                }
                            });
                } else {
                    view.loadUrl(str);
                }
                // Set once the script is dispatched, whatever the page does with it; a login that
                // never completes is left to the timeout.
                loggedIn = true;
            } else if (isTargetHost(url) &&
                    !invoiceDone &&
                    amount.length() > 0 &&
                    customerId.length() > 0 &&
                    invoiceNumber.length() > 0) {
                Log.i("2$$$$$$$$$$$$$$$$$$$$$", url);
                // Only fills the amount, reference and reader fields; the delayed chain below does
                // the submitting.
                String str2 = "javascript:document.getElementById('FormModel_Amount').value='" + escapeJs(amount) + "';document.getElementById('FormModel_ReferenceNumber').value='" + escapeJs(invoiceNumber) + "';document.getElementById('FormModel_Reader').value = '" + escapeJs(customerId) + "';";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript(str2,
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    Log.i("ON_RECEIVE_VALUE", ":" + s);
                                }
                            });
                } else {
                    view.loadUrl(str2);
                }
                // Focus the amount, submit and confirm the form one step at a time
                Handler h2 = new Handler();
                // Timing from this page finish: at 500 ms the amount field is focused, at 2000 ms
                // submitButton is clicked, at 2500 ms submitOkButton is clicked and success is
                // set, and at 3000 ms a toast is shown and the activity finishes. Every step
                // targets the same view captured by the final parameter.
                Runnable r2 = new Runnable() {
                    @Override
                    public void run() {
                        String str3 = "javascript:document.getElementById('FormModel_Amount').focus();";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            view.evaluateJavascript(str3,
                                    new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                            Log.i("ON_RECEIVE_VALUE", ":" + s);
                                        }
                                    });
                        } else {
                            view.loadUrl(str3);
                        }
                        Handler h3 = new Handler();
                        Runnable r3 = new Runnable() {
                            @Override
                            public void run() {
                                String str4 = "javascript:document.getElementById('submitButton').click();";
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    view.evaluateJavascript(str4,
                                            new ValueCallback<String>() {
                                                @Override
                                                public void onReceiveValue(String s) {
                                                    Log.i("ON_RECEIVE_VALUE", ":" + s);
                                                }
                                            });
                                } else {
                                    view.loadUrl(str4);
                                }
                                Handler h4 = new Handler();
                                Runnable r4 = new Runnable() {
                                    @Override
                                    public void run() {
                                        String str5 = "javascript:document.getElementById('submitOkButton').click();";
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            view.evaluateJavascript(str5,
                                                    new ValueCallback<String>() {
                                                        @Override
                                                        public void onReceiveValue(String s) {
                                                            Log.i("ON_RECEIVE_VALUE", ":" + s);
                                                        }
                                                    });
                                        } else {
                                            view.loadUrl(str5);
                                        }
                                        // Set as soon as the confirm click is dispatched; the
                                        // page's response is not checked.
                                        success = true;
                                        Handler h5 = new Handler();
                                        Runnable r5 = new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast toast = Toast.makeText(WebLyonessActivity.this, "Uspe\u0161no vpisan nalog", Toast.LENGTH_SHORT);
                                                toast.show();
                                                finish();
                                            }
                                        };
                                        h5.postDelayed(r5, 500);
                                    }
                                };
                                h4.postDelayed(r4, 500);
                            }
                        };
                        h3.postDelayed(r3, 1500);
                    }
                };
                h2.postDelayed(r2, 500);
                // Set right away rather than at the end of the chain, so pages finishing while the
                // chain runs, such as after submit, do not start a second chain.
                invoiceDone = true;
            }
            // Runs on every finished page, whichever branch was taken. It hooks jQuery's ajaxStart
            // and ajaxComplete events to call the bridge, sending the whole document through
            // processHTML after each AJAX call and once immediately. If $ is undefined the script
            // fails inside the page only.
            view.loadUrl("javascript:$(document).ajaxStart(function (event, request, settings) { ajaxHandler.ajaxBegin(); });");
            view.loadUrl("javascript:$(document).ajaxComplete(function (event, request, settings) { ajaxHandler.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');});");
            view.loadUrl("javascript:window.ajaxHandler.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            super.onPageFinished(view, url);
        }

        /**
         * Both buttons cancel the request, so a page with a certificate error is never loaded.
         * Primary error codes outside the four listed keep the generic message.
         */
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {

            Log.d("CHECK", "onReceivedSslError");
            AlertDialog alertDialog = new AlertDialog.Builder(WebLyonessActivity.this).create();
            String message = "Certificate error.";

            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }

            alertDialog.setTitle("SSL Certificate Error");
            alertDialog.setMessage(message);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("CHECK", "Button ok pressed");
                    handler.cancel();
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("CHECK", "Button cancel pressed");
                            handler.cancel();
                        }
                    });
            alertDialog.show();

        }

        /**
         * Every branch returns false, so the WebView always loads the URL itself; the branches
         * differ only in how they handle the popup.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            String host = Uri.parse(url).getHost();

            Log.i("shouldOverrideUrl", url);

            // A cookie named cookiesession1 for this URL is taken as proof of login. In a
            // login-only run (all three invoice fields empty) this ends the activity with a
            // success toast.
            String cookie = CookieManager.getInstance().getCookie(url);
            Log.i("shouldOverrideUrl", "cookie present: " + (cookie != null));
            if (cookie != null && cookie.length() > 0 && cookie.contains("cookiesession1=")) {
                loggedIn = true;
                if (amount.length() == 0 &&
                        customerId.length() == 0 &&
                        invoiceNumber.length() == 0) {
                    success = true;
                    Toast toast = Toast.makeText(WebLyonessActivity.this, "Uspe\u0161no vpisani v Lyoness", Toast.LENGTH_SHORT);
                    toast.show();
                    finish();
                }
            }

            // A target-host navigation while a popup is open removes that popup and drops the
            // reference; with no popup, the URL is recorded.
            if (isTargetHost(url)) {
                if (webviewPop != null) {
                    webviewPop.setVisibility(View.GONE);
                    container.removeView(webviewPop);
                    webviewPop = null;
                } else {
                    last_target_url = url;
                }
                return false;
            } else if ("m.facebook.com".equals(host) || "www.facebook.com".equals(host)) {
                return false;
            } else {
                // Any other host is handled the same way as the target host.
                if (webviewPop != null) {
                    webviewPop.setVisibility(View.GONE);
                    container.removeView(webviewPop);
                    webviewPop = null;
                } else {
                    last_target_url = url;
                }
                return false;
            }
        }
    }

    /**
     * Assigned in onCreate and posted there as the 15-second timeout.
     */
    Runnable runnableStop;

    /**
     * Exposed to page script as ajaxHandler on the main and popup views. The annotated methods are
     * the only ones script can call, and those calls arrive on a WebView background thread.
     */
    public class AjaxHandler {
        private static final String TAG = "AjaxHandler";
        private final Context context;

        public AjaxHandler(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void ajaxBegin() {
            Log.w(TAG, "AJAX Begin");
        }

        @JavascriptInterface
        public void ajaxDone() {
            Log.w(TAG, "AJAX Done");
        }

        @JavascriptInterface
        public void processHTML(final String html) {
            try {
                // Logs on the UI thread; any exception thrown while posting is caught and printed.
                WebLyonessActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("HTML", html);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
       }
    }

    /**
     * Same shape as AjaxHandler, but processHTML logs directly on the calling thread under its own
     * tag.
     */
    public class AjaxHandlerForInvoice {
        private static final String TAG = "AjaxHandlerForInvoice";
        private final Context context;

        public AjaxHandlerForInvoice(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void ajaxBegin() {
            Log.w(TAG, "AJAX Begin");
        }

        @JavascriptInterface
        public void ajaxDone() {
            Log.w(TAG, "AJAX Done");
        }

        @JavascriptInterface
        public void processHTML(final String html) {
            Log.i("HTML_PRINT", html);
        }
    }

}
