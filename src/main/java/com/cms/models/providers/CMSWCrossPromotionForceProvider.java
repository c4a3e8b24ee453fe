package com.cms.models.providers;

/**
 * Serves the CMS server's forced cross-promotion ads, offered only with options from the server.
 */
public class CMSWCrossPromotionForceProvider extends CMSHouseAdsProvider
{
    public CMSWCrossPromotionForceProvider(String actionId)
    {
        super(actionId);
    }
}
