/*
 * Builds the app's side-drawer menu, whose rows open other activities or act on the host, and a
 * pull-to-refresh ranking list filled from the webservice. onCreateView wires the rows and starts
 * a first LoadScoresTask. That task calls fetchScores on a background thread, parses the JSON
 * reply into RankUser entries, then on the UI thread copies them into the scores list the adapter
 * shows. The loading flag is set in onPreExecute and cleared in onPostExecute or onCancelled, and
 * onRefresh reads it. While a load runs, a pull starts no second load and only has its pull
 * animation ended.
 */
package com.multiplatform.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.remix.RankListAdapter;

import app.model.RankUser;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.multiplatform.microphone.AboutActivity;
import com.multiplatform.microphone.ContactActivity_new;
import com.multiplatform.microphone.DeveloperActivity;
import com.multiplatform.microphone.FAQActivity;
import com.multiplatform.microphone.HomeActivity;
import com.multiplatform.microphone.PaymentActivity;
import com.multiplatform.microphone.ProfileActivity;
import com.multiplatform.microphone.R;
import com.multiplatform.microphone.RankActivity;
import com.multiplatform.microphone.RulesActivity;
import com.multiplatform.microphone.SettingActivity;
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

public class MenuFragment extends Fragment implements PullToRefreshBase.OnRefreshListener<ListView> {
	/**
	 * Read and written on the UI thread only, by onRefresh and the task's pre-execute,
	 * post-execute and cancel callbacks, so no locking is needed.
	 */
	boolean loading=false;
    SharedPreferences prefs;
    /**
     * Stays empty until onCreateView reads the webservice resource, so fetchScores must not run
     * before that.
     */
    String serverUrl = "";
    RankListAdapter adapter;
    ImageView emptyImage;
    TextView emptyText;
	SharedPreferences.Editor prefsEditor;
    /**
     * The list handed to RankListAdapter in onCreateView. A successful load clears and refills
     * this same instance on the UI thread instead of swapping in a new list.
     */
    LinkedList<RankUser> scores;
    ProgressWheel progressWheel;
    Context context;
	 RelativeLayout profileButton;
	 RelativeLayout paymentButton;
	 RelativeLayout scoreButton;
	 RelativeLayout settingButton;
	 RelativeLayout faqButton;
	 RelativeLayout contactButton;
	 RelativeLayout aboutButton;
	 RelativeLayout exitButton;
	 RelativeLayout boostButton;
	 RelativeLayout rankButton;
	 View rulesButton;
    /**
     * Holds the task most recently started by onCreateView or onRefresh. Each new load overwrites
     * it.
     */
    LoadScoresTask loadTask;
	/**
	 * The webservice action that returns the ranking, sent as "num".
	 */
	int actionCode=23;
    /**
     * prefs and serverUrl are set before the first LoadScoresTask is executed at the end, because
     * fetchScores reads both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the load task's Toasts have a Context after onCreateView returns.
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_menu2, container, false);
		// The "init" preferences file supplies the "user_id" that fetchScores posts and that the
		// parser stores on the user's own entry.
		prefs = getActivity().getSharedPreferences("init", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		serverUrl = getString(R.string.webservice);
		scores = new LinkedList<>();
		adapter = new RankListAdapter(scores, context);
		 profileButton = (RelativeLayout)view.findViewById(R.id.menu_profile);
		 paymentButton = (RelativeLayout)view.findViewById(R.id.menu_payment);
		 scoreButton = (RelativeLayout)view.findViewById(R.id.menu_score);
		 settingButton  = (RelativeLayout)view.findViewById(R.id.menu_setting);
		 faqButton = (RelativeLayout)view.findViewById(R.id.menu_faq);
		 contactButton = (RelativeLayout)view.findViewById(R.id.menu_contact);
		 aboutButton = (RelativeLayout)view.findViewById(R.id.menu_about);
		 exitButton = (RelativeLayout)view.findViewById(R.id.menu_exit);
		 rulesButton  =  view.findViewById(R.id.menu_rules);
		 boostButton = (RelativeLayout)view.findViewById(R.id.menu_boost);
		 rankButton = (RelativeLayout)view.findViewById(R.id.menu_rank);
        View logoImage = view.findViewById(R.id.imageView2);
		View developerButton=view.findViewById(R.id.menu_developer);
		developerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().startActivity(new Intent(getActivity(), DeveloperActivity.class));
			}
		});
        // Casts the host to HomeActivity without a check, so this fragment must be hosted by
        // HomeActivity or a click throws ClassCastException.
        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               //  Close the drawer if it is open
                if (((HomeActivity)getActivity()).drawerLayout.isDrawerVisible(Gravity.RIGHT))
                    ((HomeActivity)getActivity()).drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

		profileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().startActivity(new Intent(getActivity(), ProfileActivity.class));
			}
		});
		// A view keeps a single click listener, so the call just below replaces this one and a
		// click on this row opens PaymentActivity.
		boostButton.setOnClickListener((v)->{
			onHomeClick(v);
		});
		boostButton.setOnClickListener((v)->{
			startPayment(v);
		});
		rankButton.setOnClickListener((v)->{
			openRank(v);
		});
		paymentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().startActivity(new Intent(getActivity(), PaymentActivity.class));
			}
		});

		scoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Any exception thrown while opening the rating page is caught here and shown as
				// the program-error Toast instead of crashing the menu.
				try {
					HomeActivity.openRatingPage( getActivity());


				} catch (Exception exc) {
					Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
				}
			}
		});

		settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().startActivity(new Intent(getActivity(), SettingActivity.class));
			}
		});

		faqButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().startActivity(new Intent(getActivity(), FAQActivity.class));
			}
		});
		rulesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().startActivity(new Intent(getActivity(), RulesActivity.class));
			}
		});
		contactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().startActivity(new Intent(getActivity(), ContactActivity_new.class));
			}
		});

		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().startActivity(new Intent(getActivity(), AboutActivity.class));
			}
		});
		// Finishes the host activity itself, not just the drawer.
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		});
		// The ranking part of the drawer: its list, the empty views and the first-load wheel.
		emptyImage = (ImageView) view.findViewById(R.id.refresh);
		emptyText = (TextView) view.findViewById(R.id.error_msg);
		progressWheel = (ProgressWheel) view.findViewById(R.id.loading);
		// The fragment is the refresh listener, so every pull gesture ends up in onRefresh below.
		PullToRefreshListView rankList = (PullToRefreshListView) view.findViewById(R.id.post_listview);
		rankList.setAdapter(adapter);
		rankList.setOnRefreshListener(this);
		// The first load has no pull in progress, so it gets a null view and onPostExecute skips
		// onRefreshComplete.
		loadTask = new LoadScoresTask(false, null);
		loadTask.execute();
        return view;
    }
	private void startPayment(View view) {
		getActivity().startActivity(new Intent(getActivity(), PaymentActivity.class));
	}
	private void openRank(View view) {
		getActivity().startActivity(new Intent(getActivity(), RankActivity.class));
	}
	/**
	 * Only acts when the host is a HomeActivity; any other host is ignored.
	 */
	private void onHomeClick(View view) {
		if(getActivity() instanceof HomeActivity ){
			((HomeActivity) getActivity()).showPlayerDialog();
		}

	}
	 /**
	  * Unwraps objects that arrive as quoted strings, and drops the backslash of escaped slashes
	  * and quotes. For example, ["{"a":1}","{"b":2}"] becomes [{"a":1},{"b":2}].
	  */
	 public String normalizeJson(String json){
	        // Escaped quotes become plain quotes first, so the later replacements can find the "{
	        // and }" pairs they strip. The replacements are plain text over the whole body, so the
	        // same character pairs inside string values are changed too.
	        return  json.replace("\\/", "/").replace("\\\"", "\"").replace("\"{", "{").replace("}\",", "},").replace("}\"", "}");
	    }



