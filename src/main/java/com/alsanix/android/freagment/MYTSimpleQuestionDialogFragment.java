package com.alsanix.android.freagment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.alsanix.android.app537.R;

/**
 * Yes/no dialog. The positive button reports the request code to the host activity, and the No
 * button only dismisses.
 */
public class MYTSimpleQuestionDialogFragment extends DialogFragment {
  private static final String MESSAGE = "MESSAGE";
  private static final String TITLE = "TITLE";
  private static final String POSITIVE_STRING = "POSITIVE_STRING";
  private static final String REQUEST_CODE = "REQUEST_CODE";
  private String mMessage;
  private String mTitle;
  private String mPositiveString;
  private int mRequestCode;
  private QuestionButtonClickListener mQuestionButtonClickListener;

  /**
   * Factory method for creating a new instance for this fragment. Callers
   * should use the {@link android.support.v4.app.DialogFragment#show} method
   * to display the dialog. The host Activity must implement {@link QuestionButtonClickListener};
   * it will get a call back when the positive button is pressed.
   *
   * @param message  the message to display in the alert
   * @param title    the title of the dialog
   * @param positive The string that will be displayed for the positive button.
   * @param code     When the other Activity responds to the method, Use this code to
   *                 identify it.
   * @return a new instance of MYTSimpleQuestionDialogFragment
   */
  public static MYTSimpleQuestionDialogFragment newInstance (
      String message,
      String title,
      String positive,
      int code) {
    // Values go into the arguments Bundle so they are restored when the fragment is recreated.
    MYTSimpleQuestionDialogFragment simpleQuestionDialogFragment = new MYTSimpleQuestionDialogFragment();
    Bundle b = new Bundle();
    b.putString(MESSAGE, message);
    b.putString(TITLE, title);
    b.putString(POSITIVE_STRING, positive);
    b.putInt(REQUEST_CODE, code);
    simpleQuestionDialogFragment.setArguments(b);
    return simpleQuestionDialogFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getArguments() is null unless newInstance was used, and this line then throws.
    mMessage = getArguments().getString(MESSAGE);
    mTitle = getArguments().getString(TITLE);
    mPositiveString = getArguments().getString(POSITIVE_STRING);
    mRequestCode = getArguments().getInt(REQUEST_CODE);
    // The instance is retained across configuration changes, so these fields survive. The listener
    // is still re-read from each new activity in onActivityCreated.
    setRetainInstance(true);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    ThemedAlertDialog ad = new ThemedAlertDialog(getActivity());
    View v = getActivity().getLayoutInflater().inflate(R.layout.simple_text_dialog_fragment_layout,
        null);
    ((TextView) v.findViewById(R.id.message_textview)).setText(mMessage);
    ad.setView(v);

    ad.setTitle(mTitle);

    ad.setButton(
        AlertDialog.BUTTON_POSITIVE,
        mPositiveString,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int arg) {
            // By the time the user can click, onActivityCreated has set the listener.
            mQuestionButtonClickListener.positiveButtonClicked(mRequestCode);
          }
        });

    // Set the No button
    ad.setButton(
        AlertDialog.BUTTON_NEGATIVE,
        getString(R.string.no),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int arg) {
            dialog.dismiss();
          }
        });
    return ad;
  }

  /**
   * Implemented by the Activity that creates this fragment to get a
   * callback when the positive button is pressed.
   */
  public interface QuestionButtonClickListener {
    /**
     * Called when the positive button is clicked
     *
     * @param code the request code that has come with the request
     */
    void positiveButtonClicked(int code);
  }

  /**
   * AlertDialog's constructor is protected, so a subclass is needed to create one directly.
   */
  static class ThemedAlertDialog extends AlertDialog {
    public ThemedAlertDialog(Context context) {
      super(context);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Throws ClassCastException if the host activity does not implement
    // QuestionButtonClickListener.
    mQuestionButtonClickListener = (QuestionButtonClickListener) getActivity();
  }
}
