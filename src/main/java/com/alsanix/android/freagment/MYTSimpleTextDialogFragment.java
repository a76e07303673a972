package com.alsanix.android.freagment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.alsanix.android.app537.R;

/**
 * Message-only dialog with no buttons, so it closes only by being cancelled.
 */
public class MYTSimpleTextDialogFragment extends DialogFragment {
  private static final String MESSAGE = "MESSAGE";
  private static final String TITLE = "TITLE";
  private String mMessage;
  private String mTitle;

  /**
   * Factory method for creating a new instance for this fragment. Callers should use the {@link
   * DialogFragment#show} method to display the dialog.
   *
   * @param message the message to display in the alert
   * @param title   the title of the dialog
   * @return a new instance of MYTSimpleTextDialogFragment
   */
  public static MYTSimpleTextDialogFragment newInstance(String message, String title) {
    // Values go into the arguments Bundle so they are restored when the fragment is recreated.
    MYTSimpleTextDialogFragment simpleTextDialogFragment = new MYTSimpleTextDialogFragment();
    Bundle b = new Bundle();
    b.putString(MESSAGE, message);
    b.putString(TITLE, title);
    simpleTextDialogFragment.setArguments(b);
    return simpleTextDialogFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mMessage = getArguments().getString(MESSAGE);
    mTitle = getArguments().getString(TITLE);
    // The instance is retained across configuration changes, so the message and title are kept.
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
    return ad;
  }

  /**
   * AlertDialog's constructor is protected, so a subclass is needed to create one directly.
   */
  static class ThemedAlertDialog extends AlertDialog {
    public ThemedAlertDialog(Context context) {
      super(context);
    }
  }
}
