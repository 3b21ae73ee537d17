/*
 * Lets the user buy promotion products for one post through an in-app billing helper, and reports
 * each purchase to a web service so the server can apply it. onCreate reads the post from the
 * intent and draws it. It then starts billing setup, which leads to an inventory query, and at the
 * same time runs StatusTask, which asks the server what the post already has. Both of these share
 * the single progress dialog: whichever finishes second hides it, using the inventoryLoaded and
 * purchaseStatus fields as flags. A purchase, whether new or found still owned in the inventory,
 * goes through PurchaseTask to the server and is then consumed, and consuming it closes the
 * activity.
 */
package com.multiplatform.microphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.remix.RemixAdapter;
import app.common.json.ItemSerializer;
import app.model.Post;

import com.multiplatform.WSMediaPlayer.WSMediaPlayerView;
import de.hdodenhof.circleimageview.CircleImageView;
import com.multiplatform.helper.ImageLoader2;
import com.multiplatform.helper.Logger;
import com.multiplatform.helper.RelativeTimeFormatter;
import com.multiplatform.microphone.billing.BillingHelper;
import com.multiplatform.microphone.billing.IabResult;
import com.multiplatform.microphone.billing.Inventory;
import com.multiplatform.microphone.billing.Purchase;
import com.multiplatform.microphone.billing.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BoostPostActivity extends AppCompatActivity {

    final String logTag = "iab";
    ProgressDialog progressDialog;
    BillingHelper billingHelper;
    Post post = null;
    PurchaseStatus purchaseStatus = null;
    boolean inventoryLoaded = false;
    /**
     * The listeners are lambda fields that forward to the private callbacks below, so each billing
     * call is handed the same instance.
     */
    BillingHelper.OnSetupFinishedListener setupListener = result -> onSetupFinished(result);
    BillingHelper.OnPurchaseFinishedListener purchaseListener = (result, purchase) -> onPurchaseFinished(result, purchase);
    BillingHelper.OnInventoryListener inventoryListener = (result, inventory) -> onInventoryQueried(result, inventory);

    /**
     * This is the last step of every purchase path: once the item is consumed, the spinner is
     * hidden and the activity closes.
     */
    private void onConsumed(Purchase purchase, IabResult result) {
        Toast.makeText(BoostPostActivity.this, "انجام شد", Toast.LENGTH_LONG).show();
        dismissProgress();
        finish();
    }

    /**
     * The product id comes from the SkuDetails bound to the clicked price view. The request code
     * given here comes back through onActivityResult to handleActivityResult.
     */
    private void onPurchaseClicked(SkuDetails sd, View v) {
        if (billingHelper != null) {
            billingHelper.launchPurchaseFlow(BoostPostActivity.this, sd.getProductId(), 10001, purchaseListener);
        }
    }

    // Callback for when setup process finishes
    private void onSetupFinished(IabResult result) {
        // Setup must finish before the inventory can be queried, so the query is started only from
        // this callback. If setup fails, the whole screen closes.
        Log.d(logTag, "Setup finished.");

        if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            Log.d(logTag, "Problem setting up In-app Billing: " + result);
            Toast.makeText(this, R.string.myket_not_install, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
        billingHelper.queryInventoryAsync(true, Skus.skus, inventoryListener);
    }

    // Callback for when a purchase is finished
    private void onPurchaseFinished(IabResult result, Purchase purchase) {
        // A successful purchase is not applied locally; it is sent to the server by PurchaseTask.
        // A failed one only shows a toast and leaves the screen open.
        if (result.isSuccess()) {
            new PurchaseTask(purchase).execute();
        } else {
            Toast.makeText(this, "خرید انجام نشد!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs in parallel with StatusTask. inventoryLoaded is set first so that StatusTask, if it
     * finishes later, knows it can hide the spinner. The spinner is hidden here only when
     * StatusTask has already stored a status.
     */
    private void onInventoryQueried(IabResult result, Inventory inventory) {
        Log.d(logTag, "Query inventory finished.");
        inventoryLoaded = true;

        if (purchaseStatus != null) {
            dismissProgress();
        }

        // Is it a failure?
        if (result.isFailure()) {
            Toast.makeText(this, R.string.myket_not_install, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // A product missing from the inventory comes back null, and bindProduct ignores null,
            // so its row keeps its layout text.
            bindProduct(inventory.getSkuDetails("specialpost"));
            bindProduct(inventory.getSkuDetails("specialpost2"));
            bindProduct(inventory.getSkuDetails("specialpost3"));
            bindProduct(inventory.getSkuDetails("highlightpost"));

            // An owned purchase that was never consumed is sent to the server again. Only one is
            // handled per query, checked in this order: highlight first, then special 1, 2 and 3.
            // The rest wait for a later query.
            if (inventory.getPurchase("highlightpost") != null) {
                new PurchaseTask(inventory.getPurchase("highlightpost")).execute();
            } else if (inventory.getPurchase("specialpost") != null) {
                new PurchaseTask(inventory.getPurchase("specialpost")).execute();
            } else if (inventory.getPurchase("specialpost2") != null) {
                new PurchaseTask(inventory.getPurchase("specialpost2")).execute();
            } else if (inventory.getPurchase("specialpost3") != null) {
                new PurchaseTask(inventory.getPurchase("specialpost3")).execute();
            }
        }

        Log.d(logTag, "Initial inventory query finished; enabling main UI.");
    }

    /**
     * Consumes the purchase so it is no longer owned. onConsumed then closes the activity.
     */
    public void consumeItem(Purchase purchase) {
        showProgress();

        if (billingHelper != null) {
            billingHelper.consumeAsync(purchase, (purchase1, result) -> onConsumed(purchase1, result));
        }
    }

    /**
     * Scrolls to the top and shakes the preview container with the highlight background. After
     * 5000 ms the normal background is restored, and any exception raised while restoring is
     * ignored.
     */
    private void flashHighlightPreview(View v) {
        ScrollView scrollView = findViewById(R.id.scroll);
        scrollView.scrollTo(0, 0);

        findViewById(R.id.rl_highlight_preview).setBackgroundResource(R.drawable.bg_container_main_highlight);
        findViewById(R.id.rl_highlight_preview).startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));

        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    findViewById(R.id.rl_highlight_preview).setBackgroundResource(R.drawable.bg_container_main);
                    ((ScrollView) findViewById(R.id.scroll)).refreshDrawableState();
                } catch (Exception e) {
                }
            }
        }, 5000);
    }

    void showLoadError() {
        Toast.makeText(this, "مشکل در دریافت اطلاعات اولیه!", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Hides the dialog rather than dismissing it. Any exception is swallowed, so this can be
     * called at any time, even when no dialog exists.
     */
    void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.hide();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Replaces any visible dialog with a new one that can't be cancelled by the user, so the
     * screen stays blocked until dismissProgress runs.
     */
    void showProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                dismissProgress();
            }
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("لطفا کمی صبر نمایید...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception ex) {

        }
    }

    /**
     * Runs from onCreate and again on every onResume, so the media controller is created again
     * each time. The method does nothing while post is null.
     */
    void bindPost() {
        if (post != null) {
            TextView name = findViewById(R.id.name);
            TextView time = findViewById(R.id.date);
            ImageView level = findViewById(R.id.level);
            CircleImageView thumbnail = findViewById(R.id.thumbnail);
            TextView contentView = findViewById(R.id.txt2);
            TextView downloadCount = findViewById(R.id.download_count);
            TextView commentCount = findViewById(R.id.comment_count);
            TextView likeCount = findViewById(R.id.like_count);

            setupMediaPlayer(this, post, -1, null);

            TextView musicName = findViewById(R.id.music_name);
            musicName.setText(post.artist + " / " + post.title);

            // Level "1", "2" and "3" show the bronze, silver and gold badges. Any other value
            // hides the badge but keeps its space (INVISIBLE, not GONE).
            switch (post.level) {
                case "1":
                    level.setVisibility(View.VISIBLE);
                    level.setImageResource(R.drawable.bronze);
                    break;
                case "2":
                    level.setVisibility(View.VISIBLE);
                    level.setImageResource(R.drawable.silver);
                    break;
                case "3":
                    level.setVisibility(View.VISIBLE);
                    level.setImageResource(R.drawable.gold);
                    break;
                default:
                    level.setVisibility(View.INVISIBLE);
                    break;
            }

            ImageLoader2.loadProfileImage(post.thumbnail, thumbnail);

            name.setText(post.userName);

            // A status containing "draft" shows the draft label in place of the relative date.
            if (post.status != null && post.status.contains("draft")) {
                time.setText(getString(R.string.draft));
            } else {
                time.setText(RelativeTimeFormatter.describeRelativeDate(post.date));
            }

            contentView.setText(post.content);
            commentCount.setText(post.commentCount);
            likeCount.setText(post.likeCount);
            downloadCount.setText(post.downloadCount);
        }
    }

    /**
     * Maps each known product id to its row's title, description and price views. For example,
     * "specialpost2" fills the pi_special12 views. The price view also works as that product's buy
     * button.
     */
    void bindProduct(SkuDetails sd) {
        if (sd == null) return;

        int titleId, descriptionId, priceId;

        switch (sd.getProductId()) {
            case "specialpost":
                titleId = R.id.pi_special6_title;
                descriptionId = R.id.pi_special6_description;
                priceId = R.id.pi_special6_price;
                break;
            case "specialpost2":
                titleId = R.id.pi_special12_title;
                descriptionId = R.id.pi_special12_description;
                priceId = R.id.pi_special12_price;
                break;
            case "specialpost3":
                titleId = R.id.pi_special24_title;
                descriptionId = R.id.pi_special24_description;
                priceId = R.id.pi_special24_price;
                break;
            case "highlightpost":
                titleId = R.id.pi_hightlight_title;
                descriptionId = R.id.pi_hightlight_description;
                priceId = R.id.pi_hightlight_price;
                break;
            default:
                titleId = 0;
                descriptionId = 0;
                priceId = 0;
                break;
        }

        ((TextView) findViewById(titleId)).setText(sd.getTitle().trim());
        ((TextView) findViewById(descriptionId)).setText(sd.getDescription().trim());
        ((TextView) findViewById(priceId)).setText(sd.getPrice().trim());

        // The click handler captures this SkuDetails, so a later bind for the same product
        // replaces the listener.
        findViewById(priceId).setOnClickListener(v -> onPurchaseClicked(sd, v));
    }

    /**
     * Passes the billing result to the helper so the purchase flow can finish and call
     * purchaseListener. It returns early when billing was never created.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (billingHelper == null) return;

        if (billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(logTag, "onActivityResult handled by IABUtil.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            billingHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The post arrives as a serialized string in the "string_model" extra. If it is missing, fails
     * to parse, or anything in setup throws, an error toast is shown and the activity finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boost_post);

        if (getIntent() != null) {
            try {
                ItemSerializer serializer = new ItemSerializer();
                post = serializer.deserialize(getIntent().getStringExtra("string_model"), Post.class);

                if (post == null) {
                    showLoadError();
                } else {
                    // The spinner is shown before billing and StatusTask start. It stays up until
                    // both have reported back.
                    showProgress();
                    bindPost();

                    billingHelper = new BillingHelper(this, getPublicKey());

                    Log.d(logTag, "Starting setup.");
                    billingHelper.startSetup(setupListener);

                    new StatusTask().execute();

                    findViewById(R.id.pi_hightlight_preview).setOnClickListener(v -> flashHighlightPreview(v));
                }
            } catch (Exception e) {
                com.multiplatform.helper.Logger.logWithTag("BoostPostActivity", e.getMessage() + "");
                showLoadError();
            }
        } else {
            showLoadError();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        bindPost();
    }

    /**
     * Reads the user id from the "init" preferences, defaulting to "0" when none is stored.
     */
    String getPrefUserId() {
        return getSharedPreferences("init", 0).getString("user_id", "0");
    }

    String getPublicKey() {
        return "YOUR_BILLING_PUBLIC_KEY";
    }

    /**
     * Runs only after StatusTask has stored a status. The highlight row is always shown, but a
     * highlighted post hides its preview and price and shows the tick instead.
     */
    void bindHighlightStatus() {
        if (purchaseStatus != null) {
            findViewById(R.id.pi_hightlight).setVisibility(View.VISIBLE);

            findViewById(R.id.pi_hightlight_preview).setVisibility(purchaseStatus.isHighlight ? View.GONE : View.VISIBLE);
            findViewById(R.id.pi_hightlight_price).setVisibility(purchaseStatus.isHighlight ? View.GONE : View.VISIBLE);
            findViewById(R.id.pi_hightlight_tick).setVisibility(purchaseStatus.isHighlight ? View.VISIBLE : View.GONE);

            // The three special rows exclude each other: once one is bought, the other two rows
            // are hidden. For example, with isSpecial12 true, the 6 and 24 rows are GONE and the
            // 12 row shows its tick instead of its price.
            findViewById(R.id.pi_special6).setVisibility(purchaseStatus.isSpecial12 || purchaseStatus.isSpecial24 ? View.GONE : View.VISIBLE);
            findViewById(R.id.pi_special6_price).setVisibility(purchaseStatus.isSpecial6 ? View.GONE : View.VISIBLE);
            findViewById(R.id.pi_special6_tick).setVisibility(purchaseStatus.isSpecial6 ? View.VISIBLE : View.GONE);

            findViewById(R.id.pi_special12).setVisibility(purchaseStatus.isSpecial6 || purchaseStatus.isSpecial24 ? View.GONE : View.VISIBLE);
            findViewById(R.id.pi_special12_price).setVisibility(purchaseStatus.isSpecial12 ? View.GONE : View.VISIBLE);
            findViewById(R.id.pi_special12_tick).setVisibility(purchaseStatus.isSpecial12 ? View.VISIBLE : View.GONE);

            findViewById(R.id.pi_special24).setVisibility(purchaseStatus.isSpecial6 || purchaseStatus.isSpecial12 ? View.GONE : View.VISIBLE);
            findViewById(R.id.pi_special24_price).setVisibility(purchaseStatus.isSpecial24 ? View.GONE : View.VISIBLE);
            findViewById(R.id.pi_special24_tick).setVisibility(purchaseStatus.isSpecial24 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the player controller for the post's url with the play and pause icons. The type and
     * adapter values are passed straight to the view.
     */
    void setupMediaPlayer(Activity activity, Post model, int type, RemixAdapter adapter) {
        ((WSMediaPlayerView) findViewById(R.id.wsm))
                .createController(activity,
                        model.url,
                        R.drawable.ic_play_v2,
                        R.drawable.ic_pause_v2,
                        type)
                .setAdapter(adapter);
    }

    /**
     * Hides the spinner and asks the user to retry or leave. The dialog can't be cancelled, so one
     * of the two buttons must be pressed. Retry calls the given listener with a null view.
     */
    void showRetryDialog(View.OnClickListener click) {
        dismissProgress();

        new AlertDialog.Builder(this)
                .setTitle("خطا")
                .setMessage("پاسخی از مرکز دریافت نشد!")
                .setCancelable(false)
                .setPositiveButton("سعی مجدد", (dialog, id) -> click.onClick(null))
                .setNegativeButton("بازگشت", (dialog, which) -> onDialogCancel(dialog, which))
                .show();
    }

    private void onDialogCancel(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * The product ids requested in the inventory query. They must match the ids handled in
     * bindProduct and onInventoryQueried.
     */
    static class Skus {
        static final List<String> skus = Arrays.asList("specialpost", "specialpost2", "specialpost3", "highlightpost");
    }

    /**
     * The server's answer to a purchase report: a success flag and a message to show when it
     * failed.
     */
    class PurchaseResult {
        boolean success;
        String message;

        public PurchaseResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /**
     * What the server says the post already has. The three special flags are filled in order from
     * is_special1, is_special2 and is_special3.
     */
    class PurchaseStatus {
        boolean isHighlight;
        boolean isSpecial6;
        boolean isSpecial12;
        boolean isSpecial24;

        public PurchaseStatus(boolean isHighlight, boolean isSpecial6, boolean isSpecial12, boolean isSpecial24) {
            this.isHighlight = isHighlight;
            this.isSpecial6 = isSpecial6;
            this.isSpecial12 = isSpecial12;
            this.isSpecial24 = isSpecial24;
        }
    }

    /**
     * Asks the server for the post's current purchase status in the background, then updates the
     * product rows on the UI thread.
     */
    class StatusTask extends AsyncTask<Void, Void, PurchaseStatus> {
        /**
         * A new task is created because an AsyncTask instance can run only once.
         */
        private void retry(View v) {
            new StatusTask().execute();
        }

        /**
         * Sends a form POST with num, user_id and post_id to the webservice URL. It returns the
         * response body, or null if the response has no entity or any exception is thrown.
         */
        String fetchStatus() {
            String response = null;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(getString(R.string.webservice));
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("num", "10031"));
                nameValuePairs.add(new BasicNameValuePair("user_id", getPrefUserId()));
                nameValuePairs.add(new BasicNameValuePair("post_id", String.valueOf(post.postId)));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();

                if (httpEntity != null) {
                    response = EntityUtils.toString(httpEntity);
                    Logger.logWithTag("RESPONSE", response);
                }
            } catch (Exception ex) {
                Logger.logWithTag("RESPONSE", ex.getMessage() + "");
            }

            return response;
        }

        /**
         * Turns the response into a PurchaseStatus. A null body, bad JSON, or any missing boolean
         * key gives null, which onPostExecute handles as a failure.
         */
        @Override
        protected PurchaseStatus doInBackground(Void... voids) {
            String response = fetchStatus();
            PurchaseStatus result = null;

            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    result = new PurchaseStatus(
                            json.getBoolean("is_highlight"),
                            json.getBoolean("is_special1"),
                            json.getBoolean("is_special2"),
                            json.getBoolean("is_special3")
                    );
                } catch (Exception e) {
                    Logger.logWithTag("error", e.getMessage() + "");
                }
            }

            return result;
        }

        /**
         * The spinner is hidden here only if the inventory query has already finished; otherwise
         * onInventoryQueried hides it. On failure the retry dialog starts a fresh StatusTask.
         */
        @Override
        protected void onPostExecute(PurchaseStatus status) {
            super.onPostExecute(status);

            if (inventoryLoaded) {
                dismissProgress();
            }

            if (status != null) {
                purchaseStatus = status;

                bindHighlightStatus();
            } else {
                showRetryDialog(v -> retry(v));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This replaces the spinner shown in onCreate with a new one.
            showProgress();
        }
    }

    /**
     * Reports one purchase to the server, then consumes it. It serves both new purchases and owned
     * ones found in the inventory.
     */
    class PurchaseTask extends AsyncTask<Void, Void, PurchaseResult> {
        Purchase purchase;

        PurchaseTask(Purchase purchase) {
            this.purchase = purchase;
        }

        /**
         * Sends the same Purchase again in a new task, since a finished AsyncTask can't be run
         * again.
         */
        private void retry(View v) {
            new PurchaseTask(purchase).execute();
        }

        /**
         * Posts the purchase token and sku, together with the user, post and a fixed market_id of
         * 2. It returns the raw body, or null on error or when the response has no entity.
         */
        String requestPurchase() {
            String response = null;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(getString(R.string.webservice));
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("num", "10032"));
                nameValuePairs.add(new BasicNameValuePair("user_id", getPrefUserId()));
                nameValuePairs.add(new BasicNameValuePair("post_id", String.valueOf(post.postId)));
                nameValuePairs.add(new BasicNameValuePair("token", String.valueOf(purchase.getToken())));
                nameValuePairs.add(new BasicNameValuePair("sku", String.valueOf(purchase.getSku())));
                nameValuePairs.add(new BasicNameValuePair("market_id", String.valueOf(2)));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();

                if (httpEntity != null) {
                    response = EntityUtils.toString(httpEntity);
                    Logger.logWithTag("RESPONSE", response);
                }
            } catch (Exception ex) {
                Logger.logWithTag("RESPONSE", ex.getMessage() + "");
            }

            return response;
        }

        /**
         * Needs both a "result" boolean and a "message" string. If either is missing, the result
         * is null and the user is offered a retry.
         */
        @Override
        protected PurchaseResult doInBackground(Void... voids) {
            String response = requestPurchase();
            PurchaseResult result = null;

            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    result = new PurchaseResult(json.getBoolean("result"), json.getString("message"));
                } catch (Exception e) {
                    Logger.logWithTag("error", e.getMessage() + "");
                }
            }

            return result;
        }

        /**
         * Whenever the server answers, the purchase is consumed, whether or not it was accepted. A
         * rejection first shows the server's message, or a default text when that message is
         * blank. Only when no answer arrives is the purchase kept, and the retry dialog offered.
         */
        @Override
        protected void onPostExecute(PurchaseResult result) {
            super.onPostExecute(result);
            dismissProgress();

            if (result != null) {
                if (!result.success) {
                    if (!result.message.trim().isEmpty()) {
                        Toast.makeText(BoostPostActivity.this, result.message, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(BoostPostActivity.this, "صحت سنجی خرید انجام نشد!", Toast.LENGTH_LONG).show();
                    }
                }

                consumeItem(purchase);
            } else {
                showRetryDialog(view -> retry(view));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }
}
