package com.cms.models.providers;

/**
 * Serves AdMob ads for its placement.
 */
public class CMSAdMobProvider extends CMSNetworkProvider
{
    public CMSAdMobProvider(String actionId, String placement)
    {
        super("admob", actionId, placement);
    }
}
