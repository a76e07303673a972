package com.alsanix.android.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.alsanix.android.app537.R;

public class IntentBuilder {

	/**
	 * Shows "© OpenStreetMap contributors" in the text view, with the name in white, and makes a
	 * click open the OpenStreetMap copyright page.
	 */
	public static void buildCopyrightIntentForTextView(TextView textView) {
		final Context context = textView.getContext();

		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append("©");
		// start and stop bracket only the R.string.openstreetmap text, which sits between the ©
		// sign and the space.
		int start = builder.length();
		builder.append(context.getString(R.string.openstreetmap));
		int stop = builder.length();
		builder.append(" ");
		builder.append(context.getString(R.string.contributors));
		// EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the white span.
		builder.setSpan(new ForegroundColorSpan(Color.WHITE), start, stop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(builder);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://www.openstreetmap.org/copyright";
				// Opens the page in whichever app handles the view intent, started from the text
				// view's context.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}
}
