/*
 * Builds and starts system intents that invite friends by email or SMS, filling the body from a
 * string resource formatted with the current user's username. Onboarding invites log a tracking
 * event first. When no app can handle the intent, a short toast is shown instead.
 */
package com.ixretro.components.social;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.v2.R;

public class Invite {
	
	/** Invite friends via email */
	public static void sendEmail(final Context context, final String email, boolean isOnboarding) {
		if (isOnboarding)
			SYState.trackEvent(context, "InviteOnboarding", "EmailInvitesSend", "0");
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("message/rfc822");
		// With a null address the mail opens with no recipient, and the user picks one.
		if (email != null) {
			i.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { email });
		}
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Join me on IxreTro");
		i.putExtra(android.content.Intent.EXTRA_TEXT,
				String.format(context.getResources().getString(R.string.default_email), UserState.getUser(context).getUsername()));
		try {
			context.startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context,
					"There are no email clients installed.", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/** Invite friends via sms */
	public static void sendSMS(final Context context, final String phone, boolean isOnboarding) {
		// Delegates to the message overload with the default invite text.
		sendSMS(context, phone, String.format(context.getResources().getString(R.string.default_sms), UserState.getUser(context).getUsername()), isOnboarding);
	}
	
	/** Send an sms with a specific message */
	public static void sendSMS(final Context context, final String phone, final String message, boolean isOnboarding) {
		if (isOnboarding)
			SYState.trackEvent(context, "InviteOnboarding", "TextInvitesSend", "0");
		try {
			String url = "smsto:";
			// Only digits are kept, so a number such as "(555) 123-4567" becomes
			// "smsto:5551234567"; with a null phone the URI is just "smsto:".
			if (phone != null)
				url += phone.replaceAll("\\D", "");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.putExtra("sms_body", message);
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, "We didn't detect the ability to send SMS.", Toast.LENGTH_SHORT).show();
		}
	}
	
}
