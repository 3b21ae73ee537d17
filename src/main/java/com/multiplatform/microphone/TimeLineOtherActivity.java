/*
 * An activity that lists another user's posts, chosen by the "user_id" intent extra, in a
 * pull-to-refresh list with a player bar at the bottom. onCreate wires the views and starts the
 * first LoadTimelineTask; onRefresh and the refresh button start later loads, and the isLoading
 * flag stops them from overlapping. Each load posts form fields to the web service through
 * fetchOtherPosts and parses the JSON array into Post objects and adapter profile fields.
 * onPostExecute then merges the posts into timelineItems, the list the adapter also holds.
 * setSongInfo opens the player bar and stopPlayer closes it, resetting the player keys in the
 * "init" preferences; pause, destroy and back all go through stopPlayer.
 */
package com.multiplatform.microphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.remix.RemixAdapter;

import app.model.Post;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.multiplatform.helper.Logger;
import com.multiplatform.helper.AudioPlayer;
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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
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

public class TimeLineOtherActivity extends AppCompatActivity implements PullToRefreshBase.OnRefreshListener<ListView> {

	PullToRefreshListView postListView;
	
	/**
	 * Built in onCreate around timelineItems, so changes to that list show after
	 * notifyDataSetChanged.
	 */
	public RemixAdapter remixAdapter;
	/**
	 * Appended to or cleared only in LoadTimelineTask.onPostExecute, on the main thread.
	 */
	LinkedList<Post> timelineItems;
	
	LoadTimelineTask loadTask;
	
	ProgressWheel loadingWheel;
	ImageView refreshButton;
	TextView errorView;
	
	boolean initialized = false;
	/**
	 * Its pending callbacks are all dropped by stopPlayer.
	 */
	private final Handler handler = new Handler();
	
	int pageIndex = 1;
	
	/**
	 * Set by setSongInfo and opened by the download button.
	 */
	String downloadUrl = "";
	String playerId = "";
	String playerSection = "";
	
	/**
	 * Id of the profile being shown, sent as "user_id" on every timeline request and copied into
	 * each Post and the adapter.
	 */
	String userId = "0";
	
	/**
	 * Post id that ReportViewTask sends; set by setSongInfo and runViewTask before the task reads
	 * it.
	 */
	String lastRequestId = "0";

	/**
	 * Paging cursor, recomputed on every load that is not a refresh.
	 */
	String lastItemId = "0";
	/**
	 * Set in onPreExecute and cleared in onPostExecute or onCancelled; onRefresh and the refresh
	 * button start no load while it is true.
	 */
	boolean isLoading = false;

	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;

	AudioPlayer playerController;
	
	RelativeLayout playerContainer;
	RelativeLayout downloadButton;
	ImageView stopButton;
	ImageView playButton;
	ImageView downloadImage;
	TextView playerName;
	TextView playerOriginalName;
	ProgressBar playerProgress;
	
	String title = "";
	String originalName = "";
	String thumbnail = "";

	/**
	 * Page size, sent as "num" on every timeline request.
	 */
	int numPosts = 7;
	/**
	 * When 0 the cursor is the last post id; any other value makes it the count of loaded posts.
	 */
	int loadMode = 0;

	Context context;
	
	String webserviceUrl = "";
	
	/**
	 * Blocking network call, so it runs only from doInBackground. It returns the response body
	 * passed through parseResponse, or null on a non-200 status or an I/O failure.
	 * LoadTimelineTask treats a null result as a connection error (code 1). idNum is sent twice,
	 * as "post_id" and "id_num". "user_id_cr" comes from the stored preferences and falls back to
	 * "0".
	 */
	public String fetchOtherPosts(int num, String idNum) {
		HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(webserviceUrl);

		Logger.logWithTag("num", num);
        
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("post_id", ""+idNum));
		data.add(new BasicNameValuePair("num", ""+num));
		data.add(new BasicNameValuePair("user_id", userId));//the other profile id
		data.add(new BasicNameValuePair("id_num", ""+idNum));
		// The viewed profile travels as user_id and the stored own id as user_id_cr, so the two
		// can differ.
		data.add(new BasicNameValuePair("user_id_cr", ""+preferences.getString("user_id", "0")));