	    /**
	     * Posts three form fields (post_id, num, user_id_cr, with "0" when no user id is stored)
	     * to serverUrl. Returns the normalized body on HTTP 200. Returns null for any other status
	     * or on a protocol or I/O failure, and LoadScoresTask reports that null as a connection
	     * error.
	     */
	    public String fetchScores(int actionCode, String startId) {


	    	
	         HttpClient httpClient = new DefaultHttpClient();
	         HttpPost httpPost = new HttpPost(serverUrl);
	 		 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	 		 nameValuePairs.add(new BasicNameValuePair("post_id", startId +""));
	 		 nameValuePairs.add(new BasicNameValuePair("num", actionCode +""));
	 		 nameValuePairs.add(new BasicNameValuePair("user_id_cr", prefs.getString("user_id", "0") +""));			 
	         UrlEncodedFormEntity urlEntity = null;
	 		try {
	 			// UTF-8 is a charset every Java platform must support, so this catch is not
	 			// expected to run. If it did, the entity would stay null and the post would go
	 			// without a form body.
	 			urlEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
	 		} catch (UnsupportedEncodingException e) {
	 			e.printStackTrace();
	 		}
	         httpPost.setEntity(urlEntity);
			
	         try {
				HttpResponse httpResponse = httpClient.execute(httpPost);
	          // A status other than 200 falls through to the final return null, so the caller
	          // cannot tell it apart from a network failure.
	          if(httpResponse.getStatusLine().getStatusCode() == 200){
	           InputStream inputStream = httpResponse.getEntity().getContent();
	           BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
	           StringBuilder stringBuilder = new StringBuilder();
	           String bufferedStrChunk = null;
	           // readLine drops the line breaks, so a multi-line body is joined into one string.
	           // That is harmless between JSON tokens.
	           while((bufferedStrChunk = bufferedReader.readLine()) != null){
	            stringBuilder.append(bufferedStrChunk);
	           }
	           return normalizeJson(stringBuilder.toString());
	          }
	         } catch (ClientProtocolException e) {
	          e.printStackTrace();
	          return null;
	         } catch (IOException e) {
	          e.printStackTrace();
	          return null;
	         }
	         return null;
	    }
    /**
     * Has no background work. It exists only to call onRefreshComplete() on the view from
     * onPostExecute on the UI thread.
     */
    private class RefreshCompleteTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set once from the constructor and used only in onPostExecute.
         */
        PullToRefreshBase<?> refreshView;

