/*
 * Walks through the purchase flow the game drives. The game's Activity creates IAPUtils and runs
 * onCreate, and products are registered with BillingClient. The static calls then follow in the
 * game's order: startup, item info, queries, a purchase and history, ending with onDestroy.
 * GameNatives replaces the native callbacks, so each one is recorded and printed instead of going
 * to C++.
 */
package examples;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.belvalix.iap.IAPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The game's part: its Activity makes IAPUtils, its C++ calls the static methods and receives the natives. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belvalix.iap", shadows = IapExample.GameNatives.class)
public class IapExample {

    /** Plays the game's C++: records and prints each native callback it receives. */
    @Implements(IAPUtils.class)
    public static class GameNatives {
        /**
         * Static and never cleared, so it keeps every callback in the order received for as long
         * as the class lives.
         */
        public static final List<String> received = new ArrayList<>();

        /**
         * Every callback goes through here, so the list and the printed lines always match.
         */
        private static void receive(String call) {
            received.add(call);
            System.out.println("game <- " + call);
        }

        @Implementation
        protected static void nativeOnQuerySkuDetails() {
            receive("nativeOnQuerySkuDetails");
        }

        @Implementation
        protected static void nativeOnPurchased(String json, String signature) {
            receive("nativeOnPurchased " + json);
        }

        @Implementation
        protected static void nativeOnAlterTrans(String info) {
            receive("nativeOnAlterTrans " + info);
        }

        @Implementation
        protected static void nativeOnRestoreProduct(String json, String signature) {
            receive("nativeOnRestoreProduct " + json);
        }

        @Implementation
        protected static void nativeOnGetPurchasesHistory(String info) {
            receive("nativeOnGetPurchasesHistory " + info);
        }

        @Implementation
        protected static void nativeOnNewTrans(String info) {
            receive("nativeOnNewTrans " + info);
        }

        @Implementation
        protected static void nativeOnSetIsSubscribe(String pid, boolean isSubscribe) {
            receive("nativeOnSetIsSubscribe " + pid + " " + isSubscribe);
        }

        @Implementation
        protected static void nativeOnFailed(String json, int responseCode, String msg) {
            // Passes the response code and message along with the json, so failures can be told
            // apart.
            receive("nativeOnFailed " + json + " " + responseCode + " " + msg);
        }
    }

    @Test
    public void run() {
        // setup() takes the Activity through its creation steps, so IAPUtils receives a live
        // Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IAPUtils iap = new IAPUtils(activity);
        // Called with no saved state, as on a first launch.
        iap.onCreate(null);
        // Registered before startup and before the queries that read them.
        BillingClient.addProduct("gems_100", BillingClient.SkuType.INAPP, "$0.99");
        BillingClient.addProduct("vip_month", BillingClient.SkuType.SUBS, "$4.99");

        IAPUtils.startup();
        // Space-separated entries, each a product id followed by a comma and a number.
        IAPUtils.ReqItemInfo("gems_100,0 vip_month,3");
        System.out.println("type of gems_100: " + IAPUtils.getProductType("gems_100"));
        IAPUtils.querySkuDetailsAndPurchases();
        // Prices are read only after the detail query above.
        System.out.println("price of gems_100: " + IAPUtils.getPrice("gems_100"));
        System.out.println("price of vip_month: " + IAPUtils.getPrice("vip_month"));
        IAPUtils.PayStart("gems_100");
        IAPUtils.queryPurchasesAsync();
        IAPUtils.queryPurchasesHistory();
        // Runs after the last query, ending the Activity's use of IAPUtils.
        iap.onDestroy();
    }
}
