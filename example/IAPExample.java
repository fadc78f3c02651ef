/*
 * Drives AndroidIAPImpl through a whole session under Robolectric: init, requestProducts,
 * purchase, restore and destroy, in that order, printing each IIAPHandler callback with an
 * "IAPExample: " prefix. After every call, idle() runs the main looper, so callbacks posted to the
 * main thread arrive before the next job starts and the printed lines follow the order of the
 * jobs.
 */
import android.app.Activity;
import android.os.Looper;

import com.rennoto.plugin.iap.IIAPHandler;
import com.rennoto.plugin.iap.Product;
import com.rennoto.plugin.iap.android.AndroidIAPImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example: runs each job of the plug-in as an app would, printing every callback.
 * Inputs: -Dproducts=id,id -Dbuy=id -Dkey=base64 public key.
 */
@RunWith(RobolectricTestRunner.class)
public class IAPExample {
    @Test
    public void run() {
        // setup() takes the activity through its create and resume steps, so AndroidIAPImpl gets a
        // live Activity to launch the purchase flow from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IIAPHandler handler = new IIAPHandler() {
            public void onInitialized(boolean success) { print("onInitialized " + success); }
            public void onRequestProductsSuccess(Product[] products) { print("onRequestProductsSuccess" + list(products)); }
            public void onRequestProductsFailure(String error) { print("onRequestProductsFailure " + error); }
            public void onPurchaseSuccess(Product product) { print("onPurchaseSuccess " + product.getId()); }
            public void onPurchaseFailure(String productId, String error) { print("onPurchaseFailure " + productId + ": " + error); }
            public void onPurchaseCanceled(String productId) { print("onPurchaseCanceled " + productId); }
            public void onRestoreSuccess(Product[] products) { print("onRestoreSuccess" + list(products)); }
            public void onRestoreFailure(String error) { print("onRestoreFailure " + error); }
        };
        AndroidIAPImpl iap = new AndroidIAPImpl(activity, System.getProperty("key", ""), handler);

        iap.init();
        idle();
        // -Dproducts is split on commas as given, with no trimming, so "a, b" asks for "a" and "
        // b".
        iap.requestProducts(System.getProperty("products", "").split(","));
        idle();
        // With the BillingClient from the stubs folder nothing is charged: a catalogue id ends in
        // onPurchaseCanceled and any other id in onPurchaseFailure.
        iap.purchase(System.getProperty("buy", ""));
        idle();
        iap.restore();
        idle();
        iap.destroy();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Formats the products as " [ id=price id=price ]", and an empty array as " [ ]".
     */
    private static String list(Product[] products) {
        StringBuilder text = new StringBuilder(" [");
        for (Product p : products) {
            text.append(" ").append(p.getId()).append("=").append(p.getPrice());
        }
        return text.append(" ]").toString();
    }

    private static void print(String line) {
        System.out.println("IAPExample: " + line);
    }
}
