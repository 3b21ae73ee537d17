/*
 * Drives a music list whose first row is a search header and whose other rows each show one track,
 * so list position p maps to items index p - 1. Rows bind track details, a player controller and
 * like controls. A tap plays the track through the hosting HomeActivity. A double tap on the like
 * button updates the count and like flag at once, animates the icon and sends the change in a
 * LikeTask, which reverses the update if the server does not confirm it. The header reports
 * queries through SearchListener, and SingFilter narrows items from the full allItems list by
 * title or artist. The context and activity are cast to HomeActivity and must be one.
 */
package app.remix;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.multiplatform.helper.DoubleClickListener;
import com.multiplatform.helper.ImageLoader2;
import com.multiplatform.helper.Logger;
import com.multiplatform.microphone.HomeActivity;
import com.multiplatform.microphone.LikeListActivity;
import com.multiplatform.microphone.R;

import app.model.MusicItem;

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

@SuppressWarnings("rawtypes")
public abstract class SingListAdapter extends BaseAdapter implements Filterable{
    Activity activity;
    private LayoutInflater inflater=null;
    public boolean hasMore=false;
    public Context context;
    /**
     * items is what the rows show and allItems is the unfiltered source; the constructor sets both
     * to the same list object, and only publishResults points items at a different list.
     */
    public  LinkedList<MusicItem> items;
    public LinkedList<MusicItem> allItems;
    int itemOffset = 0;
    public String bannerUrl;
    public String linkUrl;
    /**
     * True while a like icon's scale animation runs, set by the listener in animateLike.
     */
    public boolean animating;
    String serviceUrl = "";
    private Filter filter;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    /**
     * Read by sendAction as the content field when the request number is 18.
     */
    EditText searchEdit;
    ObjectAnimator alphaAnimator;
    ObjectAnimator scaleXAnimator;
    SearchListener searchListener;
    /**
     * Last text of the header field, written back into it on each bind so a rebuilt or recycled
     * header keeps the query.
     */
    String searchText="";
    public SingListAdapter(Activity activity,LinkedList<MusicItem> data,Context context,SearchListener searchListener)
    {
        this.activity = activity;
        this.searchListener=searchListener;
        this.context = context;
        owner=this;
        // Web service endpoint from a string resource; sendAction posts every request here.
        serviceUrl = context.getString(R.string.webservice);
        items = data;
        allItems =data;
        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Private preferences file holding the player selection and the help-tip flags read in
        // getView.
        prefs = context.getSharedPreferences("init", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        self=this;
        bannerUrl="";
    }
    public int getCount() {

        // One extra row for the header, so an empty list still has a count of 1.
        return items.size() + 1;
    }

    public Object getItem(int position) {
        // Position 0 is the header and has no item; position 3, for example, returns items index
        // 2.
        return position == 0 ? null : items.get(position - 1);
    }

    public long getItemId(int position) {
        return position;
    }
    @Override
    public int getItemViewType(int position) {
        // View type 0 is the header and 1 a track row; getViewTypeCount returns 2 to match.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Count of different layouts
        return 2;
    }
    /**
     * owner and self both refer to this adapter; owner is handed to the player controllers and
     * self is used by LikeTask to refresh rows.
     */
    SingListAdapter owner;
    SingListAdapter self;
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView=convertView;
        final MusicRowHolder holder;
        final SearchHeaderHolder header;

        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates the header or track layout by view type and stores its holder in the tag,
            // so a recycled view, which the list only returns for the same type, can be cast back
            // without a new lookup.
            if(getItemViewType(position) == 0) {
                rowView = inflater.inflate(R.layout.row_sing1, null);
                header=new SearchHeaderHolder(rowView);
                holder=null;
                rowView.setTag(header);
            } else {
                rowView = inflater.inflate(R.layout.row_sing2, null);
                holder = new MusicRowHolder(rowView);
                header=null;
                rowView.setTag(holder);
            }
        } else {
            if(getItemViewType(position) == 0) {
                header=(SearchHeaderHolder)convertView.getTag();
                holder=null;
            } else {
                holder = (MusicRowHolder)convertView.getTag();
                header=null;
            }
        }


