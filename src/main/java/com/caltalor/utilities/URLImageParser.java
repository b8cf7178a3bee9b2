package com.caltalor.utilities;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.caltalor.logging.Logger;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Loads the images of an HTML text (teacher comments) from their URLs in the background. The
 * text first gets an empty placeholder; when an image arrives it goes into the placeholder and the
 * text view is laid out again. A source that is not a URL is read from the assets, as
 * ImageGetter.FromAssets does.
 */
public class URLImageParser implements Html.ImageGetter {

    private final Activity mActivity;
    private final TextView mTextView;

    public URLImageParser(Activity activity, TextView textView) {
        mActivity = activity;
        mTextView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        final URL url;
        try {
            url = new URL(source);
        } catch (MalformedURLException e) {
            return new ImageGetter.FromAssets().getDrawable(source);
        }

        final URLDrawable placeholder = new URLDrawable();
        new Thread(() -> {
            Drawable drawable;
            try (InputStream is = url.openStream()) {
                drawable = Drawable.createFromStream(is, null);
            } catch (Exception e) {
                Logger.warn("Image not loaded: " + source + " " + e);
                return;
            }
            if (drawable == null)
                return;
            mActivity.runOnUiThread(() -> {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                placeholder.setDrawable(drawable);
                // Setting the same text again makes the view measure the spans with the new size.
                mTextView.setText(mTextView.getText());
            });
        }).start();
        return placeholder;
    }

    /**
     * Empty until the image is loaded, then draws it at its size.
     */
    private static class URLDrawable extends Drawable {
        private Drawable mDrawable;

        void setDrawable(Drawable drawable) {
            mDrawable = drawable;
            setBounds(drawable.getBounds());
        }

        @Override
        public void draw(Canvas canvas) {
            if (mDrawable != null)
                mDrawable.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
