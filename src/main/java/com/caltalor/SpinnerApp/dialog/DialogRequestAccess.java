/*
 * Asks for a password in a non-cancelable AlertDialog and calls Callback.accessGranted when the
 * entry matches a value derived from the device id. Instances come from the nested Builder, which
 * copies the optional title, content and callback. show inflates the view and displays the dialog.
 * Both buttons route through one listener, which checks the password only for the positive button.
 */
package com.caltalor.SpinnerApp.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.caltalor.SpinnerApp.R;

public class DialogRequestAccess implements Dialog
{

  private EditText            etPass;
  private String              title;
  private String              content;
  private Context             context;
  private Callback            callback;
  private String              deviceId;

  /**
   * The dialog is dismissed for both buttons, so a wrong password ends with a toast rather than a
   * retry.
   */
  private DialogInterface.OnClickListener listener = (dialog, which) -> {

    if (which == DialogInterface.BUTTON_POSITIVE)
    {
      checkPassword();
    }
    dialog.dismiss();
  };

  public void setCallback(final Callback callback)
  {
    this.callback = callback;
  }

  public void setTitle(final String title)
  {
    this.title = title;
  }

  public void setContent(final String content)
  {
    this.content = content;
  }

  /**
   * Private, so instances are made only through Builder.
   */
  private DialogRequestAccess(final Context context, final String deviceId)
  {
    this.context = context;
    this.deviceId = deviceId;
  }

  /**
   * Must run after show, because etPass is assigned there.
   */
  private void checkPassword()
  {
    // Password is the device id followed by the digits after the first dot of the version
    String bd = "8.58";
    // indexOf returns 1 for this literal, so substring(2, 4) keeps the two characters at indexes 2
    // and 3.
    bd = bd.substring(bd.indexOf('.') + 1, 4);
    final String password = deviceId + bd;
    final String tests = etPass.getText().toString();
    // The comparison is exact and case sensitive; any mismatch goes to showError.
    if (!TextUtils.isEmpty(tests) && password.equals(tests))
    {
      callback.accessGranted();
      return;
    }
    showError();
  }

  private void showError()
  {
    Toast.makeText(context, "Password is not correct", Toast.LENGTH_SHORT).show();
  }

  @SuppressLint("InflateParams")
  @Override
  public void show()
  {
    final View v = LayoutInflater.from(context).inflate(R.layout.dialog_request_password, null, false);
    etPass = (EditText) v.findViewById(R.id.et_password);
    final TextView tv = (TextView) v.findViewById(R.id.tv_content);
    // Without content, the layout's own text stays.
    if (content != null)
      tv.setText(content);

    final AlertDialog.Builder builder = new CustomDialogBuilder(context)
                                          .setView(v);
    // Falls back to a fixed prompt when no title was set.
    if(title != null)
      builder.setTitle(title);
    else
      builder.setTitle("Please enter password");

    builder.setCancelable(false)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .create()
              .show();
  }

  /**
   * Returns null until show has been called.
   */
  public EditText getEditText()
  {
    return etPass;
  }


  public interface Callback
  {
    void accessGranted();
  }

  public static class Builder
  {

    private Context context;
    private Callback callback;
    private String   title;
    private String   content;
    /**
     * Passed to the dialog's constructor as its device id, which becomes the prefix of the
     * expected entry.
     */
    private String   password;

    public Builder(final Context context, final String password)
    {
      this.context = context;
      this.password = password;
    }

    public Builder withPositiveCallback(Callback callback)
    {
      this.callback = callback;
      return this;
    }
    public Builder withTitle(String title)
      {
        this.title = title;
        return this;
      }

    public Builder withContent(String content)
    {
      this.content = content;
      return this;
    }

    /**
     * A null title, content or callback is not copied, so the dialog keeps its own defaults.
     */
    public DialogRequestAccess build()
    {
      final DialogRequestAccess dialog = new DialogRequestAccess(context, password);
      if (callback != null)
        dialog.setCallback(callback);
      if (title != null)
          dialog.setTitle(title);
      if (content != null)
        dialog.setContent(content);
      return dialog;
    }
  }

}