        if(getItemViewType(position) == 0) {

            // The saved text is set before this bind's watcher is added, so this watcher does not
            // see the restore.
            header.searchInput.setText(searchText);
            header.searchButton.setOnClickListener((v) -> {
               onSearchClicked(header,v);
            });
            header.searchInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke copies the text to searchText and to the activity, so the
                    // query survives rebinding even before the search button is pressed.
                    searchText=s.toString();
                    ((HomeActivity)activity).searchText=searchText;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // The banner is loaded and made clickable only once bannerUrl is non-empty; the
            // constructor sets it to empty, so a caller must set bannerUrl, and linkUrl for the
            // click, first.
            if (bannerUrl.length() != 0) {
                ImageLoader2.loadImage(bannerUrl, header.banner, R.drawable.def);
                header.banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Any exception from parsing linkUrl or starting the viewer, for example
                        // when no app can open the link, is caught, so the tap simply does
                        // nothing.
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                            context.startActivity(browserIntent);
                        } catch (Exception e) {

                        }
                    }
                });
            }
        }else{
           // The player controller gets the items index, not the list position.
           holder.playTrack(activity,items.get(position-1), position-1,owner);
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.logMessage("mView.onClick");
                    // commit writes each preference synchronously before playback starts; section
                    // 4 is both saved and passed to playSong.
                    prefsEditor.putString("player_id", items.get(position-1).id).commit();
                    prefsEditor.putString("player_section", "4").commit();
                    ((HomeActivity)context).
                            playSong(items.get(position-1).fileUrl, items.get(position-1).title, items.get(position -1).artist, 4, items.get(position-1).thumbnail, items.get(position-1).id, items.get(position-1).textLink, items.get(position-1).highLink, items.get(position-1).category,items.get(position-1).special.trim());
                    ((HomeActivity)context).showHelp(3);
                }
            });

            ImageLoader2.loadProfileImageWithPlaceholder(items.get(position-1).thumbnail, holder.thumbnail, R.drawable.def_music);
            holder.musicName.setText(items.get(position-1).title + " / " + items.get(position-1).artist);
            holder.catName.setText(items.get(position-1).category);
            // A special value of 0, after trimming, shows the free label; any other value shows
            // the special label.
            if(items.get(position-1).special.trim().equals("0")){
                holder.specialText.setText(context.getString(R.string.free));
            }else{
                holder.specialText.setText(context.getString(R.string.special));
            }
            holder.likeCount.setText(items.get(position-1).likeCount);

            // A liked track shows the like-on icon at once: alpha goes straight to 1. Both scales
            // are reset to 1 because a recycled view may hold an icon left at scale 0 by an
            // earlier unlike animation. The other branch hides the icon the same way.
            if(items.get(position-1).liked.trim().contains("1")){
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(holder.likeOnIcon, "alpha", 0f,1f);
                alphaAnimator.setDuration(0);
                ObjectAnimator.ofFloat(holder.likeOnIcon, "scaleX", 1.0f,1.0f).setDuration(1).start();
                ObjectAnimator.ofFloat(holder.likeOnIcon, "scaleY", 1.0f,1.0f).setDuration(1).start();
                alphaAnimator.start();
            }else{
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(holder.likeOnIcon, "alpha", 1f,0f);
                alphaAnimator.setDuration(0);
                ObjectAnimator.ofFloat(holder.likeOnIcon, "scaleX", 1.0f,1.0f).setDuration(1).start();
                ObjectAnimator.ofFloat(holder.likeOnIcon, "scaleY", 1.0f,1.0f).setDuration(1).start();
                alphaAnimator.start();
            }

            // The third help tip appears only after the second has been shown, and only once:
            // help3 is committed before the tip is requested, so later binds skip it.
            boolean help3=prefs.getBoolean("help3",false);
            boolean help2=prefs.getBoolean("help2",false);
            if(!help3&&help2){
                prefsEditor.putBoolean("help3",true).commit();
                ((HomeActivity)context).onTipClick(holder.player.getPlayButtonView(), context.getResources().getString(R.string.help3));
            }
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // A single tap opens the list of users who liked the track; a double tap toggles the
            // like.
            holder.likeButton.setOnClickListener(new DoubleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Intent intent = new Intent(context, LikeListActivity.class)
                            .putExtra("post_id", "" + items.get(position-1).id);
                    context.startActivity(intent);
                }

                @Override
                public void onDoubleClick(View v) {
                    // An unparsable count starts from 0. For example, liked "1" with count "5"
                    // becomes 4 and sends action 40, while liked "0" with count "5" becomes 6 and
                    // sends 12; a removal never goes below 0.
                    int count=0;
                    try{
                        count=Integer.valueOf(items.get(position-1).likeCount.trim());
                    }catch(Exception e){

                    }
                    // 40 removes the like, 12 adds it
                    int action;
                    if(items.get(position-1).liked.trim().contains("1")){
                        count--;
                        if(count<0){
                            count=0;
                        }
                        action=40;
                    }else{
                        count++;
                        action=12;
                    }
                    // The task is started before the local state changes and keeps the action and
                    // index, so it can undo exactly this change if the request fails.
                    new LikeTask(holder.likeCount, holder.likeOnIcon, action, position-1).execute();
                    holder.likeCount.setText(""+count);
                    items.get(position-1).likeCount=""+count;
                    // Passes the liked value from before the toggle; animateLike flips it and
                    // plays the matching animation.
                    animateLike(items.get(position-1).liked.trim(), holder.likeOnIcon, position-1);
                }
            });


        }
        return rowView;
    }
    private void onSearchClicked(SearchHeaderHolder header, View v) {
        // Filtering itself is left to the listener; this method only records the query and marks
        // the activity's search as active.
        String query = header.searchInput.getText().toString().trim();
        searchText=query;
        // Notify owner method of search
        searchListener.onSearch(query);
        ((HomeActivity)activity).searchActive =true;
        ((HomeActivity)activity).searchText=query;
    }

    /**
     * Matches the lowercased title or artist against the lowercased constraint as a substring.
     */
    private class SingFilter extends Filter
    {

        /**
         * Always filters from allItems, so each query narrows the full list rather than the
         * previous result. A null, empty or whitespace-only constraint returns allItems itself.
         * The query is lowercased but not trimmed, so "ab " only matches titles or artists
         * containing "ab" followed by a space.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // We implement here the filter logic
            FilterResults results = new FilterResults();
            LinkedList<MusicItem> items=allItems;

            if (constraint == null || constraint.toString().trim().length() == 0)
            {
                // No filter implemented we return all the list
                results.values = allItems;
                results.count = allItems.size();
            }
            else
            {
                // We perform filtering operation
                LinkedList<MusicItem> filteredItems=new LinkedList<>();

                String query = constraint.toString().toLowerCase();
                for (int i = 0; i < items.size(); i++)
                {

                    if (items.get(i).title.toLowerCase().contains(query)||items.get(i).artist.toLowerCase().contains(query))
                    {
                        filteredItems.add(items.get(i));
                    }

                }
                results.values = filteredItems;
                results.count = filteredItems.size();

            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Now we have to inform the adapter about the new list filtered
            items=(LinkedList<MusicItem>) results.values;

            notifyDataSetChanged();
        }

    }
    public void clearSearch(){
        // Only clears the header text; items keeps its current filtered contents.
        searchText="";
        notifyDataSetChanged();
    }
    @Override
    public Filter getFilter() {
        // One filter instance is created lazily and reused for every call.
        if (filter == null)
        {
            filter = new SingFilter();
        }
        return filter;
    }
    /**
     * Flips the liked flag of the item at position and animates the icon over 500 ms. A value
     * containing 1 becomes "0", and the icon fades and shrinks to nothing; anything else becomes
     * "1", and the icon fades and grows in. The listener on the scale-X animator makes the icon
     * visible at the start and keeps animating true until it ends.
     */
    public void animateLike(String like,final View icon,int position){
        ObjectAnimator scaleYAnimator;
        if (like.trim().contains("1")) {
            items.get(position).liked = "0";
            alphaAnimator = ObjectAnimator.ofFloat(icon, "alpha", 1f, 0f)
                    .setDuration(500);
            scaleXAnimator = ObjectAnimator.ofFloat(icon, "scaleX", 1.0f, 0.0f).setDuration(500);
            scaleYAnimator = ObjectAnimator.ofFloat(icon, "scaleY", 1.0f, 0.0f).setDuration(500);


        }else{

            items.get(position).liked="1";
            alphaAnimator = ObjectAnimator.ofFloat(icon, "alpha", 0f, 1f)
                    .setDuration(500);
            scaleXAnimator = ObjectAnimator.ofFloat(icon, "scaleX", 0f, 1f).setDuration(500);
            scaleYAnimator = ObjectAnimator.ofFloat(icon, "scaleY", 0f, 1f).setDuration(500);
        }

        scaleXAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                icon.setVisibility(View.VISIBLE);
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        alphaAnimator.start();
        scaleXAnimator.start();
        scaleYAnimator.start();

    }
    /**
     * Removes the quotes around embedded JSON objects. For example, "data":"{"a":1}" becomes
     * "data":{"a":1}. Escaped slashes and quotes lose their backslash.
     */
    public String unescapeJson(String jsonString) {
        return jsonString.replace("\\/","/").replace("\\\"","\"").replace("\"{", "{").replace("}\",", "},").replace("}\"", "}");
    }
    /**
     * Posts one form request synchronously, so it must run off the main thread, as LikeTask's
     * doInBackground does. Fields are post_id, the stored user_id ("0" if none) and num; num 18
     * adds the item's title and the search field's text as content. It returns the unescaped body
     * on status 200, and null on any other status or on a network or protocol error.
     */
    public String sendAction(int num,String postId,int position) {

        String retval="";
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(serviceUrl);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("post_id", postId));

        nameValuePairs.add(new BasicNameValuePair(
                "user_id", prefs.getString("user_id", "0"+"")));
        nameValuePairs.add(new BasicNameValuePair(
                "num", num+""));
        if(num==18){
            nameValuePairs.add(new BasicNameValuePair(
                    "title", items.get(position).title + ""));
            nameValuePairs.add(new BasicNameValuePair(
                    "content", searchEdit.getText().toString().trim() + ""));
        }

        UrlEncodedFormEntity entity=null;
        try{
            entity=new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();}
        httppost.setEntity(entity);
        try {
            HttpResponse response = httpclient.execute(httppost);
            StatusLine  statusLine=response.getStatusLine();
            if(statusLine.getStatusCode()==HttpStatus.SC_OK){
                InputStream inputStream=response.getEntity().getContent();
                BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder=new StringBuilder();
                String line;
                while((line=bufferedReader.readLine())!=null){
                    stringBuilder.append(line);
                }
                // Lines are joined without separators before the body is unescaped.
                retval=unescapeJson(stringBuilder.toString());
            }else{
                retval=null;
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            retval=null;
        } catch (IOException e) {
            e.printStackTrace();
            retval=null;
        }

        return retval;
    }
    /**
     * Sends one like action in the background. action is the request code: 40 removes a like and 12
     * adds one. resultCode records why the request failed: 1 for no or empty response, 2 for a
     * server result of "false", 4 for a body that is not a JSON array.
     */
    public class LikeTask extends AsyncTask<Boolean, Boolean, Boolean> {
        int resultCode = 0;
        ImageView likeIcon;
        TextView likeCountView;
        int action;
        int position=0;
        public LikeTask(TextView likeCountView,ImageView likeIcon,int action,int position){
            super();
          this.likeIcon=likeIcon;
          this.likeCountView=likeCountView;
          this.action=action;
          this.position=position;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure the optimistic update is undone. For example, an unlike (action 40) had
            // shown 5 as 4; here the count goes back to 5 and the icon returns to full alpha. An
            // add (action 12) is undone by subtracting one, never below 0, and hiding the icon.
            if (!result) {

               int count=0;

               try{
                   count=Integer.valueOf(items.get(position).likeCount.trim());
               }catch(Exception e){

               }

           if(action==40){
                    count++;
               ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(likeIcon, "alpha", 0f,1f)
                    .setDuration(1);
               ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(likeIcon, "scaleX", 1.0f,1.0f).setDuration(1);
               ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(likeIcon, "scaleY", 1.0f,1.0f).setDuration(1);

               // The 510 ms delay lets the 500 ms animateLike animation finish first, so this snap
               // back is not overwritten by it.
               alphaAnimator.setStartDelay(510);
               scaleXAnimator.setStartDelay(510);
               scaleYAnimator.setStartDelay(510);
               alphaAnimator.start();
               scaleXAnimator.start();
               scaleYAnimator.start();
           }
                if(action==12){
                    count--;
                    if(count<0){
                      count=0;
                    }
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(likeIcon, "alpha", 1f,0f)
                            .setDuration(1);
                    ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(likeIcon, "scaleX", 1.0f,1.0f).setDuration(1);
                    ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(likeIcon, "scaleY", 1.0f,1.0f).setDuration(1);

                    alphaAnimator.setStartDelay(510);
                    scaleXAnimator.setStartDelay(510);
                    scaleYAnimator.setStartDelay(510);
                    alphaAnimator.start();
                    scaleXAnimator.start();
                    scaleYAnimator.start();

                }
                likeCountView.setText(count+"");

               // The count and liked flag are restored in the item, then every row is rebound.
               items.get(position).likeCount=count+"";
               if (items.get(position).liked.trim().contains("1")) {
                    items.get(position).liked = "0";

                }else{

                    items.get(position).liked="1";
                }

           self.notifyDataSetChanged();

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Success requires a non-null, non-blank body that parses as a JSON array with no
            // element whose result equals "false". An empty array counts as success; an element
            // that is not an object, or that lacks result, throws JSONException and gives code 4.
            String response=sendAction(action, items.get(position).id, position);
            if(response!=null){
                if(!response.trim().equals("")){
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = new JSONArray(response);
                        for(int i=0;i<jsonArray.length();i++){
                            JSONObject jsonObject=jsonArray.getJSONObject(i);
                            if(jsonObject.getString("result").trim().equals("false"))
                            {
                                resultCode =2;
                                return false;
                            }
                        }
                    }catch (JSONException e){
                        resultCode =4;
                        return false;
                    }
                    return true;
                }else {
                    resultCode =1;
                    return false;
                }
            }else{
                resultCode =1;

                return false;

            }

        }

    }
    /**
     * Receives the trimmed query when the header's search button is pressed.
     */
    public interface SearchListener{
        public void onSearch(String searchText);
    }
}
