/*
 * Builds, entirely in code, a registration or login dialog whose fields depend on the
 * RegistrationType inside the PlayerRegistrationInfo given to newInstance. onCreateDialog creates
 * every label and input, then adds only those the type needs to a vertical layout. BPM gets a
 * prompt and the e-mail field, federation types get a member-number field with a clear button,
 * NEW_USER gets e-mail and names, and LOGIN gets e-mail and password. On OK, the values of all
 * inputs are copied into the info object and passed, together with the static callback, to
 * GameActivity.RegisterPlayer. onResume replaces the positive button's handler so that an invalid
 * e-mail keeps the dialog open.
 */
package com.caltalor.playerregistration;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.dialog.CustomDialogBuilder;
import com.caltalor.SpinnerApp.dialog.VCallback;
import com.caltalor.SpinnerApp.ui.GameActivity;
import com.caltalor.logging.Logger;
import com.caltalor.utilities.StringUtils;
import com.caltalor.utilities.utils;

/**
 * DialogFragment to retrieve user login information
 */
public class RegisterUserDialog extends DialogFragment {

    private EditText Email;
    /**
     * Built in onCreateDialog and reused in onResume, so onResume depends on onCreateDialog having
     * run first.
     */
    private DialogInterface.OnClickListener okClickListener;
    /**
     * Static, so the most recent newInstance call sets the callback for every instance. It is not
     * stored in the arguments Bundle.
     */
    private static VCallback callback;
    public static final String BUNDLE_TYPE = "registration-type";
    public static final String REGISTRATION_INFO = "registration-info";

