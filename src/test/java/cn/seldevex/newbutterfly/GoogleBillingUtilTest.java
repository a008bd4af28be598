/*
 * Tests the in-app billing jobs of GoogleBillingUtil end to end: each test sets the phone up with
 * a store holding two products, launches the activity, calls the singleton as Unity would and
 * checks what was sent back to Unity. Purchases travel from buyProduct through an intent sender
 * the activity starts for a result, which Phone.answerPurchase answers from the store and hands to
 * onActivityResult. Query and consume finish on other threads, so those tests poll instead of
 * reading the messages at once.
 */
package cn.seldevex.newbutterfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.vending.billing.GoogleBillingUtil;
import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The billing jobs, through the activity as Android starts it with the store bound. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ProcessMemory.class)
public class GoogleBillingUtilTest {
    /**
     * A purchase the store reports with purchaseState 0; restore must pass this one on.
     */
    private static final String OWNED = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_small\",\"purchaseState\":0,\"purchaseToken\":\"token-1\"}";
    /**
     * Same shape as OWNED but with purchaseState 2, so the restore test can check that it is
     * filtered out.
     */
    private static final String REFUNDED = "{\"orderId\":\"GPA.2\",\"productId\":\"gem_big\",\"purchaseState\":2,\"purchaseToken\":\"token-2\"}";

    /** A store that answers paid: written among the tests alone. */
    static class PaidStore extends InAppBillingService {
        /**
         * Tokens in the order consumePurchase received them; consumeReachesTheStore polls this
         * list from the test thread.
         */
        final List<String> consumed = new ArrayList<>();

        PaidStore() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public Intent purchase(Intent screen) {
            // Response code 0 with purchase data and signature is what the success test expects to
            // see turned into OnPurchaseSucc.
            return new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", OWNED).putExtra("INAPP_DATA_SIGNATURE", "sig-1");
        }

        @Override
        public android.os.Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Starts from the base store's answer so its other keys stay, then replaces only the
            // data list with both purchases.
            android.os.Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(OWNED, REFUNDED)));
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.add(purchaseToken);
            return 0;
        }
    }

    private UnityPlayerNativeActivity launch(InAppBillingService store) {
        // Products are added before setUp so the store is complete when Phone binds it as the
        // billing service.
        Phone.setUp(store.addProduct("gem_small", "$0.99", "USD").addProduct("gem_big", "$4.99", "USD"));
        return Phone.launch();
    }

    @Test
    public void pricesOfKnownProducts() throws InterruptedException {
        launch(new InAppBillingService(RuntimeEnvironment.getApplication()));
        // Only gem_big is known to the store, so the expected reply lists it alone as
        // id:price:currency and unknown is dropped.
        GoogleBillingUtil.getIns().getProductsInfo("gem_big,unknown");
        assertEquals("GoogleIAPManager.OnQuerySuccess: gem_big:$4.99:USD", Phone.awaitMessage("GoogleIAPManager.OnQuerySuccess"));
    }

    @Test
    public void unpaidBuyFailsThroughActivityResult() {
        InAppBillingService store = new InAppBillingService(RuntimeEnvironment.getApplication());
        UnityPlayerNativeActivity activity = launch(store);
        GoogleBillingUtil.getIns().buyProduct("gem_small,player-7");
        // 1001 is the request code buyProduct started the purchase screen with; answering it sends
        // the base store's reply through onActivityResult, which ends in fail code 1.
        assertEquals(1001, Phone.answerPurchase(activity, store).requestCode);
        assertEquals(Arrays.asList("GoogleIAPManager.OnPurchaseFail: 1"), Phone.messagesToUnity());
    }

    @Test
    public void refusedBuyIntentFailsAtOnce() {
        InAppBillingService store = new InAppBillingService(RuntimeEnvironment.getApplication());
        UnityPlayerNativeActivity activity = launch(store);
        GoogleBillingUtil.getIns().buyProduct("no_such_sku,player-7");
        // A sku the store lacks means no intent sender was started, so there is nothing to answer
        // and the failure message is already there.
        assertNull(Phone.answerPurchase(activity, store));
        assertEquals(Arrays.asList("GoogleIAPManager.OnPurchaseFail: 4"), Phone.messagesToUnity());
    }

    @Test
    public void paidBuySucceedsAndRestoreSendsOnlyPurchasedOnes() throws JSONException {
        PaidStore store = new PaidStore();
        UnityPlayerNativeActivity activity = launch(store);
        GoogleBillingUtil.getIns().buyProduct("gem_small,player-7");
        Phone.answerPurchase(activity, store);
        String succ = Phone.messagesToUnity().get(0);
        assertTrue(succ, succ.startsWith("GoogleIAPManager.OnPurchaseSucc: "));
        JSONObject purchase = new JSONObject(succ.substring("GoogleIAPManager.OnPurchaseSucc: ".length()));
        assertEquals("token-1", purchase.getString("purchaseToken"));
        assertEquals("sig-1", purchase.getString("signature"));

        GoogleBillingUtil.getIns().getSuccPurchase();
        // The success message stays first and restore adds one message holding only OWNED, since
        // REFUNDED is not purchased.
        assertEquals(Arrays.asList(succ, "GoogleIAPManager.OnGetSuccPurchase: " + OWNED), Phone.messagesToUnity());
    }

    @Test
    public void consumeReachesTheStore() throws InterruptedException {
        PaidStore store = new PaidStore();
        launch(store);
        GoogleBillingUtil.getIns().consumeAsync("token-1");
        // Up to 100 rounds of 50 ms, about five seconds, for the consume thread to reach the
        // store.
        for (int i = 0; i < 100 && store.consumed.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList("token-1"), store.consumed);
    }
}
