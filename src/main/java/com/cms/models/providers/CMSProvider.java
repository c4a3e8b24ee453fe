package com.cms.models.providers;

import android.app.Activity;
import android.view.ViewGroup;

import com.cms.helpers.messages.CMSMainMessageHandler;
import com.cms.models.ads.CMSAd;
import com.cms.models.message.CMSMainMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of every provider: one ad source of one action. It keeps, per ad type, whether a load
 * was started (loaded) and its answer (ready), and posts itself on the bus when it has an answer,
 * so that its CMSAction can report. Full-screen ads send "show", "reward" and "close" for the
 * action, and a closed ad is loaded again so the next show works.
 */
public abstract class CMSProvider
{
    protected final String mActionId;
    protected final String mPlacement;
    private final Map<Integer, Boolean> mLoaded = new HashMap<>();
    private final Map<Integer, Boolean> mReady = new HashMap<>();
    private boolean mAlreadySubmitStatusForStartAction = false;

    public CMSProvider(String actionId, String placement)
    {
        mActionId = actionId;
        mPlacement = placement;
    }

    public String getPlacement()
    {
        return mPlacement;
    }

    public abstract void load(Activity mActivity, int adType);

    /**
     @return true when the full-screen ad of this type was shown
     */
    public abstract boolean show(Activity mActivity, int adType);

    public abstract ViewGroup getBanner(Activity mActivity);

    public abstract CMSAd getNativeAd(Activity mActivity);

    public void pause(Activity mActivity) {}

    public void resume(Activity mActivity) {}

    public void clear()
    {
        mLoaded.clear();
        mReady.clear();
        mAlreadySubmitStatusForStartAction = false;
    }

    public boolean isLoadedForAdType(int adType)
    {
        return Boolean.TRUE.equals(mLoaded.get(adType));
    }

    public void setLoadedForAdType(int adType, boolean loaded)
    {
        mLoaded.put(adType, loaded);
    }

    public void setIsReadyForAdType(int adType, boolean ready)
    {
        mReady.put(adType, ready);
    }

    public boolean isReadyForAdType(int adType)
    {
        return Boolean.TRUE.equals(mReady.get(adType));
    }

    /**
     @return true once a load of this type has answered, ready or not
     */
    public boolean hasAnsweredForAdType(int adType)
    {
        return mReady.containsKey(adType);
    }

    public boolean isAlreadySubmitStatusForStartAction()
    {
        return mAlreadySubmitStatusForStartAction;
    }

    public void setAlreadySubmitStatusForStartAction(boolean submitted)
    {
        mAlreadySubmitStatusForStartAction = submitted;
    }

    /**
     * Marks a load of this type as started and without an answer.
     */
    protected void loadStarted(int adType)
    {
        setLoadedForAdType(adType, true);
        mReady.remove(adType);
    }

    /**
     * Stores the answer of a load and tells the provider's action.
     */
    protected void loadFinished(int adType, boolean ready)
    {
        setIsReadyForAdType(adType, ready);
        CMSMainMessageHandler.getInstance().sendNotification(this);
    }

    protected void sendMessage(String message)
    {
        CMSMainMessageHandler.getInstance().sendNotification(new CMSMainMessage(message, mActionId));
    }

    /**
     * A full-screen ad was closed: CMSMainNM hears "close" and the provider loads the next ad.
     */
    protected void fullScreenClosed(Activity mActivity, int adType)
    {
        sendMessage("close");
        load(mActivity, adType);
    }
}
