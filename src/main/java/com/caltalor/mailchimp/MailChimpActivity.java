/*
 * Collects a mail subscription form (e-mail, first name, surname, two newsletter check boxes and a
 * contact-by-mail radio button) and submits it. onCreate binds the views and pre-fills mail and
 * name from the launching Intent. onClick checks that the mail is not blank, hides the form behind
 * a progress view, puts the field values into a MailChimpParamsBuilder and hands that to a
 * MailChimpServiceImpl. The service reports back through this activity's success or error method,
 * and each of these restores the form and shows the message as a toast.
 */
package com.caltalor.mailchimp;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.caltalor.SpinnerApp.R;

public class MailChimpActivity extends AppCompatActivity implements View.OnClickListener, Callback {

    /**
     * Intent extra keys that initEditTexts reads to pre-fill the mail and first-name fields.
     * Whoever launches this activity puts the values under these keys.
     */
    public static final String NAME = "name";
    public static final String EMAIL = "email";

    private EditText etName;
    private EditText etSurname;
    private EditText etMail;
    private CheckBox chNewsEng;
    private CheckBox chNyhedsbrev;
    private RadioButton rbContactYes;
    private View progress;
    private View allContent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mailchimp);
        // Views must be bound here before setProgress or onClick touch them. initEditTexts also
        // applies the Intent extras at this point.
        initEditTexts();
        initRadioButtons();
        initCheckBoxes();
        progress = findViewById(R.id.progress_bar);
        allContent = findViewById(R.id.scroll_view);
        View btSubscribe = findViewById(R.id.bt_subscribe);
        btSubscribe.setOnClickListener(this);
    }

    private void initCheckBoxes() {
        chNewsEng = findViewById(R.id.ch_news_eng);
        chNyhedsbrev = findViewById(R.id.ch_nyhedsbrev);
    }

    private void initRadioButtons() {
        rbContactYes = findViewById(R.id.rb_contact_yes);
    }

    private void initEditTexts() {
        Intent intent = getIntent();
        String email = intent.getStringExtra(EMAIL);
        String name = intent.getStringExtra(NAME);
        etMail = findViewById(R.id.et_mail);
        // Only a non-empty extra overwrites the field, so a missing or empty extra leaves the
        // layout's own text in place.
        if(!TextUtils.isEmpty(email)) etMail.setText(email);
        etName = findViewById(R.id.et_name);
        if(!TextUtils.isEmpty(name)) etName.setText(name);
        etSurname = findViewById(R.id.et_surname);
    }

    @Override
    public void onClick(View v) {
        // A blank mail stops here with a toast, before the form is hidden. No format check is made
        // on the address.
        if(!isMailValid()) return;
        // The form stays hidden until success or error calls setProgress(false).
        setProgress(true);
        String mail = etMail.getText().toString();
        String name = etName.getText().toString();
        String surname = etSurname.getText().toString();
        boolean englishNewsletter = chNewsEng.isChecked();
        boolean nyhedsbrev = chNyhedsbrev.isChecked();
        boolean contactMail = rbContactYes.isChecked();

        ParamsBuilder paramsBuilder = new MailChimpParamsBuilder(mail)
                .name(name)
                .surname(surname)
                .englishNewsletter(englishNewsletter)
                .nyhedsbrev(nyhedsbrev)
                .contactByMail(contactMail);
        // Each click builds a new service. addSubscriber returns at once, and the result arrives
        // later on the UI thread through success or error.
        MailChimpService service = new MailChimpServiceImpl(this, paramsBuilder);
        service.addSubscriber(this);
    }

    private boolean isMailValid() {
        String mail = etMail.getText().toString();
        if(TextUtils.isEmpty(mail)) {
            showToast("Blank email address");
            return false;
        }
        return true;
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void success(String msg) {
        setProgress(false);
        showToast(msg);
    }

    @Override
    public void error(String msg) {
        setProgress(false);
        showToast(msg);
    }

    /**
     * true shows the progress view and removes the whole scroll view, and false does the reverse,
     * so exactly one of the two is visible.
     */
    private void setProgress(boolean visible) {
        allContent.setVisibility(visible ? View.GONE : View.VISIBLE);
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
