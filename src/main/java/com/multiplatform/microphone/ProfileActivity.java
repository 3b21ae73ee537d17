package com.multiplatform.microphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import jp.wasabeef.blurry.Blurry;

import java.io.IOException;

/**
 * Shows the signed-in user's own profile from the values login saved in the "init" preferences,
 * with province and city names looked up in the local database.
 */
public class ProfileActivity extends AppCompatActivity {

    TextView usernameView, statusView, nameView, genderView, ageView, cityView, emailView;
    ImageView coverImage;
    CircleImageView profileImage;
    SharedPreferences prefs;
    Context context;
    DatabaseHelper dbHelper;
    DisplayImageOptions displayOptions;
    ImageLoaderConfiguration imageLoaderConfig;
    ImageLoader imageLoader;

    /**
     * Returns the "fa" column of the matching row, or "" when no row matches.
     */
    public String getCityName(String provinceId, String cityId) {
        String produceName = "";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT fa FROM city where p_id = ? and c_id = ?", new String[]{provinceId, cityId});
        if (c.moveToFirst()) {
            produceName = c.getString(0);
        }
        c.close();
        db.close();
        return produceName;
    }

    /**
     * Returns "" when no province has this id.
     */
    public String getProvinceName(String provinceId) {
        String produceName = "";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT fa FROM province where p_id = ?", new String[]{provinceId});
        if (c.moveToFirst()) {
            produceName = c.getString(0);
        }
        c.close();
        db.close();
        return produceName;
    }

    /**
     * Fills the views from the saved profile. Any level other than "1", "2" or "3" shows level0.
     */
    public void showProfile() {
        String level = prefs.getString("level", "0");
        if (level.equals("1")) {
            emailView.setText(getText(R.string.level1));
        } else if (level.equals("2")) {
            emailView.setText(getText(R.string.level2));
        } else if (level.equals("3")) {
            emailView.setText(getText(R.string.level3));
        } else {
            emailView.setText(getText(R.string.level0));
        }

        String viewName = prefs.getString("view_name", "");
        ageView.setText(prefs.getString("birthday", "") + " " + getString(R.string.year));
        nameView.setText(prefs.getString("first_name", ""));
        usernameView.setText(viewName);
        statusView.setText(prefs.getString("status", ""));
        genderView.setText(prefs.getString("gender", ""));

        // As on the other profile screen, codes that are not numbers fall back to 1.
        int provinceId, cityId;
        try {
            provinceId = Integer.valueOf(prefs.getString("province", ""));
            cityId = Integer.valueOf(prefs.getString("city", ""));
        } catch (Exception e) {
            cityId = 1;
            provinceId = 1;
        }
        cityView.setText(getProvinceName("" + provinceId) + " - " +
                getCityName(provinceId + "", cityId + ""));

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(viewName);

        imageLoader.displayImage(prefs.getString("image", ""), new ImageView(context), displayOptions, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                if (bitmap != null) {
                    profileImage.setVisibility(View.VISIBLE);
                    coverImage.setImageBitmap(bitmap);
                    try {
                        Blurry.with(context).radius(25).sampling(1).capture(coverImage).into(coverImage);
                    } catch (Exception ex) {

                    }
                    int bheight = bitmap.getHeight();
                    int bwidth = bitmap.getWidth();
                    int radius = Math.min((int) ((double) bheight * 0.8), bwidth);
                    Bitmap mitosh = Bitmap.createBitmap(bitmap,
                            bwidth / 2 - radius / 2, bheight / 2 - radius / 2, radius, radius);
                    profileImage.setImageBitmap(mitosh);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_layout);

        context = this;
        prefs = getSharedPreferences("init", 0);

        // Nothing is loaded here, so the loading cover is not shown.
        findViewById(R.id.loading_cnt).setVisibility(View.GONE);

        usernameView = (TextView) findViewById(R.id.tv_username);
        statusView = (TextView) findViewById(R.id.tv_status);
        nameView = (TextView) findViewById(R.id.tv_name);
        genderView = (TextView) findViewById(R.id.tv_gender);
        ageView = (TextView) findViewById(R.id.tv_age);
        cityView = (TextView) findViewById(R.id.tv_city);
        emailView = (TextView) findViewById(R.id.tv_email);
        coverImage = (ImageView) findViewById(R.id.cover_image);
        profileImage = (CircleImageView) findViewById(R.id.profile_image);

        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory().cacheOnDisc()
                .showImageOnFail(R.drawable.def)
                .showImageOnLoading(R.drawable.def)
                .showImageForEmptyUri(R.drawable.def)
                .build();

        imageLoaderConfig = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheSize(1024 * 1024 * 40)
                .discCacheSize(1024 * 1024 * 100)
                .threadPoolSize(10)
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(imageLoaderConfig);

        dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        dbHelper.openDatabase();

        showProfile();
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
        prefs = getSharedPreferences("init", 0);

        // Keeping the screen on is the default when "wake" was never saved.
        if (prefs.getBoolean("wake", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        super.onResume();
    }
}
