package com.brinetec.key6b8903fa.social;

import android.app.Activity;

/**
 * A service the user can share to (Facebook, Twitter), offered by MMDSocializer.
 */
public interface ShareProviderIntf {
	/** True when the app is configured for this provider. */
	public boolean canShowInList();

	public String getName();

	public int getIconResource();

	public void share(Activity activity, ShareEntity shareEntity);
}
