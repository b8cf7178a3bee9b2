/*
 * Modal teaching dialog whose content is decided by a screen controller built from the mode and
 * data passed to newInstance. onCreate turns the arguments into the controller. onCreateDialog
 * then asks it which of the opening-lead area, comments area, eject button and OK button to show,
 * and fills them with HTML text. Clicks on the two buttons go to listeners the host sets through
 * setEjectCallback and setCloseCallback. Shown views pulse in turn with growing delays, and
 * onDestroyView stops the endlessly pulsing eject button's animation.
 */
package com.caltalor.teaching;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.dialog.CustomDialogBuilder;
import com.caltalor.teaching.screen_controller.FragmentTeachingData;
import com.caltalor.teaching.screen_controller.TeachingControllerFactory;
import com.caltalor.teaching.screen_controller.TeachingScreenController;
import com.caltalor.utilities.ExtendedHtml;

public class FragmentTeaching extends DialogFragment implements View.OnClickListener {

	public static final String TEACHING_MODE = "teaching-mode";
	public static final String TEACHING_DATA = "teaching-data";

	private TeachingScreenController teachingController;
	private View.OnClickListener listener;
	private View.OnClickListener closeListener;
	/**
	 * Start delay for the next animation. Each animateView call first adds 1000 ms, and the value
	 * is never reset, so views start pulsing one second apart in call order.
	 */
	private long delay = 1000L;
	private YoYo.YoYoString repeatingAnimation;

	/**
	 * Both values travel in the arguments bundle as Serializable, so they survive fragment
	 * re-creation and are read back in onCreate.
	 */
	public static FragmentTeaching newInstance(TeachingScreenMode mode, FragmentTeachingData data) {
		Bundle b = new Bundle();
		b.putSerializable(TEACHING_MODE, mode);
		b.putSerializable(TEACHING_DATA, data);
		FragmentTeaching f = new FragmentTeaching();
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();

		// Without arguments no controller is built, and onCreateDialog depends on one, so
		// instances need to come from newInstance.
		if (b == null) {
			return;
		}

		TeachingScreenMode mode = (TeachingScreenMode) b.getSerializable(TEACHING_MODE);
		FragmentTeachingData data = (FragmentTeachingData) b.getSerializable(TEACHING_DATA);
		teachingController = TeachingControllerFactory.create(data, mode);
	}

	@Override
	public void onClick(View view) {
		// Only the eject and close ids are handled; a missing listener makes the click a no-op.
		switch (view.getId()) {
			case R.id.bt_eject: {
				if (listener != null) {
					listener.onClick(view);
				}
			}
			break;
			case R.id.bt_close: {
				if (closeListener != null) {
					closeListener.onClick(view);
				}
			}
			break;
			default: {

			}
		}
	}

	public void setEjectCallback(View.OnClickListener listener) {
		this.listener = listener;
	}

	public void setCloseCallback(View.OnClickListener listener) {
		this.closeListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate(R.layout.fragment_teaching, null, false);
		// Both the fragment and the dialog are non-cancelable, so back presses and outside touches
		// do not dismiss it.
		setCancelable(false);

		if (teachingController.shouldShowOpeningLeadArea()) {
			View viewAreaOpeningLead = v.findViewById(R.id.view_lead_area);
			viewAreaOpeningLead.setVisibility(View.VISIBLE);
			TextView tvAreaOpeningLead = (TextView) viewAreaOpeningLead.findViewById(R.id.tv_selected_lead);
			tvAreaOpeningLead.setText(fromHtml(tvAreaOpeningLead, teachingController.getOpeningLead()));
			Drawable drawable = AppCompatResources.getDrawable(getActivity(), teachingController.getOpeningLeadSuit());
			// setCompoundDrawables draws nothing unless bounds are set, so the intrinsic size is
			// applied first.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			tvAreaOpeningLead.setCompoundDrawables(drawable, null, null, null);
		}

		if (teachingController.shouldShowCommentsArea()) {
			View viewAreaComments = v.findViewById(R.id.tv_comments_area);
			viewAreaComments.setVisibility(View.VISIBLE);

			TextView tvAreaComments = (TextView) v.findViewById(R.id.tv_explanation);
			tvAreaComments.setText(fromHtml(tvAreaComments, teachingController.getComments()));

			TextView tvAreaCommentsTitle = (TextView) v.findViewById(R.id.tv_explanation_title);
			tvAreaCommentsTitle.setText(fromHtml(tvAreaCommentsTitle, teachingController.getCommentsTitle()));

			// With comments and eject both shown, the title starts pulsing at 2000 ms, the text at
			// 3000 ms and the eject button at 4000 ms.
			animateView(tvAreaCommentsTitle);
			animateView(tvAreaComments);
		}

		if (teachingController.shouldShowEjectButton()) {
			View viewBtEject = v.findViewById(R.id.bt_eject);
			viewBtEject.setVisibility(View.VISIBLE);
			viewBtEject.setOnClickListener(this);
			// The button can be visible yet disabled, as the controller decides.
			viewBtEject.setEnabled(teachingController.shouldEjectBeEnabled());
			animateView(viewBtEject, true);
		}

		if (teachingController.shouldShowOKButton()) {
			View viewBtClose = v.findViewById(R.id.bt_close);
			viewBtClose.setVisibility(View.VISIBLE);
			viewBtClose.setOnClickListener(this);
		}

		AlertDialog dialog = new CustomDialogBuilder(getActivity())
				.setTitle("Teaching")
				.setView(v)
				.setCancelable(false)
				.create();

		dialog.setIcon(R.drawable.ic_launcher_dark_teach);

		return dialog;
	}

	@Override
	public void onDestroyView() {
		// The eject pulse repeats forever, so it is stopped here before the view goes away; the
		// single-shot pulses end by themselves.
		if (repeatingAnimation != null) {
			repeatingAnimation.stop();
			repeatingAnimation = null;
		}
		super.onDestroyView();
	}

	private void animateView(final View view) {
		animateView(view, false);
	}

	/**
	 * Each call shifts the shared delay before building a one-second Pulse. Only a repeating
	 * animation's handle is kept, and a later repeating one would replace it.
	 */
	private void animateView(final View view, boolean repeat) {
		delay += 1000L;
		YoYo.AnimationComposer animationComposer = YoYo.with(Techniques.Pulse).duration(1000L).delay(delay).pivot(Float.MAX_VALUE, Float.MAX_VALUE);
		if (repeat) {
			animationComposer.repeat(YoYo.INFINITE);
		}
		YoYo.YoYoString animation = animationComposer.playOn(view);
		if (repeat) {
			repeatingAnimation = animation;
		}
	}

	private Spanned fromHtml(TextView tv, String text) {
		return ExtendedHtml.fromHtml(getActivity(), tv, text);
	}

}
