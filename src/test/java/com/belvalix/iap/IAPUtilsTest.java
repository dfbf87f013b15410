/*
 * Robolectric tests of IAPUtils against a BillingClient whose store each test fills and scripts.
 * Set-up registers three products and builds an activity; each test then drives IAPUtils' static
 * entry points and checks the messages collected in GameNatives.received. A purchase is scripted
 * by queueing an outcome with payNextPurchase before PayStart. PayEnd then consumes or
 * acknowledges it, and a later queryPurchasesAsync shows what the store still holds. Most tests
 * call queryAndClear first, so product details are loaded and the message list starts empty.
 */
package com.belvalix.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import examples.IapExample.GameNatives;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belvalix.iap", shadows = GameNatives.class)
public class IAPUtilsTest {
    private Activity activity;
    private IAPUtils iap;
    /**
     * The same list object GameNatives fills, so each test sees messages as they are recorded.
     */
    private final List<String> game = GameNatives.received;

    @Before
    public void setUp() {
        // Empties the store so that each test starts with only the three products added next.
        BillingClient.resetStore();
        BillingClient.addProduct("coins", BillingClient.SkuType.INAPP, "$1.99");
        BillingClient.addProduct("sword", BillingClient.SkuType.INAPP, "$2.99");
        BillingClient.addProduct("vip", BillingClient.SkuType.SUBS, "$5.99");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        iap = new IAPUtils(activity);
        iap.onCreate(null);
        // Space-separated name,type pairs: coins 0, sword 1 and vip 3, which map to Consumables,
        // Non_Consumables and SubscribeAutoRenew as reqItemInfoGivesEachProductItsType checks; the
        // clear that follows drops the messages from set-up.
        IAPUtils.ReqItemInfo("coins,0 sword,1 vip,3");
        game.clear();
    }

    /**
     * Connects, loads details and purchases for every registered product, then drops the messages
     * this produced, so a test's first message is its own.
     */
    private void queryAndClear() {
        IAPUtils.startup();
        IAPUtils.querySkuDetailsAndPurchases();
        game.clear();
    }

    /**
     * The latest recorded message; throws IndexOutOfBoundsException when nothing was recorded.
     */
    private String last() {
        return game.get(game.size() - 1);
    }

    @Test
    public void startupExQueriesTheRegisteredProductsAndTellsTheGame() {
        // After startupEx and onResume, the first message must be the details callback, and vip's
        // price must be the $5.99 registered in set-up.
        IAPUtils.startupEx();
        iap.onResume();
        assertEquals("nativeOnQuerySkuDetails", game.get(0));
        assertEquals("$5.99", IAPUtils.getPrice("vip"));
        iap.onDestroy();
    }

    @Test
    public void reqItemInfoGivesEachProductItsType() {
        IAPUtils.ReqItemInfo("a,0 b,1 c,2 d,3");
        assertEquals(IAPUtils.ProductType.Consumables, IAPUtils.getProductType("a"));
        assertEquals(IAPUtils.ProductType.Non_Consumables, IAPUtils.getProductType("b"));
        assertEquals(IAPUtils.ProductType.Subscribe, IAPUtils.getProductType("c"));
        assertEquals(IAPUtils.ProductType.SubscribeAutoRenew, IAPUtils.getProductType("d"));
    }

    @Test
    public void queryOfOneProductGetsOnlyItsDetails() {
        IAPUtils.startup();
        // With one product named, only sword gets a price; coins is registered too but reads as an
        // empty string.
        IAPUtils.querySkuDetailsAndPurchases("sword");
        assertEquals("nativeOnQuerySkuDetails", game.get(0));
        assertEquals("$2.99", IAPUtils.getPrice("sword"));
        assertEquals("", IAPUtils.getPrice("coins"));
    }

    @Test
    public void paidConsumableIsPurchasedThenConsumedOnPayEnd() {
        queryAndClear();
        // Queues the outcome of the next purchase flow, which the PayStart below takes.
        BillingClient.payNextPurchase(PurchaseState.PURCHASED);
        IAPUtils.PayStart("coins");
        assertTrue(game.get(0).startsWith("nativeOnPurchased {") && game.get(0).contains("\"productId\":\"coins\""));
        // PayEnd on a consumable consumes it, so the next query no longer mentions coins at all.
        IAPUtils.PayEnd("coins");
        game.clear();
        IAPUtils.queryPurchasesAsync();
        assertFalse(game.toString().contains("coins"));
    }

