package com.cms.models.providers;

/**
 * Serves the CMS server's cross-promotion ads.
 */
public class CMSWCrossPromotionProvider extends CMSHouseAdsProvider
{
    public CMSWCrossPromotionProvider(String actionId)
    {
        super(actionId);
    }
}
