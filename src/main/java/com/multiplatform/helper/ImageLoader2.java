/*
 * Static helpers that load images from URLs into ImageViews with Picasso, using the application
 * context in AppDef.appContext. Each helper falls back to a given drawable through Picasso's
 * error() when a load fails, and sets that drawable directly if building the request throws.
 * loadBlurredImage receives the bitmap in a Target and blurs it in place with Blurry. The profile
 * variants crop the image to 256 by 256 pixels.
 */
package com.multiplatform.helper;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import jp.wasabeef.blurry.Blurry;

import com.multiplatform.microphone.AppDef;
import com.multiplatform.microphone.R;

public class ImageLoader2 {

    public static void loadImage(final String imageURL, final ImageView imageView, final int imgCorruptResource) {
        try {
            // fit() scales the image to the view's measured size, so the load waits until the view
            // has been laid out.
            Picasso.with(AppDef.appContext).load(imageURL).error(imgCorruptResource).fit().into(imageView);
        } catch (Exception ex) {
            Logger.logWithTag("downloadOriginalImage", ex.getMessage());
            try {
                imageView.setImageResource(imgCorruptResource);
            } catch (Exception ignored) {
            }
        }
    }

    public static void loadBlurredImage(final String imageURL, final ImageView imageView, final int imgCorruptResource) {
        try {
            Picasso.with(AppDef.appContext).load(imageURL).error(imgCorruptResource).into(new Target() {
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {}
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    try{
                        imageView.setImageBitmap(bitmap);
                        // The bitmap is set first because Blurry captures what the view currently
                        // shows, then writes the blurred copy back into the same view with radius
                        // 25 and no downsampling.
                        Blurry.with(AppDef.appContext).radius(25).sampling(1).capture(imageView).into(imageView);
                    }catch (Exception ex) {
                    }
                }

                @Override
                public void onPrepareLoad(Drawable placeholderDrawable) {}
            });
        } catch (Exception ex) {
            Logger.logWithTag("downloadOriginalImage", ex.getMessage());
            try {
                imageView.setImageResource(imgCorruptResource);
            } catch (Exception ignored) {
            }
        }
    }

    public static void loadProfileImage(final String imageUrl, final ImageView imageView) {
        try {
            // centerCrop needs a target size, which resize(256, 256) supplies; the image fills
            // that square and its edges are cropped.
            Picasso.with(AppDef.appContext).load(imageUrl).centerCrop().error(R.drawable.def_profile).resize(256, 256).into(imageView);
        } catch (Exception ex) {
            try {
                imageView.setImageResource(R.drawable.def_profile);
            } catch (Exception ignored) {
            }
        }
    }

    public static void loadProfileImageWithPlaceholder(final String imageUrl, final ImageView imageView,final int placeHolderImg) {
        try {
            Picasso.with(AppDef.appContext).load(imageUrl).centerCrop().error(placeHolderImg).resize(256, 256).into(imageView);
        } catch (Exception ex) {
            try {
                imageView.setImageResource(placeHolderImg);
            } catch (Exception ignored) {
            }
        }
    }
}
