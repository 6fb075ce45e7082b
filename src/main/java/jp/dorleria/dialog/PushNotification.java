/*
 * Fills a caller-supplied banner layout from a PushNotificationData and makes it clickable. A tap
 * hides the banner and starts Authentication with the push's extras, a push flag and the account
 * type. The banner slides in only when it is not already visible, so a second push while it shows
 * just replaces the text and the tap target.
 */
package jp.dorleria.dialog;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.dorleria.Authentication;
import jp.dorleria.messageshandling.PushNotificationData;
import jp.dorleria.uitems.SlideAnimation;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

/**
 * The banner a chat screen shows for a push from another talk; a tap opens that talk.
 */
public class PushNotification {

	public static void show(final int accType, final Activity activity, final RelativeLayout banner,
			final PushNotificationData data) {
		TextView tvSender = (TextView) banner.findViewById(R.id.tvPushSender);
		TextView tvMessage = (TextView) banner.findViewById(R.id.tvPushMessage);
		if (tvSender != null) {
			// A null or empty sender name leaves the sender line blank instead of a lone ":"; a
			// name such as "Sales" shows as "Sales:".
			tvSender.setText(TextUtils.isEmpty(data.getSenderName()) ? "" : data.getSenderName() + ":");
		}
		if (tvMessage != null) {
			tvMessage.setText(data.getMessage());
		}
		// Set again on every call, so a tap opens the latest push's talk, not the first one shown.
		banner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				banner.setVisibility(View.GONE);
				// Authentication gets the whole push bundle plus "push_intent" and "cflag", the
				// account type passed in here.
				Intent intent = new Intent(activity, Authentication.class);
				intent.putExtras(data.getExtras());
				intent.putExtra("push_intent", true);
				intent.putExtra("cflag", accType);
				activity.startActivity(intent);
			}
		});
		if (banner.getVisibility() != View.VISIBLE) {
			banner.setVisibility(View.VISIBLE);
			DranoRelApp.startSlideAnimation(SlideAnimation.Direction.FROM_TOP, banner);
		}
	}
}
