package com.multiplatform.helper;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import c.f.a.c0;

import com.multiplatform.microphone.AppDef;
import com.multiplatform.microphone.R;

/**
 * If starting a load throws, each method sets its fallback resource directly. Errors in that
 * fallback are ignored.
 */
public class ImageLoader2 {

    public static void loadImage(final String imageURL, final ImageView imageView, final int imgCorruptResource) {
        try {
            c.f.a.t.p(AppDef.appContext).k(imageURL).c(imgCorruptResource).d().f(imageView);
        } catch (Exception ex) {
            // Logger discards messages, so this failure leaves no trace.
            Logger.logWithTag("downloadOriginalImage", ex.getMessage());
            try {
                imageView.setImageResource(imgCorruptResource);
            } catch (Exception ex2) {
            }
        }
    }

    public static void loadBlurredImage(final String imageURL, final ImageView imageView, final int imgCorruptResource) {
        try {
            c.f.a.t.p(AppDef.appContext).k(imageURL).c(imgCorruptResource).h(new c0() {
                @Override
                public void a(Drawable errorDrawable) {}
                @Override
                public void c(Bitmap bitmap, c.f.a.t.e_2 from) {
                    // The bitmap is set first, so the view still shows it if the following call
                    // throws. Exceptions here are swallowed.
                    try{
                        imageView.setImageBitmap(bitmap);
                        f.a.a.a_2.b(AppDef.appContext).c(25).d(1).b(imageView).b(imageView);
                    }catch (Exception ex) {
                    }
                }

                @Override
                public void b(Drawable placeholderDrawable) {}
            });
        } catch (Exception ex) {
            Logger.logWithTag("downloadOriginalImage", ex.getMessage());
            try {
                imageView.setImageResource(imgCorruptResource);
            } catch (Exception ex2) {
            }
        }
    }

    public static void loadProfileImage(final String imageUrl, final ImageView imageView) {
        try {
            // Uses R.drawable.def_profile for both the load call and the catch fallback.
            c.f.a.t.p(AppDef.appContext).k(imageUrl).a().c(R.drawable.def_profile).i(256, 256).f(imageView);
        } catch (Exception ex) {
            try {
                imageView.setImageResource(R.drawable.def_profile);
            } catch (Exception ex2) {
            }
        }
    }

    public static void loadProfileImageWithPlaceholder(final String imageUrl, final ImageView imageView,final int placeHolderImg) {
        try {
            // Same as loadProfileImage, with the caller's resource in place of the default.
            c.f.a.t.p(AppDef.appContext).k(imageUrl).a().c(placeHolderImg).i(256, 256).f(imageView);
        } catch (Exception ex) {
            try {
                imageView.setImageResource(placeHolderImg);
            } catch (Exception ex2) {
            }
        }
    }
}
