/*
 * Caches the banner image, search field and search button of the header row so SingListAdapter can
 * rebind them without new view lookups.
 */
package app.remix;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.multiplatform.microphone.R;

class SearchHeaderHolder {
    public EditText searchInput;
    public ImageView searchButton;
    public ImageView banner;


    public SearchHeaderHolder(View v) {
        banner=(ImageView)v.findViewById(R.id.banner);
        searchInput=(EditText)v.findViewById(R.id.sing_search_verb);
        searchButton=(ImageView)v.findViewById(R.id.btn_search);
    }
}
