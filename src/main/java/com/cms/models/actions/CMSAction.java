package com.cms.models.actions;

import android.app.Activity;
import android.view.ViewGroup;

import com.cms.helpers.messages.CMSMainMessageHandler;
import com.cms.helpers.messages.CMSObserver;
import com.cms.models.ads.CMSAd;
import com.cms.models.message.CMSMainMessage;
import com.cms.models.providers.CMSProvider;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One configured ad slot. Action types: 1 banner, 2 interstitial, 3 video reward, 4 native, 6 start
 * interstitial, 7 exit interstitial. It listens on the bus for its providers' answers and sends
 * CMSMainNM the ready and not-ready messages of its type.
 */
public class CMSAction implements CMSObserver
{
    private final String mId;
    private final int mType;
    private final boolean mCanDisable;
    private final Map<String, CMSProvider> mProviders = new LinkedHashMap<>();

    public CMSAction(String id, int type, boolean canDisable)
    {
        mId = id;
        mType = type;
        mCanDisable = canDisable;
        CMSMainMessageHandler.getInstance().register(this);
    }

    public int getType()
    {
        return mType;
    }

    public boolean isCanDisable()
    {
        return mCanDisable;
    }

    /**
     @return the providers by name, in the config's order
     */
    public Map<String, CMSProvider> getProviders()
    {
        return mProviders;
    }

    @Override
    public void receiveNotification(Object notification)
    {
        if (!(notification instanceof CMSProvider) || !mProviders.containsValue(notification))
        {
            return;
        }
        CMSProvider mProvider = (CMSProvider) notification;
        boolean ready = mProvider.isReadyForAdType(mType);
        boolean noneReady = !ready && actionLoaded() && !adTypeReady();
        switch (mType)
        {
            case 1:
                sendStatus(ready, noneReady, "bannerReady", "bannerNotReady");
                break;
            case 3:
                sendStatus(ready, noneReady, "vieorReady", "videorUNReady");
                break;
            case 4:
                sendStatus(ready, noneReady, "nativeADAVail", "nativeADunAVail");
                break;
            case 6:
                // The start action loads one provider at a time and reports each once.
                if (!mProvider.isAlreadySubmitStatusForStartAction())
                {
                    mProvider.setAlreadySubmitStatusForStartAction(true);
                    sendStatus(ready, !ready, "startInterstitialReady", nextAddProvider() != null ? "startInterstitialProvLoad" : "startInterstitialUNReady");
                }
                break;
        }
    }

    private void sendStatus(boolean ready, boolean notReady, String readyMessage, String notReadyMessage)
    {
        if (ready || notReady)
        {
            CMSMainMessageHandler.getInstance().sendNotification(new CMSMainMessage(ready ? readyMessage : notReadyMessage, mId));
        }
    }

    public void unregisterReceiver()
    {
        CMSMainMessageHandler.getInstance().unregister(this);
    }

    public void clear()
    {
        for (CMSProvider mProvider : mProviders.values())
        {
            mProvider.clear();
        }
        mProviders.clear();
    }

    /**
     @return true when a provider has an ad of this action's type
     */
    public boolean adTypeReady()
    {
        return readyProvider() != null;
    }

    /**
     @return true when every provider has answered for this action's type
     */
    public boolean actionLoaded()
    {
        for (CMSProvider mProvider : mProviders.values())
        {
            if (!mProvider.hasAnsweredForAdType(mType))
            {
                return false;
            }
        }
        return true;
    }

    /**
     @return the first provider, in the config's order, not yet loaded for this type, or null
     */
    public CMSProvider nextAddProvider()
    {
        for (CMSProvider mProvider : mProviders.values())
        {
            if (!mProvider.isLoadedForAdType(mType))
            {
                return mProvider;
            }
        }
        return null;
    }

    private CMSProvider readyProvider()
    {
        for (CMSProvider mProvider : mProviders.values())
        {
            if (mProvider.isReadyForAdType(mType))
            {
                return mProvider;
            }
        }
        return null;
    }

    /**
     * Shows the first ready provider's ad; a shown ad is used up until its provider loads again.
     */
    private boolean showFullScreen(Activity mActivity)
    {
        CMSProvider mProvider = readyProvider();
        if (mProvider != null && mProvider.show(mActivity, mType))
        {
            mProvider.setIsReadyForAdType(mType, false);
            return true;
        }
        return false;
    }

    public boolean showInterstitial(Activity mActivity, String actionId)
    {
        return showFullScreen(mActivity);
    }

    public boolean showVideoReward(Activity mActivity, String actionId)
    {
        return showFullScreen(mActivity);
    }

    public boolean showExitInterstitial(Activity mActivity, String actionId)
    {
        return showFullScreen(mActivity);
    }

    public boolean showStartInterstitial(Activity mActivity, String actionId)
    {
        return showFullScreen(mActivity);
    }

    public ViewGroup addBanner(Activity mActivity, String actionId)
    {
        CMSProvider mProvider = readyProvider();
        return mProvider != null ? mProvider.getBanner(mActivity) : null;
    }

    public CMSAd nativeAd(Activity mActivity, String actionId)
    {
        CMSProvider mProvider = readyProvider();
        return mProvider != null ? mProvider.getNativeAd(mActivity) : null;
    }

    /**
     * The native ad handed out for this action was used: its provider loads a fresh one.
     */
    public void nativeAdUsed(Activity mActivity, String actionId)
    {
        CMSProvider mProvider = readyProvider();
        if (mId.equals(actionId) && mProvider != null)
        {
            mProvider.load(mActivity, mType);
        }
    }
}
