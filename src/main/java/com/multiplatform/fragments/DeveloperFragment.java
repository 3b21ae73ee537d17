/*
 * Shows a logo loaded from a URL with two caption texts, and opens a web page when the logo is
 * tapped. onViewCreated reads the "link", "txt1", "txt2", "url" and "main" arguments, binds the
 * views and sets up the shared ImageLoader singleton before calling displayImage. When "main" is
 * false, a finished logo load also sets a background drawable. The texts stay hidden until
 * animateTexts runs, which acts only when "main" is false and needs onViewCreated to have bound
 * the views first.
 */
package com.multiplatform.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.multiplatform.microphone.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class DeveloperFragment extends Fragment {
    ImageView backgroundView ,logoView;
    TextView text1View, text2View;
    DisplayImageOptions displayOptions;
    ImageLoaderConfiguration loaderConfig;
    ImageLoader imageLoader;

    /**
     * These start empty, but onViewCreated overwrites them from the arguments, so a missing key
     * leaves null here.
     */
    String link = "",text1 = "", text2 = "" , url = "";
    /**
     * mainFlag comes from the "main" argument and defaults to true; bgLoaded is set only in the
     * load callback, when a bitmap arrives and mainFlag is false.
     */
    boolean mainFlag = true , bgLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_developer , container , false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Makes both texts visible and slides them in from opposite sides; it does nothing when
     * mainFlag is true, and any exception, such as null views before onViewCreated, is swallowed.
     */
    public void animateTexts(){
        try{
            if(!mainFlag){
                text1View.setVisibility(View.VISIBLE);
                text2View.setVisibility(View.VISIBLE);
                Animation ltrAnimation = AnimationUtils.loadAnimation(getActivity() , R.anim.mp_ltr);
                Animation rtlAnimation = AnimationUtils.loadAnimation(getActivity() , R.anim.mp_rtl);

                text1View.startAnimation(ltrAnimation);
                text2View.startAnimation(rtlAnimation);
            }
        }catch(Exception ignored){}
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        logoView = (ImageView)view.findViewById(R.id.logo);
        backgroundView = (ImageView)view.findViewById(R.id.bg);
        text1View = (TextView)view.findViewById(R.id.text1);
        text2View = (TextView)view.findViewById(R.id.text2);

        // getArguments() must be non-null here; a fragment created without arguments fails at this
        // line.
        link = getArguments().getString("link");
        text1 = getArguments().getString("txt1");
        text2 = getArguments().getString("txt2");
        url = getArguments().getString("url");
        mainFlag = getArguments().getBoolean("main", true);

        text1View.setText(text1);
        text2View.setText(text2);

        // Hidden until animateTexts shows them, so in main mode they stay invisible.
        text1View.setVisibility(View.INVISIBLE);
        text2View.setVisibility(View.INVISIBLE);


        // The font is read from the app's assets on each view creation; a missing asset throws
        // here.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets() , "font1.ttf");
        text1View.setTypeface(font);
        text2View.setTypeface(font);

        // One placeholder drawable covers loading, failure and an empty URI, and
        // ImageScaleType.NONE keeps the image at its own size.
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory()
                .cacheOnDisc().showImageOnFail(R.drawable.mp)
                .showImageOnLoading(R.drawable.mp)
                .showImageForEmptyUri(R.drawable.mp)
                .imageScaleType(ImageScaleType.NONE).build();

        // The cache sizes are in bytes: 40 MB in memory and 100 MB on disc, with 10 loader
        // threads.
        loaderConfig = new ImageLoaderConfiguration.Builder(getActivity())
                .memoryCacheSize(40 * 1024 * 1024)
                .discCacheSize(100 * 1024 * 1024)
                .threadPoolSize(10).build();

        // The configuration is applied to the process-wide singleton, not to a loader owned by
        // this fragment.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(loaderConfig);

        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // A null or blank url falls back to the fixed address below.
                    if(url!=null && url.trim().length()!=0)
                        intent.setData(Uri.parse(url));
                    else
                        intent.setData(Uri.parse("http://www.developer.example/fa"));
                    // Failures such as having no activity that can handle the VIEW intent are
                    // swallowed, so the tap does nothing.
                    startActivity(intent);

                }catch(Exception ignored){}
            }
        });

        imageLoader.displayImage(link, logoView, displayOptions, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                // A null bitmap changes nothing and leaves the placeholder in place.
                if(bitmap!=null){
                    logoView.setImageBitmap(bitmap);
                    if(!mainFlag){
                        backgroundView.setImageResource(R.drawable.actionbar_bg);
                        bgLoaded = true;
                    }
                }
            }
        });
    }
}
