/*
 * Shows a non-cancelable dialog for a numeric deal error code. The code travels through the
 * fragment arguments and is loaded into a DealError in onCreateDialog; that object then supplies
 * the colour, name, reason, hint, comments, header and content shown. The dialog opens compact,
 * with only the code line, the hint and the buttons. Pressing the help button reveals the reason,
 * comments and full content and then hides itself. The Ok button dismisses and then notifies the
 * optional DealErrorDialogCallback passed to newInstance.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caltalor.SpinnerApp.DealError;
import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.HtmlTagHandler;
import com.caltalor.utilities.ImageGetter;
import com.caltalor.utilities.utils;

public class DealErrorDialog extends DialogFragment
{
  private static final String ARG_ERROR = "error";

  /**
   * Starts as an empty DealError and receives its code in onCreateDialog via setError, before any
   * has or get query runs.
   */
  private DealError mError = new DealError();
  private TextView  mtvError      = null;
  private TextView  mtvContent    = null;
  private TextView  mtvComments   = null;
  private TextView  mtvReason     = null;
  private Button    mContinue     = null;
  private Button    mBreak        = null;
  private ScrollView mRootContentView = null;


  /**
   * Set only by newInstance and may be null, in which case Ok just dismisses.
   */
  private DealErrorDialogCallback mCallback = null;

  public static DealErrorDialog newInstance(final int mError, final DealErrorDialogCallback mCallback)
  {
    final DealErrorDialog f = new DealErrorDialog();
    // The code is kept in the arguments, so a dialog that the system makes again shows it too.
    final Bundle args = new Bundle();
    args.putInt(ARG_ERROR, mError);
    f.setArguments(args);
    f.setCallback(mCallback);
    return f;
  }


  private void setError(final int mError)
  {
    this.mError.setCode(mError);
  }

  private void setCallback(final DealErrorDialogCallback mCallback)
  {
    this.mCallback = mCallback;
  }


  @Override
  public android.app.Dialog onCreateDialog(final Bundle savedInstanceState)
  {
    // Must run first, since every has and get call below depends on the code read from the
    // arguments.
    setError(getArguments().getInt(ARG_ERROR));
    final View v = inflateDialogLayout();
    final Button mMessageBt = v.findViewById(R.id.bt_deal_error_faq);
    mtvError      = v.findViewById(R.id.tv_deal_error);
    mtvContent    = v.findViewById(R.id.tv_deal_error_content);
    mtvComments   = v.findViewById(R.id.tv_deal_error_comments);
    mtvReason     = v.findViewById(R.id.tv_deal_error_reason);
    mContinue     = v.findViewById(R.id.bt_deal_error_ok);
    mBreak        = v.findViewById(R.id.bt_deal_error_break);
    mRootContentView = v.findViewById(R.id.deal_error_content);

    mMessageBt.setText("Show help");
    mContinue.setText("Ok");

    //find the reason for the error
    if(mError.hasReason())
    {
      // The reason is rendered now but hidden a few lines below; the help button only flips its
      // visibility.
      mtvReason.setText(Html.fromHtml("<b>Reason:</b><br>" +
          mError.getReason(), new ImageGetter.FromAssets(), new HtmlTagHandler()));
    }

    if(mError.hasHint())
    {
      mtvComments.setText(Html.fromHtml("Hint - " +
          mError.getHint(), new ImageGetter.FromAssets(), new HtmlTagHandler()));
      // The hint starts at 12 scaled pixels; the help handler may later reuse this same view for
      // comments at the reason's size.
      mtvComments.setTextSize(12);
    }
    else
    {
      mtvComments.setVisibility(View.GONE);
    }
    // Reason and content stay hidden until the help button is pressed.
    mtvReason.setVisibility(View.GONE);
    mtvContent.setVisibility(View.GONE);
    // Returning false leaves the long click unconsumed.
    mtvError.setOnLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View v)
      {
        return false;
      }
    });
    mBreak.setVisibility(View.GONE);

    //on ok dismiss
    mContinue.setOnClickListener(view -> {
      // Dismisses before calling back, so onContinue runs after the dismissal has been requested.
      dismiss();
      if(mCallback != null)
        mCallback.onContinue();
    });
    // A one-shot reveal: the button hides itself at the end, so this runs at most once per built
    // dialog.
    mMessageBt.setOnClickListener(view -> {


      if (mError.hasReason()) {
        mtvReason.setVisibility(View.VISIBLE);
      }

      // Without comments the view keeps the hint text, or stays gone when there was no hint.
      if (mError.hasComments()) {
        mtvComments.setText(Html.fromHtml("<b>Comments:</b><br>" +
                mError.getComments(), new ImageGetter.FromAssets(), new HtmlTagHandler()));
        // The size is copied in raw pixels from the reason view so both sections match, replacing
        // the 12 set for the hint.
        mtvComments.setTextSize(TypedValue.COMPLEX_UNIT_PX, mtvReason.getTextSize());
        mtvComments.setVisibility(View.VISIBLE);
      }
      mRootContentView.setVisibility(View.VISIBLE);
      mtvContent.setVisibility(View.VISIBLE);
      // Header and content are joined before HTML parsing, so they are rendered as one markup
      // string.
      mtvContent.setText(Html.fromHtml(mError.getHeader() + mError.getContent(), new ImageGetter.FromAssets(), new HtmlTagHandler()));
      mMessageBt.setVisibility(View.GONE);
    });

    //set values of error
    v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


    mtvError.setTextColor(mError.getColor());
    mtvError.setText("Message: " + mError.getCode() + "\n" + mError.getName());
    // Blocks back-press and outside-touch dismissal at the fragment level; the AlertDialog below
    // is also built non-cancelable.
    setCancelable(false);

    // The dialog returned from utils.customizeDialogDivider is the one the fragment shows.
    return utils.customizeDialogDivider(
                                       new AlertDialog.Builder(getActivity())
                                                      .setView(v)
                                                      .setCancelable(false)
                                                      .create());
  }

  /**
   * Inflates with a null parent, so the root's layout params from the XML are not applied;
   * onCreateDialog sets WRAP_CONTENT params on the view itself.
   */
  private View inflateDialogLayout()
  {
    final LayoutInflater inflater = LayoutInflater.from(getActivity());
    final View v = inflater.inflate(R.layout.dialog_deal_error, null, false);
    return v;
  }


  /**
   * Implemented by the caller of newInstance to learn that the user pressed Ok.
   */
  public interface DealErrorDialogCallback
  {
    public void onContinue();
  }
}
