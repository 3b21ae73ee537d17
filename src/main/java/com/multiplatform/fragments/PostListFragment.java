/*
 * Shows a pull-to-refresh list of posts loaded from a web service, in one of four sort orders
 * picked with radio buttons. Each load runs in a LoadPostsTask: fetchPosts sends a form POST with
 * a paging cursor, the background step parses the JSON reply into Post objects, and onPostExecute
 * merges them on the UI thread into the one LinkedList the adapter shows. The loading flag lets
 * only one load run at a time; the refresh button, pulls and order changes check it first. The
 * fields page, lastPostId and orderKey are shared between the UI thread and the task's background
 * step.
 */
package com.multiplatform.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.remix.RemixListAdapter2;
import app.model.Post;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.multiplatform.helper.Logger;
import com.multiplatform.microphone.R;
import com.multiplatform.microphone.ui.CustomRadioButton;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the list's refresh listener, so pulls from either end of the list arrive in
 * onRefresh.
 */
public class PostListFragment extends Fragment implements
		PullToRefreshBase.OnRefreshListener<ListView> {
	

	public PullToRefreshListView postListView;
	public RemixListAdapter2 adapter;
	/**
	 * Stays empty until onViewCreated reads the string resource; every load starts after that.
	 */
	String webserviceUrl = "";
	Context context;
	/**
	 * Source of the user_id sent with every request, defaulting to "0" when none is stored.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	/**
	 * The same list instance is handed to the adapter, so adding to or clearing it changes what is
	 * shown once the adapter is notified; it is changed only in onPostExecute and changeOrder, on
	 * the UI thread.
	 */
	LinkedList<Post> posts;
	ProgressWheel loadingWheel;
	TextView errorMessage;
	ImageView refreshButton;

	/**
	 * Paging cursor: "0" for a first page, otherwise the last post's id or the count of loaded
	 * posts.
	 */
	String lastPostId = "0";
	/**
	 * Set true in onPreExecute and back to false in onPostExecute or onCancelled.
	 */
	boolean loading = false;
	/**
	 * orderKey is sent as "num"; orderIndex (0 to 3) picks the radio button in changeOrder; page
	 * is sent with each request and grows as replies are parsed.
	 */
	int orderKey = 14, orderIndex = 0, page;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment's container adds the returned view itself.
		return inflater.inflate(R.layout.fragment_explorer, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		context = getActivity();
		webserviceUrl = getString(R.string.webservice);
		prefs = getActivity().getSharedPreferences("init", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		loadingWheel = (ProgressWheel) view.findViewById(R.id.loading);
		errorMessage = (TextView) view.findViewById(R.id.error_msg);

		loadingWheel.setBarColor(Color.argb(180, 194, 0, 0));

		refreshButton = (ImageView) view.findViewById(R.id.refresh);
		postListView = (PullToRefreshListView) view
				.findViewById(R.id.post_listview);

		// The button is made visible only when a load fails with an empty list, so the load
		// started here sends cursor "0".
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!loading) {
					if (refreshButton.getVisibility() == View.VISIBLE) {
						refreshButton.setEnabled(false);
						refreshButton.setVisibility(View.INVISIBLE);
						errorMessage.setVisibility(View.INVISIBLE);
					}
					page = 0;
					// Append mode with no pull view, so no pull indicator has to be completed
					// afterwards.
					new LoadPostsTask(false, null).execute();
				}
			}
		});

		posts = new LinkedList<Post>();
		adapter = new RemixListAdapter2(getActivity(), posts, context) {
		};
		postListView.setAdapter(adapter);
		// Pulling from the start refreshes and pulling from the end loads the next page; onRefresh
		// makes the choice.
		postListView.setMode(PullToRefreshBase.Mode.BOTH);
		postListView.setRefreshingLabel(getString(R.string.refreshing));
		postListView.setReleaseLabel(getString(R.string.releasing));
		postListView.setPullLabel(getString(R.string.pulling));
		postListView.setOnRefreshListener(this);
		page = 0;

		view.findViewById(R.id.rb_order_by_new).setOnClickListener(v -> selectOrderByNew(v));

		view.findViewById(R.id.rb_order_by_like).setOnClickListener(v -> selectOrderByLike(v));

		view.findViewById(R.id.rb_order_by_download).setOnClickListener(v -> selectOrderByDownload(v));

		view.findViewById(R.id.rb_order_by_comment).setOnClickListener(v -> selectOrderByComment(v));

		new LoadPostsTask(false, null).execute();
	}

	/**
	 * Each order button acts only when it ends up checked; changeOrder then ignores a click on the
	 * order already in use. New is 14/0, Like 34/1, Download 35/2, Comment 36/3.
	 */
	private void selectOrderByNew(View v) {
		if (((CustomRadioButton) v).isChecked()) {
			changeOrder(14, 0);
		}
	}

	private void selectOrderByLike(View v) {
		if (((CustomRadioButton) v).isChecked()) {
			changeOrder(34, 1);
		}
	}

	private void selectOrderByDownload(View v) {
		if (((CustomRadioButton) v).isChecked()) {
			changeOrder(35, 2);
		}
	}

	private void selectOrderByComment(View v) {
		if (((CustomRadioButton) v).isChecked()) {
			changeOrder(36, 3);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}


	/**
	 * Does no background work; it exists so onRefreshComplete runs from onPostExecute on the UI
	 * thread, after onRefresh has returned, when a pull arrives during a load.
	 */
	private class RefreshCompleteTask extends
			AsyncTask<Void, Void, Void> {
		PullToRefreshBase<?> pullView;

		public RefreshCompleteTask(
				PullToRefreshBase<?> pullView) {
			this.pullView = pullView;
		}

		@Override
		protected void onPostExecute(Void result) {
			pullView.onRefreshComplete();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}

	/**
	 * Blocking network call, so it is only called from doInBackground. Returns the body passed
	 * through processResponse, or null on a non-200 status or a protocol or I/O error. The page
	 * field is read when the request is built.
	 */
	public String fetchPosts(int orderKey, String lastPostId) {
		String response = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(webserviceUrl);

		StringBuilder sb = new StringBuilder();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// The cursor goes out twice, as post_id and as id_num, and the order key as num.
		nameValuePairs.add(new BasicNameValuePair("post_id", "" + lastPostId));
		nameValuePairs.add(new BasicNameValuePair("num", "" + orderKey));
		nameValuePairs.add(new BasicNameValuePair("user_id", ""
				+ prefs.getString("user_id", "0")));
		nameValuePairs.add(new BasicNameValuePair("id_num", "" + lastPostId));
		nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
		nameValuePairs.add(new BasicNameValuePair("version_code", String
				.valueOf(43)));
		Logger.logWithTag("page", String.valueOf(page));

		UrlEncodedFormEntity encodedFormEntity = null;
		try {
			encodedFormEntity = new UrlEncodedFormEntity(nameValuePairs,
					"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		httpPost.setEntity(encodedFormEntity);
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);
			StatusLine statusLine = httpResponse.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				InputStream inputStream = httpResponse.getEntity().getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));

				String line;
				// readLine drops line breaks, so a multi-line body is joined with no separator.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}

				Logger.logWithTag("response", sb.toString());
				response = processResponse(sb.toString());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return response;
	}

	/**
	 * Example: tapping Like while New is shown and idle sets page 0, orderKey 34 and orderIndex 1,
	 * then empties the list so the new load sends cursor "0".
	 */
	public void changeOrder(int orderKey, int orderIndex) {
		// While a load runs, the order and its button stay, and the user is asked to wait as on a pull.
		if (loading && orderIndex != this.orderIndex) {
			// The array order must match the orderIndex values used by the selectOrderBy methods.
			int[] buttons = {R.id.rb_order_by_new, R.id.rb_order_by_like, R.id.rb_order_by_download, R.id.rb_order_by_comment};
			((CustomRadioButton) getView().findViewById(buttons[this.orderIndex])).setChecked(true);
			Toast.makeText(context, getString(R.string.wait), Toast.LENGTH_SHORT).show();
			return;
		}
		// page is reset only when orderIndex actually changes, together with the reload.
		if (orderIndex != this.orderIndex) {
			page = 0;
			this.orderKey = orderKey;
			this.orderIndex = orderIndex;
			if (posts == null)
				posts = new LinkedList<Post>();
			else
				posts.clear();
			if (adapter == null) {
				adapter = new RemixListAdapter2(getActivity(), posts, context) {
				};
			}
			// Points both adapter lists back at posts in case they were replaced.
			adapter.items = adapter.allItems = posts;
			adapter.notifyDataSetChanged();
			new LoadPostsTask(false, null).execute();
		}
	}

	@Override
	public void onRefresh(
			PullToRefreshBase<ListView> refreshView) {

		if (!loading) {

			if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END
					|| posts.size() == 0) {
				new LoadPostsTask(false, refreshView).execute();
			} else {
				new LoadPostsTask(true, refreshView).execute();
			}
		} else {
			// The pull is still closed during a load, so the indicator does not stay spinning.
			new RefreshCompleteTask(refreshView).execute();
			Toast.makeText(context, getString(R.string.wait), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * The varargs parameters are unused. resultCode is 0 on success, 1 for no or blank reply, 2
	 * for a "false" result or a missing posts array, and 3 for malformed JSON. Posts are collected
	 * in newPosts off the UI thread and merged only in onPostExecute.
	 */
	private class LoadPostsTask extends AsyncTask<Boolean, Boolean, Boolean> {

		PullToRefreshBase<?> pullView;
		boolean refresh;
		int resultCode = 0;
		List<Post> newPosts = new ArrayList<Post>();

		public LoadPostsTask(boolean refresh,
				PullToRefreshBase<?> pullView) {
			this.pullView = pullView;
			this.refresh = refresh;
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			String result;
			// A refresh always asks for the first page with cursor "0".
			if (refresh) {
				page = 0;
				result = fetchPosts(orderKey, "0");
			} else {
				// Orders other than the default one continue from the number of loaded posts
				if (posts == null || posts.size() == 0)
					lastPostId = "0";
				else if (orderIndex != 0)
					lastPostId = posts.size() + "";
				else
					lastPostId = posts.get(posts.size() - 1).postId;
				// Example: with 20 posts loaded under Like, the cursor is "20"; under New it is
				// the postId of the 20th post.
				result = fetchPosts(orderKey, lastPostId);
			}
			if (result == null) {
				resultCode = 1;
				return false;
			}
			if (result.trim().equals("")) {
				resultCode = 1;
				return false;
			}
			try {
				// The reply must be an array of objects, each with a "result" and a "posts" array;
				// a missing "result" or a non-array body ends in code 3.
				JSONArray jsonArray = new JSONArray(result);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					if (jsonObject.getString("result").trim().equals("false")) {
						resultCode = 2;
						return false;
					}
					JSONArray postsArray = null;
					try {
						// A missing or non-array "posts" value throws here; it is swallowed so the
						// null check below reports code 2.
						postsArray = jsonObject.getJSONArray("posts");
					} catch (Exception e) {
					}
					if (postsArray == null) {
						resultCode = 2;
						return false;
					}
					for (int j = 0; j < postsArray.length(); j++) {
						// A post lacking any required field is logged and skipped while the rest
						// are kept; the three flags are optional and checked with has first.
						try {
							Post post = new Post();
							JSONObject object = postsArray.getJSONObject(j);
							post.postId = object.getString("post_id");
							post.postType = object.getString("post_type");
							post.title = object.getString("title");
							// Turns the literal two-character sequences /n, /r and /t into real
							// line feed, carriage return and tab characters.
							post.content = object.getString("content")
									.replace("/n", "\n").replace("/r", "\r")
									.replace("/t", "\t");
							post.userName = object.getString("user_name");
							post.artist = object.getString("music_orginal_name");
							post.downloadCount = object.getString("music_download_counter");
							post.likeCount = object.getString("music_like_counter");
							post.userId = object.getString("user_id");
							post.date = object.getString("date_upload");
							post.url = object.getString("user_music_link");
							post.categoryName = object.getString("category_name");
							post.commentCount = object.getString("comments_count");
							post.image1 = object.getString("image1");
							post.image2 = object.getString("image2");
							post.thumbnail = object.getString("thumbnail");
							post.liked = object.getString("user_liked");
							post.level = object.getString("music_type_price");
							if (object.has("is_highlight"))
								post.highlighted = object.getBoolean("is_highlight");
							if (object.has("is_special"))
								post.special = object.getBoolean("is_special");
							if (object.has("is_followed"))
								post.isFollowing = object.getBoolean("is_followed");
							newPosts.add(post);
						} catch (JSONException e) {
							Logger.logWithTag("JSONException", e.getMessage());
						}
					}
					// page grows once per reply element, not per post: one element holding 10
					// posts moves it from 0 to 1.
					page++;
				}

			} catch (JSONException e) {
				Logger.logWithTag("JSONException", e.getMessage());
				resultCode = 3;
				return false;
			}
			// Succeeds even when no post was parsed, leaving newPosts empty.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A refresh replaces the list only after the new page has parsed, so a failed refresh
			// keeps the old posts. The list is changed here, on the UI thread, because the adapter
			// shows it.
			if (result) {
				if (posts == null)
					posts = new LinkedList<Post>();
				if (refresh)
					posts.clear();
				for (int i = 0; i < newPosts.size(); i++)
					posts.add(newPosts.get(i));
			}
			// getString and the views need the fragment attached, so a detached fragment only
			// clears the flag, and a pull view is not completed.
			if (!isAdded()) {
				loading = false;
				return;
			}
			// Each failure shows a toast; the error text and refresh button appear only if the
			// list is still empty, so a failed later page keeps the loaded posts on screen.
			if (resultCode == 1) {
				Toast.makeText(context, getString(R.string.connection_error),
						Toast.LENGTH_SHORT).show();
				if (posts.size() == 0) {
					refreshButton.setEnabled(true);
					refreshButton.setVisibility(View.VISIBLE);
					errorMessage.setVisibility(View.VISIBLE);
					errorMessage.setText(getString(R.string.connection_error));
				}
			} else if (resultCode == 3) {
				Toast.makeText(context, getString(R.string.programm_error),
						Toast.LENGTH_SHORT).show();
				if (posts.size() == 0) {
					refreshButton.setEnabled(true);
					refreshButton.setVisibility(View.VISIBLE);
					errorMessage.setVisibility(View.VISIBLE);
					errorMessage.setText(getString(R.string.programm_error));
				}
			} else if (resultCode == 2) {
				Toast.makeText(context, getString(R.string.no_data_remix),
						Toast.LENGTH_SHORT).show();
				if (posts.size() == 0) {
					refreshButton.setEnabled(true);
					refreshButton.setVisibility(View.VISIBLE);
					errorMessage.setVisibility(View.VISIBLE);
					errorMessage.setText(getString(R.string.no_data_remix));
				}
			} else if (result && posts.size() != 0) {
				adapter.items = adapter.allItems = posts;
				if (refreshButton.getVisibility() == View.VISIBLE) {
					refreshButton.setEnabled(false);
					refreshButton.setVisibility(View.INVISIBLE);
					errorMessage.setVisibility(View.INVISIBLE);
				}
			}
			// These steps run for every result code, so the wheel is hidden, the flag cleared and
			// any pull closed.
			adapter.notifyDataSetChanged();
			loadingWheel.setVisibility(View.INVISIBLE);
			loading = false;
			if (pullView != null)
				pullView.onRefreshComplete();
		}

		@Override
		protected void onCancelled() {
			// Resets the same state as onPostExecute but leaves the list untouched.
			super.onCancelled();
			loading = false;
			if (pullView != null)
				pullView.onRefreshComplete();
			loadingWheel.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before the background step starts, so a second tap or pull sees
			// it; the wheel is shown only for an empty list, while later pages rely on the pull
			// indicator.
			loading = true;
			if (posts != null && posts.size() == 0)
				loadingWheel.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Returns the body unchanged; fetchPosts passes each successful body through it before
	 * parsing.
	 */
	public String processResponse(String response) {
		return response;
	}

}
