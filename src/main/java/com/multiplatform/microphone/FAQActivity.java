/*
 * Loads FAQ entries from the app's web service and shows them in a list, with a spinner while
 * loading and a refresh button with error text when nothing could be shown. onCreate builds the
 * adapter over the posts list and starts a PostLoadTask. The task calls fetchPosts with num=32 and
 * parses the cleaned body into FaqItem objects. It moves them into posts only when parsing
 * succeeds. onPostExecute picks a toast and error text from errorCode and refreshes the adapter.
 * The refresh button starts a new task only when no load is running.
 */
package com.multiplatform.microphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.remix.FaqAdapter;
import app.model.FaqItem;

import com.pnikosis.materialishprogress.ProgressWheel;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FAQActivity extends AppCompatActivity {

	FaqAdapter adapter;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	String webserviceUrl = "";
	ImageView refreshButton;
	PostLoadTask loadTask;
	ProgressWheel progressWheel;
	ListView postList;
	TextView errorMessage;

	LinkedList<FaqItem> posts;
	boolean loading = false;
	Context context;

	/**
	 * Drops the backslash of escaped slashes and quotes and strips the quotes around embedded
	 * objects. For example, "{"a":1}" becomes {"a":1}. Other escapes are left to the parser.
	 */
	public String cleanJson(String json) {
		json = json.replace("\\/", "/").replace("\\\"", "\"").replace("\"{", "{");
		json = json.replace("}\",", "},").replace("}\"", "}");
		return json;
	}

	/**
	 * Sends num as a UTF-8 form field and returns the whole body after cleanJson; a status other
	 * than 200, or an I/O failure, gives null. readLine drops line breaks, so lines are joined
	 * with nothing between them. It blocks on the network and is called from the task's background
	 * step.
	 */
	public String fetchPosts(int number) {
		// Create a new HttpClient and Post Header

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(webserviceUrl);

		// Add your data
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("num", "" + number));
		UrlEncodedFormEntity urlEncodedFormEntity = null;
		try {
			urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs,
					"UTF-8");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		httppost.setEntity(urlEncodedFormEntity);

		String result = null;
		try {

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			if (response.getStatusLine().getStatusCode() == 200) {
				StringBuilder builder = new StringBuilder();

				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				result = cleanJson(builder.toString());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.faq_layout);

		prefs = getSharedPreferences("init", MODE_PRIVATE);
		prefsEditor = prefs.edit();

		webserviceUrl = getString(R.string.webservice);

		errorMessage = (TextView) findViewById(R.id.error_msg);

		progressWheel = (ProgressWheel) findViewById(R.id.loading);
		progressWheel.setBarColor(Color.argb(180, 194, 0, 0));

		refreshButton = (ImageView) findViewById(R.id.refresh);

		postList = (ListView) findViewById(R.id.post_listview);

		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is visible only after a failed load with an empty list. loading is
				// set in onPreExecute on the main thread before execute returns, so a second tap
				// cannot start another task.
				if (!loading && refreshButton.getVisibility() == View.VISIBLE) {
					refreshButton.setEnabled(false);
					refreshButton.setVisibility(View.INVISIBLE);
					errorMessage.setVisibility(View.INVISIBLE);
					loadTask = new PostLoadTask();
					loadTask.execute();
				}
			}
		});
		// The task fills this same list and also assigns it to adapter.items before
		// notifyDataSetChanged.
		posts = new LinkedList<FaqItem>();
		adapter = new FaqAdapter(posts, context) {
		};
		postList.setAdapter(adapter);

		progressWheel.setVisibility(View.VISIBLE);

		loadTask = new PostLoadTask();
		loadTask.execute();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		prefs = getSharedPreferences("init", MODE_PRIVATE);
		// Keeps the screen on unless "wake" is false; a missing preference counts as true.
		if (prefs.getBoolean("wake", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		super.onResume();
	}

	private class PostLoadTask extends AsyncTask<Boolean, Boolean, Boolean> {
		/**
		 * 1 means no body arrived, 2 means the server reported false or sent no posts array, and 3
		 * means the body was not valid JSON.
		 */
		int errorCode = 0;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			List<FaqItem> parsedPosts = new ArrayList<FaqItem>();
			String jsonLoaded = fetchPosts(32);
			// A null or blank body counts as a connection error.
			if (jsonLoaded == null) {
				errorCode = 1;
				return false;
			} else if (jsonLoaded.trim().equals("")) {
				errorCode = 1;
				return false;
			}

			try {
				JSONArray resultArray = new JSONArray(jsonLoaded);
				// Expects an array of objects, each with a result string and a posts array; a
				// result of "false" in any object ends the load before the list is touched.
				for (int k = 0; k < resultArray.length(); k++) {
					JSONObject data = resultArray.getJSONObject(k);
					String result = data.getString("result");
					if (result.trim().equals("false")) {
						errorCode = 2;
						return false;
					}
					JSONArray jsonContent = null;
					try {
						jsonContent = data.getJSONArray("posts");
					} catch (Exception e) {
					}

					if (jsonContent == null) {
						errorCode = 2;
						return false;
					}
					for (int i = 0; i < jsonContent.length(); i++) {

						// An entry missing title or content is skipped, and the rest still load.
						try {
							FaqItem parsedPost = new FaqItem();

							JSONObject jsonPost = jsonContent.getJSONObject(i);
							// The server sends line breaks and tabs as the text /n, /r and /t.
							parsedPost.title = jsonPost.getString("title")
									.replace("/n", "\n").replace("/r", "\r")
									.replace("/t", "\t");
							parsedPost.content = jsonPost.getString("content")
									.replace("/n", "\n").replace("/r", "\r")
									.replace("/t", "\t");

							parsedPosts.add(parsedPost);

						} catch (Exception e) {
						}
					}
				}
			} catch (JSONException e) {
				errorCode = 3;
				return false;
			}

			// The list is cleared and refilled only after all parsing has succeeded, so any failed
			// load keeps the entries already shown.
			if (posts == null)
				posts = new LinkedList<FaqItem>();
			posts.clear();
			for (int i = 0; i < parsedPosts.size(); i++) {
				posts.add(parsedPosts.get(i));
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean done) {
			// Each error shows a toast; the refresh button and error text appear only when the
			// list is empty.
			if (errorCode == 1) {
				Toast.makeText(context, getString(R.string.connection_error),
						Toast.LENGTH_SHORT).show();
				if (posts.size() == 0) {
					refreshButton.setEnabled(true);
					refreshButton.setVisibility(View.VISIBLE);
					errorMessage.setVisibility(View.VISIBLE);
					errorMessage.setText(getString(R.string.connection_error));
				}
			} else if (errorCode == 3) {
				Toast.makeText(context, getString(R.string.programm_error),
						Toast.LENGTH_SHORT).show();
				if (posts.size() == 0) {
					refreshButton.setEnabled(true);
					refreshButton.setVisibility(View.VISIBLE);
					errorMessage.setVisibility(View.VISIBLE);
					errorMessage.setText(getString(R.string.programm_error));
				}
			} else if (errorCode == 2) {
				Toast.makeText(context, getString(R.string.no_data),
						Toast.LENGTH_SHORT).show();
				if (posts.size() == 0) {
					refreshButton.setEnabled(true);
					refreshButton.setVisibility(View.VISIBLE);
					errorMessage.setVisibility(View.VISIBLE);
					errorMessage.setText(getString(R.string.no_data));
				}
			} else if (done) {
				if (posts.size() != 0) {
					adapter.items = posts;

					if (posts.size() != 0 && refreshButton.getVisibility() == View.VISIBLE) {
						refreshButton.setEnabled(false);
						refreshButton.setVisibility(View.INVISIBLE);
						errorMessage.setVisibility(View.INVISIBLE);
					}
				}
			}
			// Runs for every outcome, so the list is redrawn, the spinner hidden and loading
			// cleared.
			adapter.notifyDataSetChanged();
			progressWheel.setVisibility(View.INVISIBLE);
			loading = false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			loading = false;
			progressWheel.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPreExecute() {
			// Shows the spinner only when the list is empty, so a reload over existing entries
			// runs without it.
			super.onPreExecute();
			loading = true;
			if (posts != null) {
				if (posts.size() == 0)
					progressWheel.setVisibility(View.VISIBLE);
			}
		}
	}
}
