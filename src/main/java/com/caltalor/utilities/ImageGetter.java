/*
 * Supplies images for Html.fromHtml from the app's assets under the www folder.
 */
package com.caltalor.utilities;

import android.graphics.drawable.Drawable;
import android.text.Html;

import com.caltalor.SpinnerApp.SpinnerApp;

import java.io.IOException;
import java.io.InputStream;

public class ImageGetter {

    public static class FromAssets implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String url) {
            // Example: the source img/a.png opens the asset www/img/a.png. A read failure or
            // undecodable data yields null, and a loaded image keeps its intrinsic size.
            url = "www/" + url;
            Drawable drawable;
            try (InputStream in = SpinnerApp.get().getAssets().open(url)) {
                drawable = Drawable.createFromStream(in, null);
            } catch (IOException e) {
                return null;
            }
            if (drawable == null) {
                return null;
            }
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
    }
}
