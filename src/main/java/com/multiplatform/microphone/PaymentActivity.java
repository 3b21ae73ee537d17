/*
 * Runs a three-tier in-app purchase screen. It first posts to the web service to load each tier's
 * title, description and price, plus a banner image. It then sets up the billing helper and
 * queries the store inventory, and only after that do the gold, silver and bronze buttons start a
 * purchase. Any owned purchase, whether found in the inventory or just bought, goes to the server
 * for verification in PurchaseTask; on success the tier number is saved as the "level" preference
 * and the purchase is consumed, which closes the activity. That shared level preference decides
 * which buttons are hidden and which purchases are refused.
 */
package com.multiplatform.microphone;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.multiplatform.helper.Logger;
import com.multiplatform.microphone.billing.BillingHelper;
import com.multiplatform.microphone.billing.IabResult;
import com.multiplatform.microphone.billing.Inventory;
import com.multiplatform.microphone.billing.Purchase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends androidx.appcompat.app.AppCompatActivity {
	/**
	 * Read from a string resource in onCreate; both request methods post to it, so it must be set
	 * before any task runs.
	 */
	String webserviceUrl;

	/**
	 * Tier buttons wired in onCreate to purchase() with their own sku; gold maps to level 3,
	 * silver to 2 and bronze to 1 throughout this class.
	 */
	View goldButton; 
	View silverButton; 
	View bronzeButton;

	Inventory inventory;

	ProgressWheel loadingWheel; 

	Dialog helpDialog;

	ImageView refreshButton; 

	TextView title1; 
	TextView title2; 
	TextView title3;

	TextView content1; 
	TextView content2; 
	TextView content3;

	TextView price1; 
	TextView price2; 
	TextView price3;

	TextView errorMessage; 
	ImageView headerImage;

	Context context;

	private String token;
	
	BillingHelper billingHelper;
	SharedPreferences prefs; 
	SharedPreferences.Editor prefsEditor; 


	private boolean initialized = false;
	/**
	 * Set true by both tasks in onPreExecute but reset only by LoadPostsTask; while it is true the
	 * refresh button ignores taps.
	 */
	boolean loading = false;

	/**
	 * Filled by LoadPostsTask from the first three posts in server order, then shown in reverse,
	 * so index 2 goes to the first row.
	 */
	String[] titles = new String[3];
	String[] contents = new String[3];
	String[] prices = new String[3];

	/**
	 * Set by the inventory listener on both success and failure of the query; until then every buy
	 * button ignores taps.
	 */
	boolean inventoryReady = false;
	/**
	 * Set in onCreate from the installed-package check and cleared again if billing setup fails;
	 * checked on every buy tap.
	 */
	boolean myketInstalled = false;
	boolean bronzeAllowed = true;
	boolean silverAllowed = true;
	boolean goldAllowed = true;
	boolean pendingPurchase = false;
	boolean restoring = false;
	boolean checking = false;
	boolean registering = false;
	boolean helpShowing = false;

	int selectedLevel = 0;

	/**
	 * Stays empty unless the server returns a third post carrying a banner link.
	 */
	String bannerLink = "";

	/**
	 * Static, so shared by every instance of the activity; onCreate rebuilds the options and
	 * configuration each time it runs.
	 */
	static ImageLoaderConfiguration imageLoaderConfig;
	static DisplayImageOptions displayOptions;
	static ImageLoader imageLoader;


	/**
	 * Only initial values: onCreate reassigns the skus that purchase() and the inventory lookup
	 * actually use, so changes belong there.
	 */
	String goldSku = "gold";
	String silverSku = "silver";
	String bronzeSku = "bronze";
	private String pendingToken = "";

	boolean debugMode = false;

	/**
	 * Asks the package manager for the package info; the NameNotFoundException thrown for an
	 * unknown name is the only path that returns false.
	 */
	private boolean isPackageInstalled(String packagename) {
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(packagename,  PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	} 

	/**
	 * Called once the billing helper has queried the store. On both failure and success it marks
	 * the inventory ready, hides the loading views and refreshes the tier buttons, but only a
	 * successful query looks for owned purchases. At most one purchase is verified per query,
	 * checked from gold down to bronze, so if gold and silver are both owned only gold is
	 * processed.
	 */
	BillingHelper.OnInventoryListener queryInventoryListener= new BillingHelper.OnInventoryListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			
			inventory = inv;
			Log.d("", "Query inventory finished.");
			
			// After a failed query the refresh button is shown so the user can reload, and no
			// owned purchase is restored.
			if (result.isFailure()) 
			{
				refreshButton.setVisibility(View.VISIBLE);
				loadingWheel.setVisibility(View.VISIBLE);
				inventoryReady = true; 
				loadingWheel.setVisibility(View.INVISIBLE); 
				findViewById(R.id.loading_cnt).setVisibility(View.GONE); 
				refreshLevelButtons();
				
				return;
			}
			
			inventoryReady = true; 
			loadingWheel.setVisibility(View.INVISIBLE); 
			findViewById(R.id.loading_cnt).setVisibility(View.GONE); 
			refreshLevelButtons();
		
			
			
			if(inv.getPurchase(goldSku)!=null)
			{
				new PurchaseTask(inv.getPurchase(goldSku), goldSku,3).execute(); 
			}
			else if(inv.getPurchase(silverSku)!=null)
			{
				new PurchaseTask(inv.getPurchase(silverSku), silverSku,2).execute(); 
			}
			else if(inv.getPurchase(bronzeSku)!=null) 
			{
				new PurchaseTask(inv.getPurchase(bronzeSku), bronzeSku,1).execute(); 
			}

			Log.d("", "Initial inventory query finished; enabling main UI.");
		}
	};

	/**
	 * Starts the store purchase flow with request code 1000; the result reaches this listener
	 * through onActivityResult, which forwards it to the billing helper. A purchase is verified
	 * only when the bought sku equals both the requested sku and one of the three tier skus, so
	 * any other result is ignored.
	 */
	private void purchase(final String sku)  
	{
		billingHelper.launchPurchaseFlow(this, sku, 1000, new BillingHelper.OnPurchaseFinishedListener() {
			@Override
			public void onPurchaseFinished(IabResult result, Purchase purchase) {
				
				// A failed flow only shows a toast; nothing is stored or sent to the server.
				if (result.isFailure()) {
					Toast.makeText(PaymentActivity.this, "خطا در  عملیات خرید", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(purchase.getSku().equals(goldSku) && sku.equals(goldSku))
					new PurchaseTask(purchase, sku,3).execute();
				else if(purchase.getSku().equals(silverSku) && sku.equals(silverSku))
					new PurchaseTask(purchase, sku,2).execute();
				else if(purchase.getSku().equals(bronzeSku) && sku.equals(bronzeSku))
					new PurchaseTask(purchase, sku,1).execute();

			}
		});
	}


	/**
	 *  -------------- request level change
	 */
	public class PurchaseTask extends AsyncTask<Boolean, Boolean, Boolean>{

		/**
		 * Stays 0 on success; doInBackground sets 1 when the server gave no usable reply and 4
		 * when it replied without confirming. onPostExecute offers a retry on 1 and consumes on 4.
		 */
		int errorCode = 0;
		String sku = "";
		int level = 0;
		Purchase purchase;

		ProgressDialog progressDialog;

		/**
		 * The dialog cannot be cancelled by back or outside taps, so the user waits for
		 * verification; onPostExecute dismisses it whatever the outcome.
		 */
		public PurchaseTask(Purchase purchase, String sku, int level)
		{
			this.sku = sku;
			this.purchase = purchase;
			this.level = level;
			progressDialog= new ProgressDialog(PaymentActivity.this);
			progressDialog.setTitle("لطفا کمی صبر نمایید...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			super.onPostExecute(result);
			
			progressDialog.dismiss();
			
			
			// Error 1 keeps the purchase unconsumed and offers a retry through
			// showRegisterErrorDialog; error 4 consumes the purchase anyway, so it leaves the
			// inventory without raising the level.
			if(!result)
			{
				if(errorCode == 1)
				{
					Toast.makeText(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT).show(); 
					showRegisterErrorDialog(purchase, sku, level); 

				}
				if(errorCode == 4)
				{
					consumePurchase(purchase); 
					Toast.makeText(context, "صحت سنجی خرید انجام نشد!", Toast.LENGTH_SHORT).show(); 

				}

			}
			else
			{
		
				// The level is committed before consuming, because consumePurchase finishes the
				// activity. Example: a verified silver purchase stores "2", and on the next visit
				// refreshLevelButtons hides the silver and bronze buttons.
				prefsEditor.putString("level", String.valueOf(level)).commit(); 
				Toast.makeText(context, context.getString(R.string.payment_complete), Toast.LENGTH_SHORT).show();
				consumePurchase(purchase); 
			}
		}

		@Override
		protected void onPreExecute() 
		{
			// Nothing in this task sets loading back to false, so after a purchase attempt the
			// refresh button stays inert until a LoadPostsTask completes.
			loading = true; 
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Boolean... params) 
		{
			String json;
			// Sends action 1395 with the tier number and the store token; the tier field is added
			// to the form only for that action.
			json = requestPurchase(1395,level,purchase.getToken()); 

			// requestPurchase returns null on a network error or a non-200 status; an empty body
			// is treated the same way, both as error 1.
			if(json == null)
			{
				errorCode = 1; 
				return false;
			}

			Logger.logWithTag("temp", json);

			if(json.trim().equals(""))
			{
				errorCode = 1;
				return false; 
			}

			// Only the first array element is read, and only a trimmed "true" counts as success.
			// Example: [{"result":"true"}] returns true, while [{"result":"false"}], any other
			// value, a missing key, an empty array or text that is not a JSON array all end as
			// error 4.
			try {
				JSONArray array = new JSONArray(json);
				if(array.length() > 0)
				{
					String result = array.getJSONObject(0).getString("result");
					
					if(result.trim().equals("true"))
						return true;
					else if(result.trim().equals("false"))
					{
						errorCode = 4;
						return false;
					}
					else
					{
						errorCode = 4;
						return false;
					}
				}

			} catch (JSONException e) {
				errorCode = 4;
				return false;
			}

			errorCode = 4;
			return false;
		}
	}

	/**
	 * Hides every button at or below the stored level, and level 3 also reveals the gold panel.
	 * Any other value, including the default "0", leaves the buttons unchanged. Buttons are only
	 * ever hidden here, never shown again.
	 */
	public void refreshLevelButtons()
	{
		if(prefs.getString("level", "0").trim().equals("1"))
		{
			findViewById(R.id.bronze_btn).setVisibility(View.GONE); 
		}
		else if(prefs.getString("level", "0").trim().equals("2"))
		{
			findViewById(R.id.silver_btn).setVisibility(View.GONE);
			findViewById(R.id.bronze_btn).setVisibility(View.GONE); 
		}
		else if(prefs.getString("level", "0").trim().equals("3"))
		{
			findViewById(R.id.gold_btn).setVisibility(View.GONE);
			findViewById(R.id.silver_btn).setVisibility(View.GONE);
			findViewById(R.id.bronze_btn).setVisibility(View.GONE); 
			findViewById(R.id.gold_cnt).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows a blocking progress dialog and asks the billing helper to consume the purchase so the
	 * sku can be bought again. The callback does not check the consume result: it always shows a
	 * toast, dismisses the dialog and finishes the activity.
	 */
	public void consumePurchase(Purchase purchase)
	{

		final ProgressDialog progressDialog = new ProgressDialog(this); 
		progressDialog.setMessage("لطفا کمی صبر نمایید..."); 
		progressDialog.setCancelable(false); 
		progressDialog.setCanceledOnTouchOutside(false); 
		progressDialog.show(); 

		if (billingHelper != null) 
		{
			billingHelper.consumeAsync(purchase,
					new BillingHelper.ConsumeFinishedListener() {
				@Override
				public void onConsumeFinished(Purchase purchase,
						IabResult result) {
					Toast.makeText(PaymentActivity.this, "انجام شد", Toast.LENGTH_LONG).show(); 
					progressDialog.dismiss(); 
					finish();
				}
			});
		}

	}


	/**
	 * Undoes escaping in the raw reply so it parses as JSON: escaped slashes and quotes are
	 * unescaped, and quotes wrapped around objects are dropped. Example: "{\"result\":\"true\"}"
	 * including its outer quotes becomes {"result":"true"}.
	 */
	public String cleanJson(String json)
	{
		return json.replace("\\/", "/").replace("\\\"", "\"").replace("\"{", "{").replace("}\",", "},").replace("}\"", "}");
	}

	/**
	 * Passes the purchase flow's result to the billing helper; nothing happens when the helper was
	 * never created, which is the case whenever loading the posts failed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (billingHelper == null)
			return;

		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {

			super.onActivityResult(requestCode, resultCode, data);
			billingHelper.handleActivityResult(requestCode, resultCode, data);
		} else {
			Log.d("", "onActivityResult handled by IABUtil.");
		}

	}

	/**
	 *  -------------- request data from web service
	 */
	public class LoadPostsTask extends AsyncTask<Boolean, Boolean, Boolean>{

		/**
		 * Set to 1 for no reply, 2 when an element has no posts array, and 4 for a false result or
		 * invalid JSON; onPostExecute sets message text only for 1 and 4.
		 */
		int errorCode = 0; 

		@Override
		protected void onPostExecute(Boolean result) {
			Logger.logWithTag("debug", "onPostExecute");
			super.onPostExecute(result);
			loading = false;

			// Any failure shows the error text and the refresh button and stops the wheel; billing
			// is not set up, so the buy buttons stay inert until a reload succeeds.
			if(!result)
			{
				errorMessage.setVisibility(View.VISIBLE);
				refreshButton.setVisibility(View.VISIBLE);
				loadingWheel.setVisibility(View.INVISIBLE);

				if(errorCode == 1)
				{
					errorMessage.setText(context.getString(R.string.connection_error)); 
					Toast.makeText(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT).show(); 
				}

				if(errorCode == 4)
				{
					errorMessage.setText(context.getString(R.string.programm_error)); 
					Toast.makeText(context, context.getString(R.string.programm_error), Toast.LENGTH_SHORT).show(); 
				}

			}
			else
			{
				if(prefs.getString("level", "0").trim().equals("3"))
					findViewById(R.id.gold_cnt).setVisibility(View.VISIBLE); 
				
				// The spinner is hidden only when a bitmap arrives; on failure the placeholder
				// from displayOptions is shown and the spinner stays.
				imageLoader.displayImage(bannerLink, headerImage, displayOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						
					}
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if(loadedImage != null)
						{
							findViewById(R.id.pb).setVisibility(View.GONE); 
							headerImage.setImageBitmap(loadedImage); 
						}
					}
				});

				// Rows are filled in reverse of server order: row 1 shows the third post and row 3
				// shows the first.
				title1.setText(titles[2]);
				title2.setText(titles[1]);
				title3.setText(titles[0]);

				content1.setText(contents[2]);
				content2.setText(contents[1]);
				content3.setText(contents[0]);

				price1.setText(prices[2]);
				price2.setText(prices[1]);
				price3.setText(prices[0]);

				// Billing is set up only after the posts load successfully, so the buy buttons
				// depend on this step. If setup fails the inventory is never queried,
				// inventoryReady stays false and every buy tap is ignored.
				try {

					/** BILLING CLIENT SETTINGS
					 */
					billingHelper = new BillingHelper(context, "YOUR_MYKET_PUBLIC_KEY");
					Log.d("", "Starting setup.");
					billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
						@Override
						public void onSetupFinished(IabResult result) {
							Log.d("", "Setup finished.");
							if (!result.isSuccess()) {
								Log.d("", "Problem setting up In-app Billing: " + result);
								myketInstalled = false; 
							}
							else
							{
								billingHelper.queryInventoryAsync(queryInventoryListener);
							}
						}
					});
				} catch (Exception ex)
				{
					// Any exception from creating or starting the helper only shows a toast; the
					// buttons remain inert.
					Toast.makeText(context, getString(R.string.error_connection_myket), Toast.LENGTH_SHORT).show(); 
				}
			}	
		}      

		@Override
		protected Boolean doInBackground(Boolean... params) {
			Logger.logWithTag("debug", "doInBackground");
			String json = "";
		
			// Uses action 1396 with an empty price; the price field is sent only for action 1395,
			// so it is left out here.
			json = requestPosts(1396, "");

			if(json == null)
			{
				errorCode = 1; 
				return false;
			}

			if(json.trim().equals(""))
			{
				errorCode = 1;
				return false; 
			}

			// Each element of the outer array needs a result other than "false" and a posts array,
			// and the first element failing either check ends the task. A missing result key
			// throws and becomes error 4. Every element writes into the same three slots, so with
			// several elements the last one wins.
			try {
				
				JSONArray array = new JSONArray(json); 
				JSONArray postsArray; 
				
				for(int i = 0;i<array.length();i++)
				{
					JSONObject postsObject = array.getJSONObject(i); 
					
					if(postsObject.getString("result").trim().equals("false"))
					{
						errorCode = 4; 
						return false; 
					}
					
					postsArray = null; 
					
					try
					{
						postsArray = postsObject.getJSONArray("posts");
					}
					catch(Exception e)
					{
						
					}
					
					if(postsArray == null)
					{
						errorCode = 2; 
						return false; 
					}

					// Only the first three posts are kept, and the banner link comes from the
					// third. A post missing a field stops filling at that field without an error,
					// keeping whatever was already written.
					for(int j=0;j<postsArray.length();j++)
					{
						JSONObject object;
						
						try {
							
							object = postsArray.getJSONObject(j); 
							if(j<3)
							{
								titles[j] = object.getString("title");
								contents[j] = object.getString("content");
								prices[j] = object.getString("price");
								
								if(j == 2)
									bannerLink = object.getString("link_banner");
							}
							
						} catch (Exception ex)
						{
							
						}
					}	
				}

			} catch (JSONException e) 
			{
				errorCode = 4; 
				return false;
			}

			return true; 

		} 

		@Override
		protected void onPreExecute() 
		{
			// Shows the wheel and hides refresh before the request. On success the wheel stays
			// visible until the inventory listener hides it, and the refresh button stays hidden.
			loading = true; 

			loadingWheel.setVisibility(View.VISIBLE); 
			refreshButton.setVisibility(View.INVISIBLE); 
			
			Logger.logWithTag("debug", "onPreExecute");

			super.onPreExecute();
		}
	}

	/**
	 * Posts a UTF-8 form to the web service and returns the cleaned body, or null on a non-200
	 * status or any I/O error. Body lines are joined without separators before cleanJson runs.
	 * type is sent as the tier number only when action is 1395.
	 */
	public String requestPurchase(int action, int type, String token)
	{
		String json;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(webserviceUrl);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("num",action+""));  
		nameValuePairs.add(new BasicNameValuePair("post_id", "63"));
		nameValuePairs.add(new BasicNameValuePair("market_id", String.valueOf(2)));
		nameValuePairs.add(new BasicNameValuePair("token", token));
		nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "0")));
		if(action == 1395)
			nameValuePairs.add(new BasicNameValuePair("music_type_price", String.valueOf(type))); 


		UrlEncodedFormEntity urlEncodedFormEntity = null;

		try {
			urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");

		} catch (UnsupportedEncodingException e1) {

			e1.printStackTrace();
		}
		httpPost.setEntity(urlEncodedFormEntity);
		BufferedReader bin = null;
		StringBuilder jsonObject = new StringBuilder();
		try {
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				bin = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				String line = null;
				while ((line = bin.readLine()) != null) {
					jsonObject.append(line);

				}

				json = jsonObject.toString(); 
				json = cleanJson(json); 
				return json;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the same request as requestPurchase but also sends a version code, and for action
	 * 1395 only it sends price as given.
	 */
	public String requestPosts(int action, String price)
	{
		String json;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(webserviceUrl);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("num",action+""));  
		nameValuePairs.add(new BasicNameValuePair("post_id", "63"));
		nameValuePairs.add(new BasicNameValuePair("market_id", String.valueOf(2)));
		nameValuePairs.add(new BasicNameValuePair("token", token));
		nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "0")));
		nameValuePairs.add(new BasicNameValuePair("version_code", String.valueOf(43))); 
		if(action == 1395)
			nameValuePairs.add(new BasicNameValuePair("music_type_price", price)); 


		UrlEncodedFormEntity urlEncodedFormEntity = null;

		try {
			urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");

		} catch (UnsupportedEncodingException e1) {

			e1.printStackTrace();
		}
		httpPost.setEntity(urlEncodedFormEntity);
		BufferedReader bin = null;
		StringBuilder jsonObject = new StringBuilder();
		try {
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				bin = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				String line = null;
				while ((line = bin.readLine()) != null) {
					jsonObject.append(line);

				}

				json = jsonObject.toString(); 
				json = cleanJson(json); 
				return json;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Asks whether to retry verifying a purchase the server could not register. Yes starts a new
	 * PurchaseTask with the same purchase, sku and level; the other button shows an error and
	 * closes the activity without consuming. Back and outside taps cannot dismiss it.
	 */
	public void showRegisterErrorDialog(final Purchase purchase, final String sku, final int level)
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					new PurchaseTask(purchase, sku, level).execute(); 
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					Toast.makeText(context, getString(R.string.payment_error), Toast.LENGTH_LONG).show();
					finish();
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.payment_register_error)).setPositiveButton(context.getString(R.string.yes), dialogClickListener)
		.setNegativeButton(context.getString(R.string.payment_exit), dialogClickListener);
		AlertDialog alert = builder.create();

		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false); 
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.show();
	}

	/**
	 * Dims the screen with the overlay view and shows a one-page help dialog. The dismiss listener
	 * hides the overlay again, and the next button is the only way out because back and outside
	 * taps are disabled.
	 */
	@SuppressLint("ResourceAsColor")
	 public void showHelpDialog() {

		 findViewById(R.id.overlay).setVisibility(View.VISIBLE); 

        helpDialog = new Dialog(context);
        helpDialog.setTitle(context.getString(R.string.report));
        helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        helpDialog.setContentView(R.layout.dialog_help);

        helpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent)); 

       TextView text = (TextView) helpDialog.findViewById(R.id.desc); 
        text.setText(getString(R.string.help11));

        helpDialog.findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpDialog.dismiss();
            }
        });

        // Loads the font from the assets folder each time the dialog is built.
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "font1.ttf");
        ((Button) helpDialog.findViewById(R.id.next_btn)).setTypeface(myTypeface);

        /**
         * Make Overlay Invisible
         */
        helpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                findViewById(R.id.overlay).setVisibility(View.GONE); 
            }
        });


        helpDialog.setCancelable(false);
        helpDialog.setCanceledOnTouchOutside(false);
        helpDialog.show();
    }


	/**
	 *  -------------- on create method
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.payment_layout);


		// These sku values are the ones purchase() and the inventory lookup match against.
		webserviceUrl = getString(R.string.webservice); 
		goldSku = "goold";         
		silverSku = "silver";    
		bronzeSku = "bronze";    

		context = this; 

		// The same placeholder image is used while loading, on failure and for empty links; images
		// are cached in memory and on disc.
		displayOptions = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.showImageOnFail(R.drawable.non)
		.showImageOnLoading(R.drawable.non)
		.showImageForEmptyUri(R.drawable.non)
		.build();



		// Memory cache of 40 MB (41943040 = 40 × 1024 × 1024 bytes), disc cache of 100 MB and ten
		// loader threads.
		imageLoaderConfig = new ImageLoaderConfiguration.Builder(context)
		.memoryCacheSize(41943040)
		.discCacheSize(104857600)
		.threadPoolSize(10)
		.build();
		imageLoader = ImageLoader.getInstance();

		/* Init image loader*/
		imageLoader.init(imageLoaderConfig);


		// The same "init" store holds level, user_id, help11 and wake, and is shared with the
		// tasks and the button handlers.
		prefs = getSharedPreferences("init", MODE_PRIVATE);
		prefsEditor = prefs.edit(); 
		
		loadingWheel = (ProgressWheel) findViewById(R.id.loading); 
		errorMessage = (TextView) findViewById(R.id.error_msg);
		loadingWheel.setBarColor(Color.argb(180, 194, 0, 0)); 
		refreshButton = (ImageView) findViewById(R.id.refresh); 


		title1 = (TextView) findViewById(R.id.title1);
		title2 = (TextView) findViewById(R.id.title2);
		title3 = (TextView) findViewById(R.id.title3);

		content1 = (TextView) findViewById(R.id.content1);
		content2 = (TextView) findViewById(R.id.content2);
		content3 = (TextView) findViewById(R.id.content3);

		price1 = (TextView) findViewById(R.id.price1);
		price2 = (TextView) findViewById(R.id.price2);
		price3 = (TextView) findViewById(R.id.price3);

		headerImage = (ImageView) findViewById(R.id.header); 

		goldButton = findViewById(R.id.gold_btn); 
		silverButton = findViewById(R.id.silver_btn);
		bronzeButton = findViewById(R.id.bronze_btn);

		// The package check runs once here; a purchase is started only while this flag is true.
		myketInstalled = isPackageInstalled("ir.mservices.market"); 


		// The flag is committed before the dialog is shown, so the help appears only on the first
		// visit even if the activity closes while it is open.
		if(!prefs.getBoolean("help11", false))
		{
			prefsEditor.putBoolean("help11", true).commit();
			showHelpDialog();
		}

		// Reload is ignored while loading is true; otherwise it hides the error text and runs
		// LoadPostsTask again.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				if(!loading)
				{
					errorMessage.setVisibility(View.GONE);
					new LoadPostsTask().execute(); 
				}
			}
		});

		// A tap passes three gates in order: inventory ready, store app present and tier allowed.
		// It then refuses only when the stored level equals this tier, since refreshLevelButtons
		// has already hidden the lower tiers.
		goldButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				if(inventoryReady)
				{
					if(myketInstalled)
					{
						if(goldAllowed)
						{
							if(!prefs.getString("level", "0").trim().equals("3"))
								purchase(goldSku);	
						}
						else
							Toast.makeText(context, getString(R.string.allow3), Toast.LENGTH_SHORT).show(); 
					}
					else
					{
						errorMessage.setText(getString(R.string.myket_not_install)); 
						Toast.makeText(context, getString(R.string.myket_not_install), Toast.LENGTH_SHORT).show(); 
					}
				}
			}
		});

		silverButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				if(inventoryReady)
				{
					if(myketInstalled)
					{
						if(silverAllowed)
						{
							if(!prefs.getString("level", "0").trim().equals("2"))
								purchase(silverSku);
						}
						else
							Toast.makeText(context, getString(R.string.allow2), Toast.LENGTH_SHORT).show();
					}
					else
					{
						errorMessage.setText(getString(R.string.myket_not_install));
						Toast.makeText(context, getString(R.string.myket_not_install), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		bronzeButton.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				if(inventoryReady)
				{
					if(myketInstalled)
					{
						if(bronzeAllowed)
						{
							if(!prefs.getString("level", "0").trim().equals("1"))
								purchase(bronzeSku);
						}
						else
							Toast.makeText(context, getString(R.string.allow1), Toast.LENGTH_SHORT).show(); 
					}
					else
					{
						errorMessage.setText(getString(R.string.myket_not_install));
						Toast.makeText(context, getString(R.string.myket_not_install), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// First load of the page; billing setup and every buy button wait for it.
		new LoadPostsTask().execute(); 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed(); 
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		// Re-reads the store on every resume and keeps the screen on unless the wake flag is
		// false; a missing flag counts as true.
		prefs = getSharedPreferences("init", MODE_PRIVATE);
		if (prefs.getBoolean("wake", true))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
