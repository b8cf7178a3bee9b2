/*
 * Parses HTML into a Spanned, resolving images through a URLImageParser built from the activity
 * and the target view, with no custom tag handler.
 */
package com.caltalor.utilities;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

public class ExtendedHtml {

    private ExtendedHtml() {
    }

    public static Spanned fromHtml(Activity activity, TextView textView, String htmlSource) {
        return Html.fromHtml(htmlSource, new URLImageParser(activity, textView), null);
    }
}