    /**
     * The registration info goes into the arguments Bundle, while the callback is kept only in the
     * static field.
     */
    public static RegisterUserDialog newInstance(PlayerRegistrationInfo registrationInfo, VCallback callbackParam) {
        RegisterUserDialog dialog = new RegisterUserDialog();
        Bundle b = new Bundle();
        b.putSerializable(REGISTRATION_INFO, registrationInfo);
        dialog.setArguments(b);
        callback = callbackParam;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getSerializable returns null when REGISTRATION_INFO is missing, and then the first
        // getter call on regInfo throws.
        PlayerRegistrationInfo regInfo = (PlayerRegistrationInfo) getArguments().getSerializable(REGISTRATION_INFO);
        Logger.info("RegisterUserDialog onCreateDialog");
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
        // One LayoutParams object is shared by every view added with it. Margin values are in
        // pixels.
        layoutParams.setMargins(5, 5, 5, 10);
        TextView tvEmail = new TextView(getActivity());
        tvEmail.setText(getString(R.string.caption_email) + ":");
        tvEmail.setTextSize(20);
        tvEmail.setLayoutParams(layoutParams);
        Email = createEditTextWithDefaultHint();
        // Each input is capped at 128 characters by its own LengthFilter.
        InputFilter.LengthFilter filterEmail = new InputFilter.LengthFilter(128);
        Email.setFilters(new InputFilter[]{filterEmail});
        Email.setSingleLine(true);
        Email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Email.setLayoutParams(layoutParams);
        // The e-mail and both names start with the values already held in regInfo. The password
        // field below gets no initial text.
        Email.setText(regInfo.getEmail());
        TextView tvFirstName = new TextView(getActivity());
        tvFirstName.setText(R.string.mailchimp_first_name);
        tvFirstName.setTextSize(20);
        tvFirstName.setLayoutParams(layoutParams);
        EditText firstName = createEditTextWithDefaultHint();
        InputFilter.LengthFilter filterFirstName = new InputFilter.LengthFilter(128);
        firstName.setFilters(new InputFilter[]{filterFirstName});
        firstName.setSingleLine(true);
        firstName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        firstName.setLayoutParams(layoutParams);
        firstName.setText(regInfo.getFName());
        TextView tvLastName = new TextView(getActivity());
        tvLastName.setText(R.string.caption_last_name);
        tvLastName.setTextSize(20);
        tvLastName.setLayoutParams(layoutParams);
        EditText lastName = createEditTextWithDefaultHint();
        InputFilter.LengthFilter filterLastName = new InputFilter.LengthFilter(128);
        lastName.setFilters(new InputFilter[]{filterLastName});
        lastName.setSingleLine(true);
        lastName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        lastName.setLayoutParams(layoutParams);
        lastName.setText(regInfo.getLName());
        TextView tvPassword = new TextView(getActivity());
        tvPassword.setText(R.string.caption_password);
        tvPassword.setTextSize(20);
        tvPassword.setLayoutParams(layoutParams);
        EditText passwordLogin = createEditTextWithDefaultHint();
        InputFilter.LengthFilter filterPassword = new InputFilter.LengthFilter(128);
        passwordLogin.setFilters(new InputFilter[]{filterPassword});
        passwordLogin.setSingleLine(true);
        passwordLogin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordLogin.setLayoutParams(layoutParams);
        TextView tvNumberLogin = new TextView(getActivity());
        tvNumberLogin.setText(R.string.caption_number);
        tvNumberLogin.setTextSize(20);
        tvNumberLogin.setLayoutParams(layoutParams);
        EditText numberLogin = createEditTextWithDefaultHint();
        InputFilter.LengthFilter filterNumberLogin = new InputFilter.LengthFilter(128);
        numberLogin.setFilters(new InputFilter[]{filterNumberLogin});
        numberLogin.setSingleLine(true);
        // The number field starts as digits only. The federation types routed through
        // prepareDialogItemWithCustomInputType replace this with a text type.
        numberLogin.setInputType(InputType.TYPE_CLASS_NUMBER);
        numberLogin.setLayoutParams(layoutParams);
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        RegistrationType regType = regInfo.getRegType();
        // Inputs not added here stay detached but are still read on OK. Their values, such as
        // prefilled names or empty text, are copied into regInfo for every type.
        switch (regType) {
            // BPM shows two explanatory texts and the e-mail field without its label. BPM is not
            // in allowedByRegType, so this e-mail is not validated.
            case BPM:
                TextView tv = new TextView(getActivity());
                tv.setText(R.string.caption_enter_player_name);
                tv.setTextSize(20);
                tv.setPadding(16, 32, 16, 0);
                ll.addView(
                    tv,
                    layoutParams);

                TextView tv2 = new TextView(getActivity());
                tv2.setText(R.string.caption_can_be_changed_to_a_register);
                tv2.setTextSize(18);
                tv2.setPadding(16, 0, 16, 32);
                ll.addView(
                    tv2,
                    layoutParams);
                ll.addView(
                    Email,
                    layoutParams);
                break;
            // DBF, SBU and NBF keep the digits-only number field.
            case DBF:
                prepareRegistrationDialogItem(tvNumberLogin, numberLogin, ll, "Enter DBF member number:");
                break;
            case SBU:
                prepareRegistrationDialogItem(tvNumberLogin, numberLogin, ll, "Enter SBU member number:");
                break;
            case NBF:
                prepareRegistrationDialogItem(tvNumberLogin, numberLogin, ll, "Enter NBF member number:");
                break;
            // These federations accept letters as well, so the input type is changed before the
            // shared layout code runs.
            case ACBL:
                prepareDialogItemWithCustomInputType(tvNumberLogin, numberLogin, ll, "Enter ACBL member number:");
                break;
            case SBF:
                prepareDialogItemWithCustomInputType(tvNumberLogin, numberLogin, ll, "Enter SBF member number:");
                break;
            case IBF:
                prepareDialogItemWithCustomInputType(tvNumberLogin, numberLogin, ll, "Enter IBF member number:");
                break;
            case EBU:
                prepareDialogItemWithCustomInputType(tvNumberLogin, numberLogin, ll, "Enter EBU member number:");
                break;
            case TBF:
                prepareDialogItemWithCustomInputType(tvNumberLogin, numberLogin, ll, "Enter TBF member number:");
                break;
            case PBF:
                prepareDialogItemWithCustomInputType(tvNumberLogin, numberLogin, ll, "Enter PBF member number:");
                break;
            case HBF:
                prepareDialogItemWithCustomInputType(tvNumberLogin, numberLogin, ll, "Enter HBF member number:");
                break;
            case NEW_USER:
                ll.addView(
                    tvEmail,
                    layoutParams);
                ll.addView(
                    Email,
                    layoutParams);
                ll.addView(
                    tvFirstName,
                    layoutParams);
                ll.addView(
                    firstName,
                    layoutParams);
                ll.addView(
                    tvLastName,
                    layoutParams);
                ll.addView(
                    lastName,
                    layoutParams);
                break;
            case LOGIN:
                ll.addView(
                    tvEmail,
                    layoutParams);
                ll.addView(
                    Email,
                    layoutParams);
                ll.addView(
                    tvPassword,
                    layoutParams);
                ll.addView(
                    passwordLogin,
                    layoutParams);
                break;
            // Any type not listed above gets an empty layout and only a warning.
            default:
                Logger.warn("RegistrationType is " + regType);
                break;
        }

        ScrollView sv = new ScrollView(getActivity());
        sv.addView(ll);
        // Validation applies only to NEW_USER and LOGIN. The early return leaves the dialog open
        // only because onResume calls this listener directly from the button, bypassing
        // AlertDialog's own dismissing handler.
        okClickListener = (dialog, which) -> {
            if (allowedByRegType(regType) && !StringUtils.isValidEmail(Email.getText())) {
                Email.setError("The email isn't valid. Please enter a valid one");
                return;
            }
            regInfo.setEmail(Email.getText().toString());
            regInfo.setFName(firstName.getText().toString());
            regInfo.setLName(lastName.getText().toString());
            regInfo.setPassword(passwordLogin.getText().toString());
            regInfo.setNumberLogin(numberLogin.getText().toString());
            ((GameActivity) getActivity()).RegisterPlayer(regInfo, callback);
            // Dismissal comes after GameActivity has received the info and callback. The cast
            // requires the host activity to be a GameActivity.
            dialog.dismiss();
        };
        DialogInterface.OnClickListener cancelClickListener = (dialog, which) -> {
            Logger.dev("RegisterPlayerCancel");
            dialog.dismiss();
        };

        // A positive-button listener set on the builder would close the dialog after every click.
        // onResume therefore replaces the button's click handler.
        AlertDialog build = new CustomDialogBuilder(getActivity())
                .setTitle(regInfo.getTitle())
                .setView(sv)
                .setPositiveButton("OK", okClickListener)
            .setNegativeButton("Cancel", cancelClickListener)
                .create();
        // The dialog returned by customizeDialogDivider is the one shown. Its window can be null,
        // hence the check below.
        Dialog customizedDialog = utils.customizeDialogDivider(build);
        // Keep the keyboard hidden initially
        if(customizedDialog.getWindow() != null) customizedDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return customizedDialog;
    }

