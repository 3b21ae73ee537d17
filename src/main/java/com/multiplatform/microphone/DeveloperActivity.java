/*
 * Shows an about screen for the developer: a WebView with the about text, email and call buttons,
 * and an auto-rotating ViewPager of DeveloperFragment pages. onCreate first reads the stored about
 * row from a local SQLite database through DatabaseHelper into entries[0] and renders it. It then
 * starts LoadContentTask, which posts to the web service, overwrites entries[0] and saves it back
 * to the database, and collects image entries that are appended to entries on the UI thread. The
 * static entries list is shared by the activity, the task and the static InfoPagerAdapter. The
 * adapter turns up to six entries into fragments and keeps them in static fields so the page
 * listener can animate them.
 */
package com.multiplatform.microphone;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.multiplatform.fragments.DeveloperFragment;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.data.model.InfoItem;

public class DeveloperActivity extends AppCompatActivity {
	Context context;
	/**
	 * Index 0 holds the about entry, loaded from the database and later overwritten by server
	 * data; every later index is an image page appended by LoadContentTask.
	 */
	static LinkedList<InfoItem> entries;
	InfoPagerAdapter adapter;
	ViewPager pager;
	WebView contentView,contentView2;
	Button emailButton;
	Button callButton;
	/**
	 * Set to true in onPreExecute and false in onPostExecute; onCreate starts the task only while
	 * it is false.
	 */
	boolean loading=false;
    String webServiceUrl;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * These are assigned by InfoPagerAdapter.getItem for positions 0 to 5, and onPageSelected
	 * reads the five after the first.
	 */
	static DeveloperFragment mainFragment;
	static DeveloperFragment secondFragment;
	static DeveloperFragment thirdFragment;
	static DeveloperFragment fourthFragment;
	static DeveloperFragment fifthFragment;
	static DeveloperFragment sixthFragment;
	/**
	 * Only the rotation handler changes this, so a swipe by the user doesn't move the point the
	 * next automatic step starts from.
	 */
	int currentPage=0;
	Handler handler;
	/**
	 * Built in onCreate and reused by LoadContentTask, so both WebViews render with the font1.ttf
	 * asset.
	 */
	String headStyle="";
	/**
	 * Drops the backslash of escaped slashes and quotes, then unwraps objects that arrive as quoted
	 * strings, so that "{"a":1}", becomes {"a":1},. Other escapes are left to the parser.
	 */
	public String cleanJson(String in) {
		String out = in;
		out = out.replace("\\/","/");
		out = out.replace("\\\"","\"");
		out = out.replace("\"{","{");
		out = out.replace("}\",","},");
		out = out.replace("}\"","}");
		return out;

	}
	/**
	 * Reads the about table into a new InfoItem, and the last row wins because each loop pass
	 * overwrites the same item. If the database can't be created or opened, it returns the fresh
	 * item with nothing set.
	 */
	public InfoItem loadAbout(){
		InfoItem item = new InfoItem();
		DatabaseHelper dbHelper = new DatabaseHelper(this.context);
		try {
			dbHelper.createDatabase();

		} catch (IOException e) {
			return item;
		}
		try {
			dbHelper.openDatabase();
		}catch(SQLException e){
			return item;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String query = "SELECT " +
				" content " +
				", tel " +
				", logo " +
				", email " +
				"  FROM " +
				"  about";
		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		if (cursor.moveToFirst()) {
			do {
				// Column indexes follow the SELECT order: 0 content, 1 tel, 2 logo, 3 email.
				item.content=cursor.getString(0);
				item.tel=cursor.getString(1);
				item.logo=cursor.getString(2);
				item.email=cursor.getString(3);

			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		dbHelper.close();
		return item;
	}
	/**
	 * Blocking call, run from doInBackground. It posts num as the form field "num" in UTF-8, joins
	 * the body lines and passes the result through cleanJson. It returns null on a status other
	 * than 200 or on a protocol or I/O error, so callers can tell a failure (null) from an empty
	 * body ("").
	 */
	public String fetchItems(int num){
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(webServiceUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("num", (num + "")));
		UrlEncodedFormEntity formEntity = null;
		try {
			formEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		httppost.setEntity(formEntity);

		String response = "";
		try {
			HttpResponse httpResponse = httpclient.execute(httppost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();

				InputStream is = httpEntity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				// readLine strips line terminators, so a body of "[" newline "{...}" newline "]"
				// is joined as "[{...}]".
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				response = cleanJson(sb.toString());
			} else {
				response = null;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace(); response = null;
		} catch (IOException e) {
			e.printStackTrace(); response = null;
		}
		return response;
	}
	/**
	 * Updates only the row with id=1, so that row must already exist, because update never
	 * inserts. It returns silently if the database can't be created or opened, and it is called
	 * from the background thread.
	 */
	public void saveAbout(InfoItem item){
		DatabaseHelper dbHelper = new DatabaseHelper(this.context);
		try {
			dbHelper.createDatabase();

		} catch (IOException e) {
			return;
		}
		try {
			dbHelper.openDatabase();
		}catch(SQLException e){
			return;
		}
		ContentValues values=new ContentValues();
		values.put("content",item.content);
		values.put("tel",item.tel);
		values.put("email",item.email);
		values.put("logo",item.logo);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update("about",values,"id=1",null);
		db.close();
		dbHelper.close();
	}
	/**
	 * With "call", the positive button opens the dialer with entries[0].tel filled in but places
	 * no call. Any other action sends an email to entries[0].email through a chooser. entries[0]
	 * is read on click, so it reflects server data if the task has finished by then.
	 */
	public void showContactDialog(final String action) {

		DialogInterface.OnClickListener dialogClickListener = new
				DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								if (action.equals("call")) {
									try {
										Intent callIntent = new Intent(Intent.ACTION_DIAL);
										callIntent.setData(Uri.parse("tel:" + entries.get(0).tel));
										callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										// Any failure to start the dialer is swallowed, and the
										// dialog simply closes.
										startActivity(callIntent);
									} catch (Exception ignored) {
									}
								} else {
									Intent emailIntent = new Intent(Intent.ACTION_SEND);
									emailIntent.setType("message/rfc822");
									emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{entries.get(0).email});
									emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Microphone_app");
									emailIntent.putExtra(Intent.EXTRA_TEXT, "");
									try {
										startActivity(Intent.createChooser(emailIntent, ""));
									} catch (android.content.ActivityNotFoundException ex) {
										// Reached when no installed app can handle the email
										// intent.
										Toast.makeText(context, getString(R.string.email_error), Toast.LENGTH_SHORT).show();
									}
								}
								break;
							case DialogInterface.BUTTON_NEGATIVE:

								dialog.dismiss();
								break;
							case DialogInterface.BUTTON_NEUTRAL:

								dialog.dismiss();
								// The neutral button leads to ContactActivity_new instead of
								// calling or emailing.
								startActivity(new Intent(context,ContactActivity_new.class));
								break;
						}
					}

				};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getString(R.string.call_developer))
				.setPositiveButton(getString(R.string.developer_continue), dialogClickListener)
				.setNegativeButton(getString(R.string.developer_cancel), dialogClickListener)
				.setNeutralButton(getString(R.string.developer_support), dialogClickListener);
		AlertDialog dialog = builder.create();
		// Removing the title bar of dialog
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.show();
	}
	/**
	 * entries must be filled before the adapter is attached, because getCount and getItem read it
	 * directly.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.developer_layout);
		context=this;
		webServiceUrl = getString(R.string.multiplatform_webservice);
		prefs=getSharedPreferences("init", MODE_PRIVATE);
		prefsEditor=prefs.edit();
		// A new list replaces the static one on every creation, so pages from an earlier instance
		// don't carry over.
		entries=new LinkedList<InfoItem>();
		InfoItem item=loadAbout();
		entries.add(item);
		contentView=(WebView)findViewById(R.id.content);contentView2=(WebView)findViewById(R.id.content2);
		headStyle="<head><style>" +
				"@font-face {" +
				"font-family: 'font1';" +
				"src: url('file:///android_asset/font1.ttf');" +
				"}" +
				"body {" +
				"font-family: 'font1';" +
				"}" +
				"</style></head>";
		// The about text is placed into a right-to-left, justified paragraph as HTML markup.
		String content="<html>"+headStyle+"<body dir=RTL style=\"text-align:justify;color: #b3b3b3;direction:rtl\" ><p dir=RTL align=\"justify\">" + entries.get(0).content + "</p> </body></html>";
		contentView.getSettings().setDefaultTextEncodingName("utf-8");
		contentView.loadDataWithBaseURL(null, content, "text/html", "UTF-8",null);
		emailButton=(Button)findViewById(R.id.email_btn);
		callButton=(Button)findViewById(R.id.tel_btn);
		Typeface font= Typeface.createFromAsset(getAssets(), "font1.ttf");
		emailButton.setTypeface(font);
		callButton.setTypeface(font);
		emailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showContactDialog("email");
			}
		});
		callButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showContactDialog("call");
			}
		});
		adapter=new InfoPagerAdapter(getSupportFragmentManager());
		pager=(ViewPager)findViewById(R.id.pager);
		pager.setAdapter(adapter);
		CirclePageIndicator indicator=(CirclePageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		// loading is false at this point in a new instance, so each creation starts one
		// LoadContentTask.
		if(!loading)
			new LoadContentTask().execute();
		// Rotates the pager through the first six pages every four seconds
		handler = new Handler() {
			public void dispatchMessage(Message msg) {
				currentPage++;
				// With 4 entries, currentPage goes 1, 2, 3, 0. With 10 entries, it goes up to 5
				// and then back to 0, which matches the adapter's cap of six pages. With only
				// entries[0], it stays at 0.
				if(currentPage >= entries.size() || currentPage >= 6) currentPage = 0;
				pager.setCurrentItem(currentPage,true);
				// The handler reschedules itself on each message, so rotation continues until
				// onDestroy removes the pending messages.
				handler.sendEmptyMessageDelayed(0,4000);
			}
		};
		handler.sendEmptyMessageDelayed(0,4000);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			// Every selection replays the text animation on each fragment created after the first,
			// not only on the selected one, and any exception is ignored.
			@Override
			public void onPageSelected(int position) {
				try {
					if(secondFragment!=null) secondFragment.animateTexts();
					if(thirdFragment!=null) thirdFragment.animateTexts();
					if(fourthFragment!=null) fourthFragment.animateTexts();
					if(fifthFragment!=null) fifthFragment.animateTexts();
					if(sixthFragment!=null) sixthFragment.animateTexts();
				}catch(Exception e){}

			}

		});
	}
	@Override
	protected void onDestroy() {
		// Removing the queued rotation messages stops the handler from driving the pager after the
		// activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Respond to the action bar's Up/Home button
				this.onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The "wake" flag in the "init" preferences defaults to true, which keeps the screen on while
	 * this screen is shown.
	 */
	@Override
	protected void onResume() {
		prefs=getSharedPreferences("init", MODE_PRIVATE);
		if(prefs.getBoolean("wake",true))this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onResume();
	}

