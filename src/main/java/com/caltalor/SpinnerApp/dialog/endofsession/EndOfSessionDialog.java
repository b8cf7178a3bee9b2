/*
 * Runs an end-of-session wizard: a ViewPager of pages built from WizardData, with Prev and Next
 * buttons and a title that follows the current page. The data travels in the arguments, is read in
 * onCreate, and is handed to the pager adapter in onCreateView. Page changes set the Next caption
 * and both buttons' visibility according to the game-over option. Next on the last page finishes
 * the host activity. Before paging forward, Next notifies the current page if it implements
 * NextClickListener.
 */
package com.caltalor.SpinnerApp.dialog.endofsession;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;
import com.caltalor.enums.GameOverOption;

public class EndOfSessionDialog extends DialogFragment implements ViewPager.OnPageChangeListener,
                                                                    View.OnClickListener
{
    private static final String DATA = "data";
    private WizardData data;
    private TextView tvTitle;
    private ViewPager viewPager;
    private View btPrev;
    private View btNext;

    private ScreenSlidePagerAdapter vPagerAdapter;

    public static EndOfSessionDialog newInstance(WizardData data)
    {
        Bundle args = new Bundle();
        args.putSerializable(DATA, data);

        EndOfSessionDialog f = new EndOfSessionDialog();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            data = (WizardData)args.getSerializable(DATA);
        }
        // With cancel disabled, back-press and outside touches cannot close the wizard. It ends
        // only through its buttons or when the activity finishes.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The default dialog is used so that this title appears in the system title view that
        // alignTitle centers.
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setTitle(R.string.title_end_of_session);
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup c,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_endofsession, c, false);
        tvTitle = (TextView) v.findViewById(R.id.tv_title);
        vPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), data);
        viewPager = (ViewPager) v.findViewById(R.id.vpager);
        viewPager.setAdapter(vPagerAdapter);
        viewPager.addOnPageChangeListener(this);

        btPrev = v.findViewById(R.id.bt_prev);
        btPrev.setOnClickListener(this);
        btNext = v.findViewById(R.id.bt_next);
        btNext.setOnClickListener(this);

        // Title and pager are made visible only when results should be shown. Otherwise the title
        // is blanked and the pager keeps the visibility set in the layout.
        if (data.getShouldShowResults()) {
            tvTitle.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setText("");
        }

        // getDialog is already non-null here because DialogFragment builds the dialog before it
        // inflates the view.
        alignTitle();

        // In FastFinish mode this listener replaces the shared onClick for Next, so Next finishes
        // the activity without paging or notifying a page.
        if (data.getGameOverOption() == GameOverOption.FastFinish) {
            ((Button)btNext).setText(R.string.caption_finished_fast_option);
            btNext.setOnClickListener(b -> {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            });
        }

        return v;
    }

    private void alignTitle()
    {
        // The system title is centered only on API 17 and newer; older versions keep the default
        // alignment.
        if (Build.VERSION.SDK_INT >= 17) {
            TextView topTitle = (TextView) getDialog().findViewById(android.R.id.title);
            topTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) { }

    @Override
    public void onPageSelected(int position)
    {
        // In Optional mode Next is hidden on the last page. In FastFinish mode the button keeps its
        // finish caption. In other modes the last page relabels Next as fast game over. Example:
        // with 3 pages, page index 2 is the last.
        final boolean shouldHideFastGameOverButton = data.getGameOverOption()
                == GameOverOption.Optional;
        final boolean isLastFragment = viewPager.getCurrentItem() == vPagerAdapter.getCount()-1;
        final int stringId = data.getGameOverOption() == GameOverOption.FastFinish
                ? R.string.caption_finished_fast_option
                : (!shouldHideFastGameOverButton && isLastFragment)
                ? R.string.caption_fast_game_over
                : R.string.caption_next;

        ((TextView)btNext).setText(stringId);
        btNext.setVisibility(shouldHideFastGameOverButton && isLastFragment
                ? View.INVISIBLE
                : View.VISIBLE);
        // Prev is hidden on the first page because there is no earlier page.
        btPrev.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        tvTitle.setText(vPagerAdapter.getPageTitle(position));
    }

    @Override
    public void onPageScrollStateChanged(int i) { }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.bt_prev:
                // On page 0 this requests index -1, which ViewPager clamps to 0.
                viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
                break;

            case R.id.bt_next:
                // finish only schedules the activity's end, so the lines after it still run. The
                // last page is notified, and the requested index past the end is clamped by
                // ViewPager to the last page.
                boolean shouldLeave = viewPager.getCurrentItem() == vPagerAdapter.getCount()-1;
                if (shouldLeave && getActivity() != null) {
                    getActivity().finish();
                }

                notifyFragment(viewPager.getCurrentItem());
                viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
                break;

        }
    }

    private void notifyFragment(int position)
    {
        final Fragment f = vPagerAdapter.getItem(position);

        // Pages that do not implement NextClickListener throw ClassCastException, which is caught
        // and ignored. A null item is skipped as well.
        try {
            final NextClickListener fragment = (NextClickListener)f;
            if (fragment != null) {
                fragment.onNextClicked();
            }
        } catch (ClassCastException ex) {
            return;
        }
    }
}
