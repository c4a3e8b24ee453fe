package com.cms.models.providers;

/**
 * Serves the CMS server's WB house ads.
 */
public class CMSWBAdsProvider extends CMSHouseAdsProvider
{
    public CMSWBAdsProvider(String actionId)
    {
        super(actionId);
    }
}