	/**
	 * resultCode is 1 for a null or blank response, 2 when an element has no image array, 3 on a
	 * JSON error and 0 otherwise. onPostExecute reads only the Boolean result. pages collects
	 * image entries off the UI thread and is merged into entries only in onPostExecute.
	 */
	public class LoadContentTask extends AsyncTask<Boolean,Boolean,Boolean>{
		int resultCode=0;
		LinkedList<InfoItem> pages=new LinkedList<InfoItem>();
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// On success, the new text is rendered into contentView2, and the views are
				// swapped only once it has loaded, so the old text stays visible until the new
				// text is ready.
				if (result) {
					entries.addAll(pages);
					adapter.notifyDataSetChanged();
					String content = "<html>"+headStyle+"<body dir=RTL style=\"text-align:justify;direction:rtl;color: #b3b3b3\" ><p dir=RTL align=\"justify\">" + entries.get(0).content + "</p> </body></html>";
					WebSettings settings = contentView.getSettings();
					settings.setDefaultTextEncodingName("utf-8");
					settings.setLoadWithOverviewMode(true);

					contentView2.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
					contentView2.setWebViewClient(new WebViewClient() {
						public void onPageFinished(WebView view, String url) {
							contentView.setVisibility(View.GONE);
							contentView2.setVisibility(View.VISIBLE);
						}
					});
				}
			}catch(Exception ignored){}
			// Cleared after the try block, so loading resets even when rendering throws.
			loading=false;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading=true;
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// The request always asks for num=1.
			String json = fetchItems(1);
			if(json==null) {
				resultCode=1;
				return false;
			}
			// A blank body counts as failure with code 1, the same as a null from fetchItems.
			if(!json.trim().equals("")){
				try {
					JSONArray jArray=new JSONArray(json.trim());
					// Each array element overwrites entries[0] and the database row, so with
					// several elements the last one processed wins.
					for(int i = 0; i < jArray.length(); i++){
						InfoItem item = new InfoItem();
						JSONObject jObject = jArray.getJSONObject(i);
					    {
							JSONArray imgArray = null;item.content = jObject.getString("content");
							// The server sends line breaks, carriage returns and tabs as /n, /r and /t.
							item.content=item.content.replace("/n","\n").replace("/r","\r").replace("/t","\t");


							item.email = jObject.getString("email");
							item.tel = jObject.getString("tel");
							item.logo = jObject.getString("logo");
							// url is filled from the "logo" key as well, so both fields hold the
							// logo value.
							item.url = jObject.getString("logo");

							entries.get(0).content = item.content;
							entries.get(0).email = item.email;
							entries.get(0).tel = item.tel;
							entries.get(0).logo = item.logo;
							entries.get(0).url = item.url;
							saveAbout(item);
							try {
								imgArray = jObject.getJSONArray("image");
							}catch(Exception ignored){}
							// A missing or non-array "image" ends the task right away as a
							// success. Later elements are skipped, but pages collected so far are
							// still added.
							if(imgArray == null) {
								resultCode=2;
								return true;
							}
							// Each image object is parsed on its own, and one that is missing a
							// key is skipped without failing the rest.
							for (int j = 0; j < imgArray.length(); j++) {
								try {
									InfoItem img = new InfoItem();
									JSONObject obj = imgArray.getJSONObject(j);
									img.text1 = obj.getString("text1");
									img.text2 = obj.getString("text2");
									img.link = obj.getString("link");
									img.url = obj.getString("url");
									// Image entries are appended after the first entry (on the UI
									// thread, with the pager's notify) and each becomes one pager
									// page, up to the cap of six pages.
									pages.add(img);
								} catch (Exception ignored) {
								}
							}

						}
					}
				} catch (JSONException e) {
					// A missing content, email, tel or logo key fails the task with code 3.
					// Changes already written to entries[0] and the database by earlier elements
					// stay in place.
					resultCode = 3;
					return false;
				}
			}else{
				resultCode = 1;
				return false;
			}
			return true;
		}


	}
	/**
	 * FragmentPagerAdapter calls getItem only when it has no fragment for a position yet, so the
	 * static fields hold the most recently created fragment for each position.
	 */
	public static class InfoPagerAdapter extends FragmentPagerAdapter {

		public InfoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The count is capped at six, the same cap the rotation handler uses. For example, 9
			// entries give 6 pages.
			int items=entries.size();
			if(entries.size()>6)items=6;
			return items;
		}

		@Override
		public Fragment getItem(int index) {
			Bundle args=new Bundle();
			args.putString("txt1",entries.get(index).text1);
			args.putString("txt2",entries.get(index).text2);
			args.putString("url", entries.get(index).url);
			// Page 0 is marked main and links to the about logo, while every other page uses its
			// own link.
			if(index==0){
				args.putBoolean("main", true);
				args.putString("link",entries.get(0).logo);
			}else{
				args.putBoolean("main", false);
				args.putString("link",entries.get(index).link);
			}
			if(index==0){
				mainFragment = new DeveloperFragment();
				mainFragment.setArguments(args);
				return mainFragment;
			}else if(index==1) {
				secondFragment=new DeveloperFragment();
				secondFragment.setArguments(args);
				return secondFragment;
			}else if(index==2) {
				thirdFragment=new DeveloperFragment();
				thirdFragment.setArguments(args);
				return thirdFragment;
			}else if(index==3) {
				fourthFragment=new DeveloperFragment();
				fourthFragment.setArguments(args);
				return fourthFragment;
			}else if(index==4) {
				fifthFragment=new DeveloperFragment();
				fifthFragment.setArguments(args);
				return fifthFragment;
			}else if(index==5) {
				sixthFragment=new DeveloperFragment();
				sixthFragment.setArguments(args);
				return sixthFragment;
			}else {
				DeveloperFragment fragment=new DeveloperFragment();
				fragment.setArguments(args);
				return fragment;
			}
		}

	}

}
