/*
 * Offers Twitter as a share target. It is listed only when both the twitter_key and twitter_secret
 * string resources are non-empty, and sharing starts TwitterActivity with the entity under the
 * "shareEntity" extra.
 */
package com.brinetec.key6b8903fa.social.twitter;

import android.app.Activity;
import android.content.Intent;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.social.ShareEntity;
import com.brinetec.key6b8903fa.social.ShareProviderIntf;

public class ShareProviderTwitter implements ShareProviderIntf
{
	private Activity mActivity = null;
	
	public ShareProviderTwitter(Activity activity)
	{
		super();
		mActivity = activity;
	}
	
	@Override
	public boolean canShowInList()
	{
		String twitterKey = mActivity.getString(R.string.twitter_key);
		String twitterSecret = mActivity.getString(R.string.twitter_secret);
		// Both values are required because TwitterActivity builds its OAuth consumer from this key
		// and secret.
		return twitterKey != null && !twitterKey.equals("") && twitterSecret != null && !twitterSecret.equals("");
	}

	@Override
	public String getName()
	{
		return "Twitter";
	}

	@Override
	public void share(Activity activity, ShareEntity shareEntity)
	{
		Intent i = new Intent(activity, TwitterActivity.class);
		i.putExtra("shareEntity", shareEntity);
		activity.startActivity(i);
	}

	@Override
	public int getIconResource()
	{
		return R.drawable.icon_twitter;
	}

}
