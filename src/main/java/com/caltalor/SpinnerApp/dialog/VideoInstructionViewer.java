/*
 * Lists video languages in a dialog and reports the chosen video's URL through a callback. The
 * constructor builds two parallel collections from the VideoItem list, so the row index the dialog
 * reports is also the index of the matching URL.
 */
package com.caltalor.SpinnerApp.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.caltalor.SpinnerApp.R;

import java.util.ArrayList;
import java.util.List;

public class VideoInstructionViewer
{
    private Callback callback;
    private String[] OPTIONS = {"Danish", "English"};
    private List<String> links = new ArrayList<>();

    /**
     * Replaces both field defaults. For example, items (Danish, u1) and (English, u2) give OPTIONS
     * [Danish, English] and links [u1, u2]. An empty list gives a dialog with no rows.
     */
    public VideoInstructionViewer(List<VideoItem> videoList)
    {
        links = new ArrayList<>();
        OPTIONS = new String[videoList.size()];
        for (int i=0; i<videoList.size(); i++) {
            VideoItem vi = videoList.get(i);
            OPTIONS[i] = vi.getLanguage();
            links.add(vi.getUrl());
        }
    }

    public void selectLanguage(Context context, Callback c)
    {
        callback = c;
        new CustomDialogBuilder(context).setTitle(R.string.select_language)
                .setItems(OPTIONS, getListener())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private DialogInterface.OnClickListener getListener()
    {
        return new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                callback.onLinkSelected(links.get(which));
            }
        };
    }

    public interface Callback
    {
        void onLinkSelected(String link);
    }
}