    @Test
    public void paidSubscriptionIsAcknowledgedOnPayEndAndStaysOwned() throws Exception {
        queryAndClear();
        BillingClient.payNextPurchase(PurchaseState.PURCHASED);
        IAPUtils.PayStart("vip");
        IAPUtils.PayEnd("vip");
        game.clear();
        IAPUtils.queryPurchasesAsync();
        // vip stays owned after PayEnd, so the query ends by telling the game it is subscribed.
        assertEquals("nativeOnSetIsSubscribe vip true", last());
        BillingClient store = BillingClient.newBuilder(activity).build();
        // A new client reads the store directly; its first owned subscription must now be
        // acknowledged.
        store.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, owned) -> assertTrue(owned.get(0).isAcknowledged()));
        IAPUtils.queryPurchasesHistory();
        // The last message is its name, a space, then a JSON array of purchases; stripping that
        // prefix leaves the array to parse.
        JSONArray history = new JSONArray(last().substring("nativeOnGetPurchasesHistory ".length()));
        assertEquals("vip", history.getJSONObject(0).getString("productId"));
    }

    @Test
    public void unpaidAndUnknownPurchasesFailWithTheirCodes() {
        queryAndClear();
        // No outcome was queued, so this purchase fails with code 1; shield was never registered
        // and fails with code 4.
        IAPUtils.PayStart("coins");
        assertTrue(last(), last().startsWith("nativeOnFailed {\"productId\":\"coins\"} 1 "));
        IAPUtils.PayStart("shield");
        assertTrue(last(), last().startsWith("nativeOnFailed {\"productId\":\"shield\"} 4 "));
    }

    @Test
    public void pendingPurchaseIsANewTransactionThenAnAlteredOne() {
        queryAndClear();
        // A pending purchase is first reported as a new transaction; once settlePendingPurchases
        // settles it, the change is reported with purchaseState 1.
        BillingClient.payNextPurchase(PurchaseState.PENDING);
        IAPUtils.PayStart("sword");
        assertTrue(last().startsWith("nativeOnNewTrans {"));
        BillingClient.settlePendingPurchases();
        assertTrue(last().startsWith("nativeOnAlterTrans {") && last().contains("\"purchaseState\":1"));
    }

    @Test
    public void ownedNonConsumableIsRestored() {
        queryAndClear();
        BillingClient.payNextPurchase(PurchaseState.PURCHASED);
        IAPUtils.PayStart("sword");
        IAPUtils.PayEnd("sword");
        game.clear();
        IAPUtils.queryPurchasesAsync();
        // The owned sword comes back first as a restored, acknowledged product, and the query ends
        // by reporting vip as not subscribed, because vip was never bought here.
        assertTrue(game.get(0).startsWith("nativeOnRestoreProduct {") && game.get(0).contains("sword")
                && game.get(0).contains("\"acknowledged\":true"));
        assertEquals("nativeOnSetIsSubscribe vip false", last());
    }

    @Test
    public void dialogsShowAndCancel() {
        // complain shows an alert whose message is the given text prefixed with Error and a colon.
        iap.complain("no network");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Error: no network", org.robolectric.Shadows.shadowOf(alert).getMessage().toString());
        IAPUtils.buildProgressDialog();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // cancelProgressDialog must hide the same dialog that buildProgressDialog showed.
        IAPUtils.cancelProgressDialog();
        assertFalse(progress.isShowing());
    }

    @Test
    public void applicationIdAndPayload() throws Exception {
        assertEquals(activity.getPackageName(), IAPUtils.java_getApplicationId());
        // A purchase built from JSON with a developer payload and an empty signature must pass
        // verification.
        assertTrue(iap.verifyDeveloperPayload(new Purchase("{\"developerPayload\":\"x\"}", "")));
    }
}