		UrlEncodedFormEntity encodedEntity = null;
		try {
			encodedEntity = new UrlEncodedFormEntity(data,  HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		post.setEntity(encodedEntity);
        
        StringBuilder builder = new StringBuilder();
        try 
        {
            HttpResponse response = client.execute(post);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == HttpStatus.SC_OK)
            {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                // InputStreamReader with no charset decodes with the platform default.
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                // readLine drops the line breaks, so a multi-line body comes back joined into one
                // line.
                while ((line = reader.readLine()) != null)
                {
                    builder.append(line);
                }
                String result = builder.toString();
                return parseResponse(result);
            } 
            else
            {
            	return null;
            }
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (IOException e)
        {
			e.printStackTrace();
			return null;
        }
	}
	
	/**
	 * Sends only "post_id" and "num". ReportViewTask is its caller here, with num 13, and it
	 * discards the returned body.
	 */
	public String fetchPostsByCount(int num, String idNum) {
		HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(webserviceUrl);
        
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("post_id", idNum));
		data.add(new BasicNameValuePair("num", ""+num));

		UrlEncodedFormEntity encodedEntity = null;
		try {
			encodedEntity = new UrlEncodedFormEntity(data,  HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		post.setEntity(encodedEntity);
        
        StringBuilder builder = new StringBuilder();
        try 
        {
            HttpResponse response = client.execute(post);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == HttpStatus.SC_OK)
            {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    builder.append(line);
                }
                String result = builder.toString();
                return parseResponse(result);
            } 
            else
            {
            	return null;
            }
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (IOException e)
        {
			e.printStackTrace();
			return null;
        }
	}
	
	/**
	 * Stops audio, resets the play icon and both progress values, hides the bar and clears the
	 * shared playing keys. Safe to call more than once, because the animation runs only when the
	 * bar is visible.
	 */
	public void stopPlayer() {
		playerController.stop();
		
		playButton.setImageResource(R.drawable.play_icon);
        playerProgress.setProgress(0);
        playerProgress.setSecondaryProgress(0);
		
		// A null token removes every pending callback and message on this handler, not just one.
		handler.removeCallbacksAndMessages(null);
		
		if(playerContainer.getVisibility() == View.VISIBLE) {
			Animation slideDownAnimation = AnimationUtils.loadAnimation(context, R.anim.player_slide_out);
			// The view is set GONE before the slide-out starts, so the animation plays on a view
			// already out of the layout.
			playerContainer.setVisibility(View.GONE);
			playerContainer.startAnimation(slideDownAnimation);
		}
		
		//reset the playing data after player is closed
		preferencesEditor.putString("player_id", "-1").commit();
		// commit writes synchronously, so the "-1" values are stored before the adapter redraws
		// below.
		preferencesEditor.putString("player_section", "-1").commit();
		
		//this will redraw the play button
		if(remixAdapter != null)
			remixAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the player bar for a post and plays url; the download button then opens url and
	 * reports postId.
	 */
	public void setSongInfo(String url, String name, String origin_name, String postId) {
		// Kept for the download button, which opens downloadUrl and reports lastRequestId.
		downloadUrl = url;
		lastRequestId = postId;
		title = name;
		originalName = origin_name;
		playerName.setText(name);
		playerOriginalName.setText(origin_name);
		playerProgress.setProgress(0);
		playerProgress.setSecondaryProgress(0);
		// The bar is shown before playback starts, so the controller updates a visible progress
		// bar.
		playerContainer.setVisibility(View.VISIBLE);
		playerController.play(name, url);
	}
	
	/**
	 * Loads one page in the background. isRefresh true fetches from cursor "0" and replaces the
	 * list; false appends. pullRefresh is null for the refresh-button and first loads, so there is
	 * no pull indicator to end. Parsed posts collect in items and reach timelineItems only in
	 * onPostExecute.
	 */
	private class LoadTimelineTask extends AsyncTask<Boolean, Boolean, Boolean> {
		 
		//1 = connection error, 2 = no data, 3 = program error
		int errorCode = 0;
		
		boolean isRefresh;
		PullToRefreshBase<?> pullRefresh;
		List<Post> items = new ArrayList<Post>();
		
		public LoadTimelineTask(boolean isRefresh, PullToRefreshBase<?> pullRefresh) {
			this.pullRefresh = pullRefresh;
			this.isRefresh = isRefresh;
		}
		
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            isLoading = true;
            
            // The wheel appears only for an empty list; appended pages show just the pull
            // indicator.
            if(timelineItems!= null && timelineItems.size()==0)
                loadingWheel.setVisibility(View.VISIBLE);
            
        }
        
        @Override
        protected Boolean doInBackground(Boolean... params) {
			
			String jsonString;

			if(isRefresh) {
				// A refresh always starts from cursor "0", whatever is already loaded.
				jsonString = fetchOtherPosts(numPosts, "0");
			} else {
	           	// Example: with 14 posts loaded and loadMode 0 the cursor is the 14th post's id;
	           	// with any other loadMode it is "14". An empty list sends "0", like a refresh, but
	           	// nothing is cleared.
	           	if(timelineItems == null || timelineItems.size() == 0) {
	           		lastItemId = "0";
				} else {
					//with a load mode set, page by the number of loaded items, otherwise by the last post id
					if(loadMode != 0) {
						lastItemId = ""+timelineItems.size();		
					} else {
						lastItemId = timelineItems.get(timelineItems.size()-1).postId;						
					}
				}

				jsonString = fetchOtherPosts(numPosts, lastItemId);
			}
			
			Logger.logMessage(jsonString);
			
			// A null body means a non-200 status or an I/O failure in fetchOtherPosts.
			if(jsonString == null) {
				errorCode = 1;
				return false;
			}
			
			// A blank body is reported as a connection error as well (errorCode 1 below).
			if(!jsonString.trim().equals("")) {
				JSONArray jArray;
				
				//try parse the string to a JSON object
				try {
					jArray = new JSONArray(jsonString);
			           
					for(int i=0; i < jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);
						
						// One element whose "result" is "false" ends the whole load with code 2.
						// Posts already parsed in this call are then dropped, because items is
						// merged only on success.
						if(json_data.getString("result").trim().equals("false")==true) {
							errorCode = 2;
							return false;
						}
						
						try{
							// The fields are set in order, so the first missing key leaves the
							// rest unchanged and the catch below ignores it. With several
							// elements, the last one's values stay.
							if(remixAdapter != null) {
								remixAdapter.level = json_data.getString("music_type_price");
								remixAdapter.viewName = json_data.getString("view_name_app");
								remixAdapter.status = json_data.getString("status_app");
								remixAdapter.image = json_data.getString("image_user_app");
								remixAdapter.likeCount = json_data.getString("profile_like_app");
								remixAdapter.following = json_data.getBoolean("is_followed");
								remixAdapter.followerCount = json_data.getInt("followers_count");
								remixAdapter.followingCount = json_data.getInt("followings_count");
								remixAdapter.liked =json_data.getString("user_liked_profile");
								remixAdapter.userId = userId;
							}
							}catch (Exception e) {
							}

						//try to get JSON array by name first
						JSONArray singerItems = null;
						
						try {
							// A missing "singer" array leaves this null, which ends the load with
							// code 2.
							singerItems = json_data.getJSONArray("singer");
						} catch(Exception e) {}
						
						if(singerItems!=null) {
							//loop through the singer (remix) items and get post information
							for(int k=0; k<singerItems.length(); k++) {
								// Per-item try: a missing key drops only this post.
								try {
									Post post = new Post();
										
									JSONObject singerItemJSON = singerItems.getJSONObject(k);
									//get post id from json
                                    post.postId = singerItemJSON.getString("post_id");
                                    //get title from json
                                    post.title = singerItemJSON.getString("title");
                                    //get content from json
                                    post.content = singerItemJSON.getString("content");
                                    //replace dam het ki tu database
                                    post.content=post.content.replace("/n", "\n");
                                    // These replace the literal two-character texts "/n", "/r" and
                                    // "/t" with real control characters.
                                    post.content=post.content.replace("/r", "\r");
                                    post.content=post.content.replace("/t", "\t");
                                    //get post status from json
                                    post.status = singerItemJSON.getString("post_status");
                                    //get comment count from json
                                    post.commentCount = singerItemJSON.getString("comments_count");
                                    //get download count from json
                                    post.downloadCount = singerItemJSON.getString("music_download_counter");
                                    //get like count from json
                                    post.likeCount = singerItemJSON.getString("music_like_counter");
                                    //get date from json
                                    post.date = singerItemJSON.getString("date_upload");
                                    //get the file url from json (this will be used if requets to play/download a post)
                                    post.url = singerItemJSON.getString("user_music_link");
                                    //get the image1 url
                                    post.image1 = singerItemJSON.getString("image1");
                                    //get the image2 url
                                    post.image2 = singerItemJSON.getString("image2");
                                    //get user id (this will be used if requests to report/follow etc)
                                    post.userId = userId;
                                    //get name of user
                                    post.userName = singerItemJSON.getString("user_name");
                                    //get the name of the file
                                    post.artist = singerItemJSON.getString("music_orginal_name");
                                    //get the thumbnail url
                                    post.thumbnail = singerItemJSON.getString("thumbnail");
                                    //get the total like count by user
                                    post.liked = singerItemJSON.getString("user_liked");
                                    //get the level of music
                                    post.level = singerItemJSON.getString("music_type_price");
                                    // The key is optional; without it post.highlighted keeps the
                                    // default that Post gives it.
                                    if(singerItemJSON.has("is_highlight")){
                                        post.highlighted =singerItemJSON.getBoolean("is_highlight");
                                    }
									
									items.add(post);
								} catch(Exception e) {
									//skip a broken item and go on with the next one
								}
							}
						} else {
							errorCode = 2;
							return false;
						}
					}
				} catch (JSONException e) {
					// This also covers a body that is not a JSON array and an element with no
					// "result" key.
					errorCode = 3;
					return false;
				}
				
				// Returns true even if every item was skipped; onPostExecute then adds nothing.
				return true;
			} else {
				errorCode = 1;
				return false;
			}
		
       }
		
        @Override
        protected void onPostExecute(Boolean result)
        {
        	// Each error shows a toast; the error text view is used only when no posts are loaded
        	// yet.
        	if(errorCode == 1) {
				Toast.makeText(context, TimeLineOtherActivity.this.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
				if(timelineItems.size() == 0) {
					errorView.setVisibility(View.VISIBLE);
					errorView.setText(TimeLineOtherActivity.this.getString(R.string.connection_error));
				}
        	} else if(errorCode == 3) {
				Toast.makeText(context, TimeLineOtherActivity.this.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
				if(timelineItems.size() == 0) {
					errorView.setVisibility(View.VISIBLE);
					errorView.setText(TimeLineOtherActivity.this.getString(R.string.programm_error));
				}
        	} else if(errorCode == 2) {
				Toast.makeText(context, TimeLineOtherActivity.this.getString(R.string.time_line_no_data), Toast.LENGTH_SHORT).show();
				if(timelineItems.size() == 0) {
					errorView.setVisibility(View.VISIBLE);
					errorView.setText(TimeLineOtherActivity.this.getString(R.string.time_line_no_data));
				}
           	//if all correct, set list to adapter list and reload listview
        	} else {
				// The adapter shows this same list, so it changes here on the main thread, right
				// before notifyDataSetChanged.
				if(timelineItems == null) {
					timelineItems = new LinkedList<Post>();
				}

				//if its a refresh, delete all current items from the list
				if(isRefresh) {
					// Cleared only here, after a successful fetch, so a failed refresh keeps the
					// old list.
					timelineItems.clear();
				}
				
				//add the new items to the timelineitems list
				
				for(int i=0; i < items.size(); i++) {
					timelineItems.add(items.get(i));
				}
                // Example: a successful refresh returning 7 posts clears the list, adds 7, points
                // both adapter lists at timelineItems and hides the refresh button.
                if(result==true && timelineItems.size() != 0)
                {
                    remixAdapter.remixList = remixAdapter.remixes = timelineItems;
                    
                    //hide the refresh button
                    if(refreshButton.getVisibility() == View.VISIBLE) {
                    	refreshButton.setEnabled(false);
                    	refreshButton.setVisibility(View.INVISIBLE);
                    	errorView.setVisibility(View.INVISIBLE);
                    }
                }                
        	}
        	
            //notify
            remixAdapter.notifyDataSetChanged();
            
            //hide the loading wheel view
            loadingWheel.setVisibility(View.INVISIBLE);
            
        	isLoading = false;
            
        	if(pullRefresh != null)
        		pullRefresh.onRefreshComplete();
		}
        
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			isLoading = false;
			
			if(pullRefresh != null) {
				pullRefresh.onRefreshComplete();
			}
			
			loadingWheel.setVisibility(View.INVISIBLE);
		}
		
    }
	
	/**
	 * lastRequestId must be set before execute, since doInBackground reads the field.
	 */
	public void runViewTask(String postId) {
		lastRequestId = postId;
		new ReportViewTask().execute();
	}
	
	/**
	 * Fire-and-forget report for lastRequestId: it sends the request and returns true whatever the
	 * response.
	 */
	public class ReportViewTask extends AsyncTask<Boolean, Boolean, Boolean> {
	 
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected Boolean doInBackground(Boolean... params) {
        	fetchPostsByCount(13, lastRequestId);
			return true;
        }
		
        @Override
        protected void onPostExecute(Boolean result)
        {
        	super.onPostExecute(result);
		}
    }
	
	/**
	 * Identity hook; both fetch methods pass the raw body through it.
	 */
	public String parseResponse(String response) {
		return response;
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if(!isLoading) {
			//refresh view pull from end, use normal refresh without items deleted
			if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END || timelineItems.size() == 0) {
				loadTask = new LoadTimelineTask(false, refreshView);
			} else {
				loadTask = new LoadTimelineTask(true, refreshView);
			}
			
			loadTask.execute();
		} else {
			RefreshCompleteTask cTask = new RefreshCompleteTask(refreshView);
			cTask.execute();
			
			Toast.makeText(context, getString(R.string.wait), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	//ends the pull-to-refresh when a load is already running
	private class RefreshCompleteTask extends AsyncTask<Void, Void, Void> {
		
		PullToRefreshBase<?> pullRefresh;
		
		public RefreshCompleteTask(PullToRefreshBase<?> pullRefresh) {
			this.pullRefresh = pullRefresh;
		}
		
		/**
		 * Ending the pull here, after an empty background step, runs it on a later main-thread
		 * pass instead of inside the refresh callback.
		 */
		@Override
		protected void onPostExecute(Void result) {
			pullRefresh.onRefreshComplete();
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);

        setContentView(R.layout.timeline_other_layout);

		// Replaces the default "0" with the extra; getStringExtra gives null when the extra is
		// absent.
		userId = getIntent().getStringExtra("user_id");

		context = this;

		webserviceUrl = getString(R.string.webservice);

		preferences = this.getSharedPreferences("init", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		
		playerContainer = (RelativeLayout)findViewById(R.id.player_cnt);
		
		downloadButton = (RelativeLayout)findViewById(R.id.download_btn);
		
		View clickCatcher = findViewById(R.id.button1);
		// A click listener makes the view clickable, so taps on it end here with no action.
		clickCatcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//stripclicks
			}
		});
		
		stopButton = (ImageView)findViewById(R.id.player_stop);
		playButton = (ImageView)findViewById(R.id.player_play);
		downloadImage = (ImageView)findViewById(R.id.download_img);
		
		playerName = (TextView)findViewById(R.id.player_name);
		playerOriginalName = (TextView)findViewById(R.id.player_orginal_name);
		
		playerProgress = (ProgressBar)findViewById(R.id.player_progress);
		
		playerContainer.setVisibility(View.GONE);
		
		// The bar starts full and is tinted red with SRC_IN, which keeps the drawable's shape and
		// replaces its colour.
		playerProgress.setProgress(100);
		playerProgress.getProgressDrawable().setColorFilter(
				Color.RED, PorterDuff.Mode.SRC_IN);
		// The controller is handed the progress bar and play button, which it drives during
		// playback.
		playerController = new AudioPlayer(playerProgress, playButton, this);
		
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlayer();
			}
		});
		
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playerController.togglePlayPause();
			}
		});
		
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// downloadUrl is set by setSongInfo, and is parsed as given.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
				startActivity(intent); 
				
				// The view is reported after the viewer intent starts, using the post id from
				// setSongInfo.
				runViewTask(lastRequestId);
			}
		});
		
		loadingWheel = (ProgressWheel)findViewById(R.id.loading);
		errorView = (TextView)findViewById(R.id.error_msg);
		
		// Alpha 180 of 255 makes the wheel partly transparent.
		loadingWheel.setBarColor(Color.argb(180, 194, 0, 0));
		
		refreshButton = (ImageView)findViewById(R.id.refresh);
		
		//postListView with pull to refresh
		postListView = (PullToRefreshListView)findViewById(R.id.post_listview);
		
        refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Ignored while a load runs. Otherwise it appends from the current cursor
				// (isRefresh false) with no pull indicator to end.
				if(!isLoading) {
					if(refreshButton.getVisibility() == View.VISIBLE) {
                    	refreshButton.setEnabled(false);
                    	refreshButton.setVisibility(View.INVISIBLE);
                    	errorView.setVisibility(View.INVISIBLE);
                    }
					
					loadTask = new LoadTimelineTask(false, null);
					loadTask.execute();
				}
			}
		});
        
        timelineItems = new LinkedList<Post>();
        // Empty anonymous subclass; it shares timelineItems, which onPostExecute fills.
        remixAdapter = new RemixAdapter(this, timelineItems, context, false) {};
        
        remixAdapter.userId = userId;
        
        postListView.setAdapter(remixAdapter);
        
        // BOTH allows pulls from either end, which onRefresh tells apart by mode.
        postListView.setMode(PullToRefreshBase.Mode.BOTH);
        
        postListView.setRefreshingLabel(getString(R.string.refreshing));
        postListView.setReleaseLabel(getString(R.string.releasing));
        postListView.setPullLabel(getString(R.string.pulling));
        
        postListView.setOnRefreshListener(this);
        
        // First page: with the list still empty, the cursor is "0".
        loadTask = new LoadTimelineTask(false, null);
        loadTask.execute();
	}
	
	@Override
	protected void onDestroy() {
		// Stops playback and clears the playing keys before the activity is torn down.
		stopPlayer();
		
		super.onDestroy();
	}
	
	//the home button acts like the back button
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Leaving the screen always stops audio and hides the player bar.
		stopPlayer();
	}
	
	@Override
	public void onBackPressed() {
		//close the player first if it is open
		if(playerContainer.getVisibility() == View.VISIBLE) {
			stopPlayer();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		// Redraws rows on return, since other screens may have changed what they show.
		if(remixAdapter!=null)
			remixAdapter.notifyDataSetChanged();
		//keep the screen on if enabled in the settings
		preferences = this.getSharedPreferences("init", Context.MODE_PRIVATE);
        if(preferences.getBoolean("wake", true)) { 
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
		
		//reset the playing data after returning from other menus
		preferencesEditor.putString("player_id", "-1").commit();
		preferencesEditor.putString("player_section", "-1").commit();
		
		// super.onResume runs last, after the flags and preferences are set.
		super.onResume();

	}
	
}
