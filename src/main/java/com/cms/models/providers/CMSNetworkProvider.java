/*
 * Adapts an external ad SDK to the provider model. load records the activity and type, starts the
 * SDK and requests the format for that type. The SDK's events then set the ready answer or post
 * show, reward and close. Events count only for this provider's placement and only after a load of
 * the current type has started. clear stops listening, so later events no longer reach it.
 */
package com.cms.models.providers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cms.models.ads.CMSAd;

import org.json.JSONObject;

import java.util.Collections;

import adsdk.AdNetwork;

/**
 * The base of the ad-network providers. It drives its network's SDK for its placement and listens
 * to the SDK's events for all placements until unregisterReceiver.
 */
public abstract class CMSNetworkProvider extends CMSProvider implements AdNetwork.Listener
{
    /**
     * The SDK's ad format for each action type.
     */
    private static final String[] FORMATS = {null, "banner", "interstitial", "rewarded", "native", null, "interstitial", "interstitial"};
    protected final AdNetwork mSdk;
    private Activity mActivity;
    /**
     * The type of the latest load. Every event is read against it, so a provider handles one type
     * at a time.
     */
    protected int mAdType;

    public CMSNetworkProvider(String network, String actionId, String placement)
    {
        super(actionId, placement);
        mSdk = AdNetwork.get(network);
        mSdk.addListener(this);
    }

    @Override
    public void load(Activity mActivity, int adType)
    {
        this.mActivity = mActivity;
        mAdType = adType;
        loadStarted(adType);
        mSdk.init(mActivity);
        // The format is looked up by action type, so types 6 and 7 both request "interstitial" and
        // type 5 requests null.
        mSdk.load(mActivity, mPlacement, FORMATS[adType]);
    }

    @Override
    public void onAdEvent(String placement, String event)
    {
        // For example, a "loaded" event for another placement, or one that arrives before any load
        // of mAdType, is ignored.
        if (mPlacement == null || !mPlacement.equals(placement) || !isLoadedForAdType(mAdType))
        {
            return;
        }
        switch (event)
        {
            case "loaded":
                loadFinished(mAdType, true);
                break;
            case "failed":
                loadFinished(mAdType, false);
                break;
            case "shown":
                sendMessage("show");
                break;
            case "rewarded":
                sendMessage("reward");
                break;
            case "closed":
                fullScreenClosed(mActivity, mAdType);
                break;
        }
    }

    @Override
    public boolean show(Activity mActivity, int adType)
    {
        // Stored so a later "closed" event reloads in this activity.
        this.mActivity = mActivity;
        return isReadyForAdType(adType) && mSdk.show(mActivity, mPlacement);
    }

    @Override
    public ViewGroup getBanner(Activity mActivity)
    {
        View mBanner = isReadyForAdType(1) ? mSdk.banner(mActivity, mPlacement) : null;
        if (mBanner == null)
        {
            return null;
        }
        FrameLayout mLayout = new FrameLayout(mActivity);
        mLayout.addView(mBanner);
        return mLayout;
    }

    @Override
    public CMSAd getNativeAd(Activity mActivity)
    {
        String text = isReadyForAdType(4) ? mSdk.nativeText(mPlacement) : null;
        if (text == null)
        {
            return null;
        }
        // The ad has only a title. Its image and link stay null, so opening it does nothing.
        CMSAd mAd = new CMSAd(new JSONObject(Collections.singletonMap("title", text)));
        mAd.setForActionId(mActionId);
        return mAd;
    }

    public void unregisterReceiver()
    {
        mSdk.removeListener(this);
    }

    @Override
    public void clear()
    {
        super.clear();
        unregisterReceiver();
    }
}
