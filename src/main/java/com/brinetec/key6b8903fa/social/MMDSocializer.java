/*
 * Offers a share menu and routes the chosen entry. All state is static: init builds the providers
 * for one activity and records it in providersActivity, and share rebuilds them when another
 * activity shares. The open dialog and its activity are kept so onDestroy can dismiss it. share
 * lists the providers whose canShowInList is true and adds a last entry for the device's own share
 * sheet. On a click it hands a ShareEntity to the chosen provider or to shareWithDevice.
 */
package com.brinetec.key6b8903fa.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.model.Utils;
import com.brinetec.key6b8903fa.social.facebook.ShareProviderFacebook;
import com.brinetec.key6b8903fa.social.twitter.ShareProviderTwitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares an item: offers the share providers the app is configured for (Facebook, Twitter), plus the device's own
 * share options, and hands the item to the one chosen.
 */
public class MMDSocializer {
	private static List<ShareProviderIntf> providers = new ArrayList<ShareProviderIntf>();
	private static Activity providersActivity = null;	// Activity the providers were made for.
	private static AlertDialog shareDialog = null;
	private static Activity shareDialogActivity = null;

	// Makes the share providers for the activity that shares.
	public static void init(Context context) {
		providers.clear();
		providersActivity = null;
		// A context that is not an activity leaves no providers, so the menu then offers only the
		// device's share options.
		if (!(context instanceof Activity)) {
			Log.e(Utils.LOG_ID, "MMDSocializer.init(): sharing needs an activity");
			return;
		}
		providersActivity = (Activity) context;
		providers.add(new ShareProviderFacebook(providersActivity));
		providers.add(new ShareProviderTwitter(providersActivity));
	}

	public static void onCreate(Activity activity, Bundle savedInstanceState) {
		// Nothing to restore: the providers are made when sharing.
	}

	public static void onResume(Activity activity) {
		// Nothing to resume: the providers keep no session between shares.
	}

	public static void onPause(Activity activity) {
		// Nothing to pause: a share in progress goes on in the provider's own activity.
	}

	public static void onDestroy(Activity activity) {
		// Only the dialog and providers belonging to the activity being destroyed are dropped, so
		// another activity's open menu survives and no dialog outlives the activity that shows it.
		if (shareDialog != null && shareDialogActivity == activity) {
			shareDialog.dismiss();
			shareDialog = null;
			shareDialogActivity = null;
		}
		if (providersActivity == activity) {
			providers.clear();
			providersActivity = null;
		}
	}

	public static void share(final Activity activity, String title, String url, String comment) {
		final ShareEntity shareEntity = new ShareEntity(title, url, comment);
		// There is nothing to share only when title and url are both empty; a comment alone
		// doesn't count.
		if (shareEntity.title.equals("") && shareEntity.url.equals("")) {
			new AlertDialog.Builder(activity).setMessage(R.string.mmdsoc_no_content_to_share)
					.setPositiveButton(R.string.done, null).show();
			return;
		}
		if (providersActivity != activity) {
			init(activity);
		}

		final List<ShareProviderIntf> available = new ArrayList<ShareProviderIntf>();
		List<String> names = new ArrayList<String>();
		// names and available grow in the same loop, so row i of the menu is available.get(i) and
		// the extra row at index available.size() is the device option. The icon lookup and the
		// click handler both rely on that order.
		for (ShareProviderIntf provider : providers) {
			if (provider.canShowInList()) {
				available.add(provider);
				names.add(provider.getName());
			}
		}
		names.add(activity.getString(R.string.mmdsoc_more_options));
		Log.v(Utils.LOG_ID, "MMDSocializer: sharing '" + shareEntity.title + "' with " + names);

		final float density = activity.getResources().getDisplayMetrics().density;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item,
				android.R.id.text1, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				int icon = (position < available.size()) ? available.get(position).getIconResource() : R.drawable.icon_share;
				tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
				// Icon padding is 10 density-independent pixels, which is 20 pixels on a screen of
				// density 2.
				tv.setCompoundDrawablePadding((int) (10 * density));
				return v;
			}
		};

		shareDialog = new AlertDialog.Builder(activity).setTitle(R.string.share)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						shareDialog = null;
						shareDialogActivity = null;
						if (which < available.size()) {
							Log.v(Utils.LOG_ID, "MMDSocializer: sharing with " + available.get(which).getName());
							available.get(which).share(activity, shareEntity);
						} else {
							shareWithDevice(activity, shareEntity);
						}
					}
				}).create();
		shareDialogActivity = activity;
		shareDialog.show();
	}

	// The device's own share options (mail, messages, other apps).
	private static void shareWithDevice(Activity activity, ShareEntity shareEntity) {
		// The text is the title and url separated by a space, with the comment on its own line
		// first when present. For example, comment Look, title News and url U give Look, a
		// newline, then News U.
		String text = shareEntity.title + " " + shareEntity.url;
		if (!shareEntity.comment.equals(""))
			text = shareEntity.comment + "\n" + text;
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, shareEntity.title);
		send.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)));
	}
}
