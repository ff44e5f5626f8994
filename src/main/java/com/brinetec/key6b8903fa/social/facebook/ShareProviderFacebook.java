/*
 * Offers Facebook as a share target: it is listed only when the facebook_app_id string resource is
 * non-empty, and sharing launches FacebookActivity with the entity under the "shareEntity" extra.
 */
package com.brinetec.key6b8903fa.social.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;
import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.social.ShareEntity;
import com.brinetec.key6b8903fa.social.ShareProviderIntf;

public class ShareProviderFacebook implements ShareProviderIntf
{
	private static Session session = null;
	private Activity mActivity = null;

	public ShareProviderFacebook(Activity activity)
	{
		super();
		mActivity = activity;
	}
	
	@Override
	public boolean canShowInList()
	{
		String fbAppID = mActivity.getString(R.string.facebook_app_id);
		// An empty app id keeps this provider out of the list.
		return fbAppID != null && !fbAppID.equals("");
	}

	@Override
	public String getName()
	{
		return "Facebook";
	}

	public void share(Activity activity, ShareEntity shareEntity)
	{
		Intent i = new Intent(activity, FacebookActivity.class);
		i.putExtra("shareEntity", shareEntity);
		// Uses the activity passed to share, not the one given to the constructor.
		activity.startActivity(i);
	}

	@Override
	public int getIconResource()
	{
		return R.drawable.icon_facebook;
	}

}
