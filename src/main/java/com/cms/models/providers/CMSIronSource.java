package com.cms.models.providers;

import android.app.Activity;

/**
 * Serves ironSource ads for its placement.
 */
public class CMSIronSource extends CMSNetworkProvider
{
    public CMSIronSource(String actionId, String placement)
    {
        super("ironsource", actionId, placement);
    }

    /**
     Starts the ironSource SDK; CMSMainNM calls it once per instance.
     */
    public void init(Activity mActivity)
    {
        mSdk.init(mActivity);
    }
}
