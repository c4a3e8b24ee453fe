package com.cms.models.providers;

import android.app.Activity;

import com.cms.CMSMainNM;

import java.util.List;

/**
 * Serves Unity Ads for its placement, or CMSMainNM.defaultUnityZone when it has none.
 * CMSMainNM.unityVideoRewardIsPlaying is true while its rewarded video plays.
 */
public class CMSUnityAdsProvider extends CMSNetworkProvider
{
    public CMSUnityAdsProvider(String actionId, String placement)
    {
        super("unity", actionId, placement != null ? placement : CMSMainNM.defaultUnityZone);
    }

    /**
     Starts the Unity SDK for every Unity placement of the config.
     */
    public void configureAllPlacemnet(List<String> placements, Activity mActivity)
    {
        mSdk.init(mActivity);
    }

    @Override
    public void onAdEvent(String placement, String event)
    {
        super.onAdEvent(placement, event);
        if (placement.equals(mPlacement) && mAdType == 3)
        {
            CMSMainNM.unityVideoRewardIsPlaying = event.equals("shown");
        }
    }
}
