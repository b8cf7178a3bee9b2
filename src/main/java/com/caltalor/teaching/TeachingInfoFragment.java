/*
 * Fragment that shows a teaching text, a progress line and one action button, with setters the
 * host can call from any thread. Each setter posts its change to the target view's queue, so the
 * change runs on the UI thread. A setter call made before the view exists is silently dropped. The
 * button's click handler is installed once in onViewCreated and reads the listener field at click
 * time, so setButtonClickListener and setButton change its behaviour without re-registering.
 */
package com.caltalor.teaching;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.ExtendedHtml;

public class TeachingInfoFragment extends Fragment {

    private final static String BUNDLE_CONTENT = "content";

    private TextView tv;
    private TextView tvProgress;
    private Button bt;
    private View.OnClickListener listener;

    /**
     * The initial text travels in the arguments and is rendered as HTML in onViewCreated, so
     * getArguments must be non-null there, as newInstance ensures.
     */
    public static TeachingInfoFragment newInstance(String initialText) {
        Bundle b = new Bundle();
        b.putString(BUNDLE_CONTENT, initialText);
        TeachingInfoFragment f = new TeachingInfoFragment();
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_teaching_info, container, false);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.bt_teaching).setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
        });

        tv = (TextView) view.findViewById(R.id.tv);
        // Only this initial text goes through ExtendedHtml; setContent later sets plain text.
        tv.setText(ExtendedHtml.fromHtml(getActivity(), tv, getArguments().getString(BUNDLE_CONTENT)));

        bt = (Button) view.findViewById(R.id.bt_teaching);
        tvProgress = (TextView) view.findViewById(R.id.tv_progress);
    }

    public void setContent(final String content) {
        // The lambda reads the tv field when it runs, not when it is posted.
        postUpdate(tv, () -> tv.setText(content));
    }

    /**
     * Reads the view directly, so it needs onViewCreated to have run and may miss a setContent
     * still waiting in the queue.
     */
    public String getContent() {
        return tv.getText().toString();
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the current click listener with one that forwards to buttonListener, and sets the
     * label in the same posted step.
     */
    public void setButton(final String buttonText, final View.OnClickListener buttonListener) {
        postUpdate(bt, () -> {
            setButtonClickListener(v -> {
                bt.isEnabled();
                if (buttonListener != null) {
                    buttonListener.onClick(v);
                }
            });
            bt.setText(buttonText);
        });
    }

    public boolean isButtonVisible() {
        return bt != null && bt.getVisibility() == View.VISIBLE;
    }

    public void setButtonVisible(boolean visible) {
        setButtonVisible(visible, null);
    }

    /**
     * The callback runs on the UI thread right after the visibility changes, so it sees the new
     * state.
     */
    public void setButtonVisible(boolean visible, final Runnable callback) {
        postUpdate(bt, () -> {
            bt.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (callback != null) {
                callback.run();
            }
        });
    }

    public void setButtonEnable(boolean enable) {
        postUpdate(bt, () -> bt.setEnabled(enable));
    }

    public void setDealingProgress(String progress) {
        postUpdate(tvProgress, () -> tvProgress.setText(progress));
    }

    /**
     * A null view means onViewCreated has not assigned it yet; the update is then discarded, not
     * queued.
     */
    private void postUpdate(View view, final Runnable runnable) {
        if (view != null) {
            view.post(runnable);
        }
    }

    public void setButtonText(String text) {
        postUpdate(bt, () -> bt.setText(text));
    }

    public String getButtonText() {
        // Returns an empty string until the view exists.
        return bt != null ? bt.getText().toString() : "";
    }

}