    /**
     * Only NEW_USER and LOGIN require a valid e-mail; every other type skips the check.
     */
    private boolean allowedByRegType(RegistrationType regType) {
        return regType == RegistrationType.NEW_USER || regType == RegistrationType.LOGIN;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getButton returns a button only once the dialog exists, which is why the handler is
        // replaced here rather than in onCreateDialog. Calling okClickListener directly skips the
        // automatic dismiss, so invalid input keeps the dialog visible.
        Dialog currentDialog = getDialog();
        ((AlertDialog)currentDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener(v -> okClickListener.onClick(currentDialog, DialogInterface.BUTTON_POSITIVE));
    }

    @NonNull
    private EditText createEditTextWithDefaultHint() {
        EditText newEditText= new EditText(getActivity());
        // The hint is white and shown at half the normal size, using a RelativeSizeSpan that
        // covers the whole hint text.
        newEditText.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        String hintTxt = getString(R.string.hint_click_to_show_keyboard);
        SpannableString ss1=  new SpannableString(hintTxt);
        RelativeSizeSpan rss0 = new RelativeSizeSpan(0.5f);
        ss1.setSpan(rss0, 0, hintTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        newEditText.setHint(ss1);
        return newEditText;
    }

    /**
     * The visible-password text type allows letters without suggestions while keeping the typed
     * characters visible.
     */
    private void prepareDialogItemWithCustomInputType(TextView dbfTitle, EditText numberLogin, LinearLayout ll, String title) {
        numberLogin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        prepareRegistrationDialogItem(dbfTitle, numberLogin, ll, title);
    }

    /**
     * Overwrites the label text, then adds the label and the field without the shared
     * LayoutParams.
     */
    private void prepareRegistrationDialogItem(TextView dbfTitle, EditText numberLogin, LinearLayout ll, String title) {
        dbfTitle.setText(title);
        ll.addView(dbfTitle);
        prepareInputField(numberLogin, ll);
    }

    /**
     * With zero width and weight 1, the field takes all remaining width. The clear button beside
     * it empties the field.
     */
    private void prepareInputField(EditText numberLogin, LinearLayout ll) {
        LinearLayout numLL = new LinearLayout(getActivity());
        numberLogin.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        numLL.addView(numberLogin);
        numLL.setOrientation(LinearLayout.HORIZONTAL);
        ImageButton clearNumberLoginButton = new ImageButton(getActivity());
        clearNumberLoginButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        clearNumberLoginButton.setImageResource(R.drawable.menu_cancel);
        numLL.addView(clearNumberLoginButton);
        clearNumberLoginButton.setOnClickListener(v -> numberLogin.setText(""));
        ll.addView(numLL);
    }
}
