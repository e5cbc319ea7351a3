/*
 * Builds the bar from the messagebar layout into the activity's content frame and wires its button
 * on each show call. Reusing a shared bar means a new message replaces the old one's text, icon
 * and listener instead of stacking a second bar.
 */
package com.brirevio.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirevio.R;

/**
 * A bar at the bottom of the activity's content with a message and a button; the button hides it
 * and calls the listener, when there is one. An own bar is new for each message; the others share
 * the bar already on screen.
 */
public class MessageBar {

	public interface OnMessageClickListener {
		public void onMessageClick();
	}

	private final Activity activity;
	private final boolean isOwn;

	public MessageBar(Activity activity, boolean isOwn){
		this.activity = activity;
		this.isOwn = isOwn;
	}

	public void show(String message, String buttonText, int icon, final OnMessageClickListener listener){
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View bar = isOwn ? null : content.findViewById(R.id.messageBar);
		if(bar == null)
			bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
		else
			content.removeView(bar);
		// Removing and re-adding moves a reused bar to the end of the content, so it draws above
		// views added since.
		content.addView(bar);

		TextView messageView = (TextView) bar.findViewById(R.id.mbMessage);
		messageView.setText(message);
		// -1 means no icon; 0 tells setCompoundDrawables to clear the left drawable.
		messageView.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);

		final View shownBar = bar;
		TextView button = (TextView) bar.findViewById(R.id.mbButton);
		button.setText(buttonText);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bar is hidden, not removed, so the next shared show finds and reuses it.
				shownBar.setVisibility(View.GONE);
				if(listener != null)
					listener.onMessageClick();
			}
		});
		bar.setVisibility(View.VISIBLE);
	}
}