        public RefreshCompleteTask(PullToRefreshBase<?> refreshView) {
            this.refreshView = refreshView;
        }

        @Override
        protected void onPostExecute(Void result) {
            refreshView.onRefreshComplete();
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
     * Loads one ranking page. doInBackground fills newScores and errorCode off the UI thread.
     * onPostExecute then updates the shared list, the empty-state views, the progress wheel, the
     * loading flag and the pull view.
     */
    private class LoadScoresTask extends AsyncTask<Boolean, Boolean, Boolean> {
    	PullToRefreshBase<?> refreshView;
        int errorCode = 0; //0- NO ERROR, 1- CONNECTION ERROR, 2- NO DATA, 3- APP ERROR
        /**
         * Owned by this task and filled only in the background, then copied into scores on the UI
         * thread, so the adapter never sees a half-parsed list.
         */
        List<RankUser> newScores = new ArrayList<RankUser>();
        public LoadScoresTask(boolean fromTop, PullToRefreshBase<?> refreshView) {
            this.refreshView = refreshView;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {

                
                // Always "0", so every load, pull from start or end, requests the same first page
                // of the ranking.
                String lastId = "0";


            // Sends the ranking action code (23) with start id "0".
            String response = fetchScores(actionCode, lastId);
            // A null reply and a blank reply are both reported as a connection error (code 1).
            if (response == null) {
                errorCode= 1;
                return false;
            }else if (response.trim().equals(""))
                {
                    errorCode= 1;
                    return false;
                } else {
                    JSONArray jsonArray;

                    try {
                        // Each array element must carry "result". Unless it is "false", the
                        // element gives the current user's own entry, then one entry per item in
                        // its "top_users". For example, one element with three top users yields
                        // four entries, the user's own first.
                        jsonArray = new JSONArray(response);
                        for(int i=0; i<jsonArray.length(); i++ ){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            //CHECK ERROR
                            if (jsonObject.getString("result").trim().equals("false")) {
                                errorCode= 2;
                                return  false;
                            }
                            RankUser score=new RankUser();

                             {
                                // The user id for the user's own entry comes from the stored
                                // preferences, not from the reply.
                                score.userId= prefs.getString("user_id", "");
                                score.score= jsonObject.getString("score_cr");
                                score.level= jsonObject.getString("level_cr");
                                score.name= jsonObject.getString("view_name_app_cr");
                                score.status=           jsonObject.getString("status_app_cr");
                                score.image=                   jsonObject.getString("image_user_app_cr");
                                newScores.add(score);
								// getJSONArray throws when the key is missing or not an array.
								// That is swallowed here, so the null check below reports it as no
								// data (code 2).
								JSONArray topUsersArray=null;
								try {
									topUsersArray = jsonObject.getJSONArray("top_users");
								}catch (Exception exc){

								}
                                if (topUsersArray==null) {
                                    errorCode= 2;
                                    return  false;
                                }
									for (int j = 0; j < topUsersArray.length(); j++) {
											// Each top user is parsed in its own try, so one user
											// with a missing field is skipped and the rest still
											// load. Because add is the last statement, a partly
											// filled entry is never added.
											try {
												score = new RankUser();


												JSONObject jsonObjectUser = topUsersArray.getJSONObject(j);

												score.userId = jsonObjectUser.getString("user_id");
												score.score = jsonObjectUser.getString("score");
												score.name = jsonObjectUser.getString("view_name_app");
												score.status = jsonObjectUser.getString("status_app");
												score.image = jsonObjectUser.getString("image_user_app");
												newScores.add(score);
											} catch (Exception e){}
									}


                            }
                        }
                        // Reached only after every element parsed. An empty array "[]" also ends
                        // here with true and no entries, which clears the list on screen.
                        return true;
                    } catch (JSONException e) {
                        errorCode = 3;
                        return false;
                    }

                }


        }

        /*
        * (non-Javadoc)
        *
        * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
        */
        @Override
        protected void onPostExecute(Boolean result) {
            // The list is only replaced after the whole array has parsed. A failed load returns
            // earlier, so the previous entries stay on screen. It is replaced here, on the UI
            // thread, because the adapter shows it.
            if (result) {
                if (scores == null) {
                    scores = new LinkedList<>();
                }
                scores.clear();
                for (int i = 0; i < newScores.size(); i++) {
                    scores.add(  newScores.get(i));
                }
            }
            // A true result always comes with code 0, so these branches only follow failed loads.
            // Each one shows a Toast, but shows the empty-state views only when nothing is on
            // screen yet.
            if (errorCode ==1) {
                Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                if (scores.size()== 0) {
                    emptyImage.setEnabled(true);
                    emptyImage.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(getString(R.string.connection_error));
                }
            } else if (errorCode ==2) {
                Toast.makeText(context, getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                if (scores.size() == 0) {
                    emptyImage.setEnabled(true);
                    emptyImage.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(getString(R.string.no_data));
                }
            } else if (errorCode ==3) {
                Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                if (scores.size() == 0) {
                    emptyImage.setEnabled(true);
                    emptyImage.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(getString(R.string.programm_error));
                }
            } else {
                if (result) {

                    // A successful load with zero entries skips this block, so the list is left
                    // cleared and the empty-state views stay as they were.
                    if (scores.size() != 0) {
                        // Both adapter lists point to the same scores instance, so later in-place
                        // refills reach the adapter without reassignment.
                        adapter.items = adapter.displayItems = scores;
                        // Once data arrives, an empty-state shown by an earlier failure is hidden
                        // and its refresh image disabled.
                        if (emptyImage.getVisibility() == View.VISIBLE) {
                            emptyImage.setEnabled(false);
                            emptyImage.setVisibility(View.INVISIBLE);
                            emptyText.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            // Runs after every outcome, so the wheel is hidden, a later pull may load again, and
            // any pull animation is ended.
            adapter.notifyDataSetChanged();
            progressWheel.setVisibility(View.INVISIBLE);
            loading=false;
            if (refreshView != null)
                refreshView.onRefreshComplete();


        }

        /*
        * (non-Javadoc)
        *
        * @see android.os.AsyncTask#onCancelled()
        */
        @Override
        protected void onCancelled() {
            // Repeats the post-execute cleanup without touching the list, so a cancelled load
            // still frees onRefresh and ends the pull.
            super.onCancelled();
            loading=false;
            if (refreshView != null)
                refreshView.onRefreshComplete();
            progressWheel.setVisibility(View.INVISIBLE);
        }

        /*
        * (non-Javadoc)
        *
        * @see android.os.AsyncTask#onPreExecute()
        */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before doInBackground starts, so a pull arriving during the
            // request sees the load as running.
            loading=true;

            if (scores != null) {
                // The wheel appears only over an empty list. Refreshes over existing entries rely
                // on the pull view's own indicator.
                if (scores.size() == 0)
                    progressWheel.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        if (!loading) {// LOAD SCORE
            // A pull from the end, or any pull while the list is empty, builds the task with
            // false. A pull from the start over a filled list builds it with true. Either way the
            // task gets the pulled view so it can end the pull.
            if ((refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) || (scores.size() == 0)) {
                loadTask = new LoadScoresTask(false, refreshView);
                loadTask.execute();
            } else {
                loadTask = new LoadScoresTask(true, refreshView);
                loadTask.execute();
            }
        } else {

            // While a load is running, this task still calls onRefreshComplete() on the pulled view
            // from the UI thread, and the user is told to wait.
            new RefreshCompleteTask(refreshView).execute();
            // Tells the user a load is already in progress.
            Toast.makeText(context, getString(R.string.wait), Toast.LENGTH_SHORT).show();
        }
    }
}
