/*
 * Application subclass that, at process start, creates the shared data and web layers and prepares
 * the card-terminal handler, then exposes them through a static instance. Activities call
 * initMyPos to receive terminal info. They check the chosen payment list to decide whether a
 * single named payment type applies, and call makePayment to open the terminal's payment screen.
 */
package si.alteto.kobein.Application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fenlalio.slavesdk.Currency;
import com.fenlalio.slavesdk.POSHandler;
import com.fenlalio.smartsdk.MyPOSAPI;
import com.fenlalio.smartsdk.MyPOSPayment;
import com.fenlalio.smartsdk.OnPOSInfoListener;
import com.fenlalio.smartsdk.data.POSInfo;

import java.util.ArrayList;
import java.util.UUID;

import si.alteto.kobein.Interfaces.DataInterface;
import si.alteto.kobein.Interfaces.WebInterface;
import si.alteto.kobein.Models.TrafficPayment;
import si.alteto.kobein.Utils.Printer;

public class MainApplication extends Application {

    /**
     * Request code passed to the payment activity in makePayment, so callers can match the
     * returned result.
     */
    public static final int REQUEST_TRANSACTION = 432;

    private static final int PERMISSION_COARSE_LOCATION = 111;

    private Context context;

    private WebInterface wiWeb;
    private DataInterface diData;
    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static MainApplication instance;

    public POSHandler mPOSHandler;
    public POSInfo posInfo;


    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        instance = this;

        // DataInterface is built first because WebInterface takes it in its constructor.
        this.diData = new DataInterface(this.getApplicationContext());

        this.wiWeb = new WebInterface(this.getApplicationContext(), this.diData);

        // Currency and context are set on POSHandler before getInstance is requested. If
        // getInstance throws, the stack trace is printed and mPOSHandler stays null.
        POSHandler.setCurrency(Currency.EUR);
        POSHandler.setApplicationContext(this);
        try {
            mPOSHandler = POSHandler.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized MainApplication getInstance() {
        return instance;
    }


    /**
     * The listener is registered only on a build whose package name contains "mypos"; on any other
     * build the callback is never invoked. When info arrives it is stored in posInfo before the
     * callback gets an empty Message, so the callback can read it.
     */
    public void initMyPos(Activity mActivity, final Handler.Callback callbackOnPosReady) {
        if (this.getInstance().isDeviceMyPos()) {
            MyPOSAPI.registerPOSInfo(mActivity, new OnPOSInfoListener() {

                @Override
                public void onReceive(POSInfo posInfo) {
                    Log.i("MYPOS", posInfo.toString());
                    MainApplication.this.posInfo = posInfo;
                    callbackOnPosReady.handleMessage(new Message());
                }
            });
        }
    }


    public boolean isDeviceMyPos() {
        if (this.getPackageName().toLowerCase().contains("mypos"))
            return true;
        return false;
    }

    public boolean isDeviceMyPosWithPrinter() {
        // Uses the same package check as isDeviceMyPos, and also excludes devices whose name from
        // Printer ends in "A77".
        return this.getPackageName().toLowerCase().contains("mypos") && !Printer.getDeviceName().endsWith("A77");
    }


    public void showToast(final String toast, final Activity activity) {
        // Posted to the UI thread so that callers running on background threads can still show a
        // toast.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public boolean useMyPosCardReader(final ArrayList<TrafficPayment> tps) {
        // True only for exactly one payment whose lowercased name equals "kartica", so "Kartica"
        // also matches. Two payments or an empty list give false.
        return this.getInstance().isDeviceMyPos() && tps.size() == 1 &&
                tps.get(0).getPayment().getName().toLowerCase().equals("kartica");
    }

    public boolean isDobavnica(final ArrayList<TrafficPayment> tps) {
        // A null list yields false, as does any list whose size is not one.
        return  tps != null && tps.size() == 1 &&
                tps.get(0).getPayment().getName().toLowerCase().equals("dobavnica");
    }

    public void makePayment(final Activity activity, final Double paymentSum, final Currency c, final String referenceNumber) {
        // Each call gets a fresh random UUID as the foreign transaction id. The reference is set
        // with a flag of 1, and one merchant and one customer receipt are requested.
        com.fenlalio.smartsdk.MyPOSPayment.Builder transaction = (MyPOSPayment.Builder) MyPOSPayment.builder()
                .productAmount(paymentSum).currency(com.fenlalio.smartsdk.Currency.EUR)
                .foreignTransactionId(UUID.randomUUID().toString()).reference(referenceNumber, 1).fixedPinpad(true)
                .printMerchantReceipt(1).printCustomerReceipt(1);

        com.fenlalio.smartsdk.MyPOSPayment payment = transaction.build();
        MyPOSAPI.openPaymentActivity(activity, payment, MainApplication.REQUEST_TRANSACTION);
    }


    public WebInterface getWiWeb() {
        return this.wiWeb;
    }

    public void setWiWeb(final WebInterface wi) {
        this.wiWeb = wi;
    }

    public DataInterface getDiData() {
        return diData;
    }

    public void setDiData(DataInterface diData) {
        this.diData = diData;
    }

}
