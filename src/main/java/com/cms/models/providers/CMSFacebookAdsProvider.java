package com.cms.models.providers;

/**
 * Serves Audience Network ads for its placement.
 */
public class CMSFacebookAdsProvider extends CMSNetworkProvider
{
    public CMSFacebookAdsProvider(String actionId, String placement)
    {
        super("facebook", actionId, placement);
    }
}
