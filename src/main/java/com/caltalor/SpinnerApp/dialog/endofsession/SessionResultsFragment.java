/*
 * Displays a ready-made session results string in a TextView. newInstance puts the string into the
 * fragment arguments under RESULTS, and onCreateView reads it back and sets it as the text.
 */
package com.caltalor.SpinnerApp.dialog.endofsession;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;

public class SessionResultsFragment extends Fragment {
    private static final String RESULTS = "results";

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_session_results, container, false);

        Bundle args = getArguments();
        // The value was stored with putSerializable, but it is a String, so getString reads it
        // back unchanged; an empty string leaves the view blank.
        String results = args.getString(RESULTS);
        TextView tv = (TextView)view.findViewById(R.id.tv_results);
        tv.setText(results);
        return view;
    }

    public static SessionResultsFragment newInstance(String results) {
        Bundle args = new Bundle();
        args.putSerializable(RESULTS, results);

        SessionResultsFragment fragment = new SessionResultsFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
