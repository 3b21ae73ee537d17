/*
 * Answers every billing call synchronously: each listener runs on the caller's thread before the
 * method returns, despite the Async names. Callers set up, query the inventory to read prices from
 * CATALOG, launch a purchase and consume it. Only the static allowedSku and allowedToken pair,
 * shared by all instances, changes what launchPurchaseFlow reports, and the first matching flow
 * uses it up.
 */
package com.multiplatform.microphone.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain stand-in for the market's in-app billing service, not a rebuild of it: it talks to no
 * market and answers as for a user who has paid nothing. Setup succeeds; the inventory holds no
 * purchase, only the catalog's details of the SKUs asked for; a purchase flow fails (user
 * cancelled, null purchase); handleActivityResult returns false. The public key is not checked.
 *
 * Tests only: {@link #allowNextPurchase(String, String)} lets ONE following purchase flow for that
 * SKU succeed with a Purchase carrying that token; consumeAsync succeeds for it. No other code may
 * call it; nothing in the app makes a user paid through this class.
 */
public class BillingHelper {

    /**
     * Written into every SkuDetails and Purchase this class creates.
     */
    static final String ITEM_TYPE_INAPP = "inapp";

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ERROR = 6;
    /**
     * These values match getResponseDesc's table; for example, 6 prints "6:Error".
     */
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The market's catalog (product id, title, description, price as display text): the post boosts. */
    private static final String[][] CATALOG = {
            {"highlightpost", "پست برجسته", "۲۴ ساعت با رنگ برجسته در فهرست‌ها", "۵٬۰۰۰ تومان"},
            {"specialpost", "پست ویژه ۶ ساعته", "۶ ساعت با برچسب ویژه در فهرست‌ها", "۱۰٬۰۰۰ تومان"},
            {"specialpost2", "پست ویژه ۱۲ ساعته", "۱۲ ساعت با برچسب ویژه در فهرست‌ها", "۱۵٬۰۰۰ تومان"},
            {"specialpost3", "پست ویژه ۲۴ ساعته", "۲۴ ساعت با برچسب ویژه در فهرست‌ها", "۲۵٬۰۰۰ تومان"}
    };

    /**
     * Static, so a grant made by allowNextPurchase is seen by any instance; null means no grant.
     */
    private static String allowedSku;
    private static String allowedToken;

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public BillingHelper(Context context, String base64PublicKey) {
    }

    /** Tests only: the next purchase flow for sku succeeds once, with a purchase holding token. */
    public static void allowNextPurchase(String sku, String token) {
        allowedSku = sku;
        allowedToken = token;
    }

    public void startSetup(OnSetupFinishedListener listener) {
        // The listener is called at once with RESULT_OK.
        listener.onSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(OnInventoryListener listener) {
        // Asks for no SKU details, so the inventory comes back empty with RESULT_OK.
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, OnInventoryListener listener) {
        Inventory inventory = new Inventory();
        try {
            for (String[] item : CATALOG) {
                // For example, true with ["specialpost", "coins"] adds one SkuDetails, and "coins"
                // is skipped because CATALOG lacks it. false or a null list adds nothing.
                if (querySkuDetails && moreSkus != null && moreSkus.contains(item[0]))
                    inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, new JSONObject().put("productId", item[0])
                            .put("type", ITEM_TYPE_INAPP).put("title", item[1]).put("description", item[2]).put("price", item[3]).toString()));
            }
        } catch (JSONException e) {
            // A JSONException ends the loop and reports RESULT_ERROR with whatever details were
            // already added.
            listener.onQueryInventoryFinished(new IabResult(RESULT_ERROR, "Error parsing JSON response while refreshing inventory."), inventory);
            return;
        }
        listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener) {
        // A null sku never matches, and a grant for another SKU stays for a later flow.
        if (sku != null && sku.equals(allowedSku)) {
            Purchase purchase = new Purchase(ITEM_TYPE_INAPP, sku, allowedToken);
            // The grant is cleared before the listener runs, so a flow started from inside the
            // listener is refused.
            allowedSku = null;
            allowedToken = null;
            listener.onPurchaseFinished(new IabResult(RESULT_OK, "Success"), purchase);
            return;
        }
        listener.onPurchaseFinished(new IabResult(RESULT_USER_CANCELED, "User canceled."), null);
    }

    public void consumeAsync(Purchase purchase, ConsumeFinishedListener listener) {
        if (purchase == null) {
            listener.onConsumeFinished(null, new IabResult(RESULT_ITEM_NOT_OWNED, "Nothing to consume."));
            return;
        }
        // Any non-null purchase is consumed with RESULT_OK, and nothing records it, so the same
        // purchase can be consumed again.
        listener.onConsumeFinished(purchase, new IabResult(RESULT_OK, "Successful consume of sku " + purchase.getSku()));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // No purchase flow here starts an activity, so no activity result is claimed.
        return false;
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User Canceled";
            case 2: return "2:Service Unavailable";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 5: return "5:Developer Error";
            case 6: return "6:Error";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item not owned";
            // For example, 9 gives "9:Unknown".
            default: return code + ":Unknown";
        }
    }
}
