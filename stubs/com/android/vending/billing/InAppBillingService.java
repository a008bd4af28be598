/*
 * Stand-in for the Play Store's billing service (billing API v3), which is not rebuilt here. It
 * sells from a catalogue that its creator fills and answers every purchase unpaid: its purchase
 * screen returns RESPONSE_CODE 1 (user cancelled), nothing is ever owned, and so nothing can be
 * consumed.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub {
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final Map<String, String[]> catalogue = new LinkedHashMap<>();

    public InAppBillingService(Context context) {
        this.context = context;
    }

    public InAppBillingService addProduct(String sku, String price, String currencyCode) {
        catalogue.put(sku, new String[]{price, currencyCode});
        return this;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] product = catalogue.get(sku);
            if (product == null) {
                continue;
            }
            try {
                details.add(new JSONObject().put("productId", sku).put("price", product[0])
                        .put("price_currency_code", product[1]).put("type", type).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalogue.containsKey(sku)) {
            return response(4);
        }
        Intent screen = new Intent(PURCHASE_ACTION).setPackage("com.android.vending")
                .putExtra("packageName", packageName).putExtra("sku", sku)
                .putExtra("type", type).putExtra("developerPayload", developerPayload);
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** The purchase screen behind a BUY_INTENT: the result it hands back to the buyer. */
    public Intent purchase(Intent screen) {
        return new Intent().putExtra("RESPONSE_CODE", 1);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The continuationToken and type are ignored. The Play Store can page long lists, but this
        // stub always answers with a single empty page.
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8;
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
