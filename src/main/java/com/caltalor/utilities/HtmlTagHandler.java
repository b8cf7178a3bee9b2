package com.caltalor.utilities;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Keeps state across calls, so one instance serves one HTML conversion.
 */
public class HtmlTagHandler implements Html.TagHandler {

    boolean first = true;
    String parent = null;
    int index = 1;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equals("ul")) {
            parent = "ul";
        } else if (tag.equals("ol")) {
            parent = "ol";
            if (opening) {
                index = 1;
            }
        }

        // index is reset when an ordered list opens, so numbering and the leading newline restart
        // there. For example, the first item writes "\t1. " and the second writes "\n\t2. ".
        // Bullet items also advance index.
        if (tag.equals("li")) {
            if (parent.equals("ul")) {
                if (first) {
                    if (index > 1) {
                        output.append("\n");
                    }

                    output.append("\t•" + " ");
                    first = false;
                    index += 1;
                } else {
                    first = true;
                }
            } else {
                if (first) {
                    if (index > 1) {
                        output.append("\n");
                    }

                    output.append("\t" + index + ". ");
                    first = false;
                    index += 1;
                } else {
                    first = true;
                }
            }
        }
    }
}
