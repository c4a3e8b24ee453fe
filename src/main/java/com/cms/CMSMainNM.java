/*
 * Keeps a single shared coordinator that loads ad and app-option configuration through a
 * CMSGetOptionParser, starts the ad providers of each configured action, and reports ad
 * availability to a host CMSMainInterface. Hosts call resume with their activity: it either builds
 * a new instance or re-reports the state of the current one. A new instance runs WorkTaskParser to
 * load options in the background, checks the stored consent version, then calls
 * initalLoadOfAppStart. That loads the start-interstitial action (type 6) first and hands the
 * other actions to loadAllAction. Provider events arrive as CMSMainMessage notifications and
 * become interface callbacks on the UI thread. Flags on the instance track pausing, the open
 * full-screen ad, removed ads and a load held back by a pause.
 */
package com.cms;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cms.helpers.CMSHelperFunctions;
import com.cms.helpers.messages.CMSMainMessageHandler;
import com.cms.helpers.messages.CMSObserver;
import com.cms.models.actions.CMSAction;
import com.cms.models.ads.CMSAd;
import com.cms.models.message.CMSMainMessage;
import com.cms.models.providers.CMSAdMobProvider;
import com.cms.models.providers.CMSFacebookAdsProvider;
import com.cms.models.providers.CMSIronSource;
import com.cms.models.providers.CMSProvider;
import com.cms.models.providers.CMSUnityAdsProvider;
import com.cms.models.providers.CMSWBAdsProvider;
import com.cms.models.providers.CMSWCrossPromotionForceProvider;
import com.cms.models.providers.CMSWCrossPromotionProvider;
import com.cms.parsers.CMSCountryParser;
import com.cms.parsers.CMSGetOptionParser;

import java.util.Map;

/**
 * Implements CMSObserver so the shared CMSMainMessageHandler can deliver provider messages.
 * getInstance registers each instance it creates and unregisters each instance it drops.
 */
public class CMSMainNM implements CMSObserver
{   
    /**
     * This is the live instance that every static method works through. With no instance, most
     * public methods return their empty result and call resume instead. getInstance replaces it,
     * and WorkTaskParser sets it to null when options fail to load and the parser has no context.
     */
    private static CMSMainNM        mInstance;
    /**
     * This receives all callbacks. Each resume replaces it with the interface passed in, so
     * callbacks go to the host that resumed most recently.
     */
    private CMSMainInterface        mCMSMainInterface;
    
    public  static String   defaultUnityZone;
    /**
     * Holds the loaded actions, app options, consent version and ad lists. Its context is the
     * activity used for UI-thread posts, toasts and provider loads; each resume of an existing
     * instance replaces that context.
     */
    private CMSGetOptionParser  cmsParser;
    /**
     * Ensures CMSIronSource.init runs once per instance, whether the first such provider is met
     * while loading the start action or in loadAllAction.
     */
    private boolean isIronSourceInit = false;
    /**
     * Lets loadAllAction run its body at most once per instance. It can be called from the
     * start-ad ready and unready messages, the 6000 ms fallback timer and the paths with no usable
     * start action.
     */
    private boolean loadAllActionStarted = false;
    /**
     * Caps the empty-configuration error toast at three showings per instance across options
     * retries.
     */
    private int unknowIdentityDialogShowCounter = 0;
    /**
     * When this still equals "WW" (case ignored) as a start action loads a CMSWBAdsProvider or a
     * cross-promotion provider, WorkTaskGetCountry runs in the background.
     */
    private String simCountry = "WW";
    /**
     * Set by startCMS. When it is false and the parser has no ad lists yet (getAdsStatus false),
     * CMSWBAdsProvider and the cross-promotion providers wait for WorkTaskGetAds instead of
     * loading.
     */
    public static boolean      fromServer = false;
    /**
     * Set by stopCMS. On the next resume, getInstance drops this instance and builds a new one.
     */
    private boolean cmsShouldRefreshCMS = false;
    /**
     * True from pause until resume. Loading steps check it and set loadHeldBackByPause instead of
     * running.
     */
    private boolean cmsPaused = false;
    /**
     * Set once a start interstitial has been shown. It blocks further start interstitials and
     * start-ready callbacks until stopCMS clears it.
     */
    private boolean startInterstitialShowed = false;
    public static boolean       hasCrossPromotion = false;
    /**
     * This is an in-memory copy of the removed-ads preference. A new instance starts with false,
     * and getInstance calls adsRemoved right after creating it, which reloads the stored value.
     * removeADS and enableAds write both this copy and the preference.
     */
    private boolean adRemoved = false;
    /**
     * The 6000 ms fallback timer started by initalLoadOfAppStart. loadAllAction cancels it, and so
     * does getInstance before dropping the instance.
     */
    private CountDownTimer appStartCountDownTimer;
    /**
     * Holds the action whose full-screen ad is open, or null. Show methods set it before showing
     * and clear it when the show fails; a close message clears it. While it is set, new show
     * requests go through the retry counter. Callbacks send "0" whenever it is null.
     */
    private String openFullScreenAdActionId = null;
    /**
     * Counts show requests made while another full-screen ad is marked open. The first such
     * request is refused. The second resets the count to 0 and shows anyway, so a close message
     * that never arrives blocks at most one request. A close message also resets the count.
     */
    private int openFullScreenAdTryCounter = 0;
    /**
     * Set to true by stopCMS.
     */
    public static boolean cmsRestarted = false;
    /**
     * Read through shouldRemoveNativeAd. It is cleared while a full-screen ad is being shown or
     * after a native ad click. It is set again on close, on a failed first show and on resume.
     */
    boolean shouldRemoveNative = true;
    /**
     * True unless loadingStarted was called. While it is true, a start action whose next provider
     * is CMSAdMobProvider or CMSFacebookAdsProvider is not loaded; the provider is marked loaded
     * and submitted but not ready.
     */
    public static boolean loadingHidden = true;
    /**
     * Private preferences holding the removed-ads flag and the accepted consent version under
     * "consentK".
     */
    private SharedPreferences           sharedPref;
    /**
     * One shared editor is used for all writes. removeADS and enableAds commit synchronously,
     * while the consent writes use apply.
     */
    private SharedPreferences.Editor    sharedEditor;
    /**
     * Wall-clock time of the last pause, in ms. getInstance stops the instance once more than
     * 300000 ms (5 minutes) have passed since then. The field starts at 0, so until the first
     * pause the elapsed time always exceeds the limit.
     */
    private long lastPauseTime = 0;
    /**
     * This is set when a pause holds back a loading step: what follows an options load, the
     * options retry, the app-start load or its fallback. resume then runs what follows the
     * options load again, which takes each of them up.
     */
    private boolean loadHeldBackByPause = false;
    /**
     * These are registered with the application, and unregistered when getInstance drops this
     * instance.
     */
    private ComponentCallbacks2 mComponentCallbacks;
    public static boolean unityVideoRewardIsPlaying = false;

    /*
    //*****************************************
    *   CMS MAIN INTERFACE
    //*****************************************
    */
    public interface CMSMainInterface
    {
        /**
         @param actionId ID of Action.
         Called when banner is available
         */
        void bannerAvaiableForActionID(String actionId);
        

        /**
         @param actionId  ID of Acton
         Called when banner is unavailable
         */
        void bannerUnavaibleForActionID(String actionId);

        /**
         Called when start interstitial is loaded and available
         */
        void startInterstitialAvaiableForActionID(String actionId);

        /**
         Called when start interstitial isnt loaded or is unavailable
         */
        void startInterstitialUnavaiableForActionID(String actionId);

        /**
         Called when user should be rewarded
         */
        void videoRewardedForActionID(String actionId);

        /**
         Called when reward is avaible
         */
        void videoRewardedAvaiableForActionID(String actionId);


        /**
         Called when reward is unavaible
         */
        void videoRewardedUnavaiableForActionID(String actionId);

        /**
         Called when a new CMS instance is started
         */
        void cmsStarted();

        /**
         Called when options are loaded
         */
        void optionsReady();
        
        /**
         Called when user press close on takeover add
         */
        void takeoverADhiddenForActionID(String actionId);
        
        /**
         Called when takeover is displayed
         */
        void takeoverADdisplayedForActionID(String actionId);

        /**
        When user clik on native ad
         */
        void nativeDidClick(String actionId);

        /**
         When native is ready
         */
        void nativeAvaiableForActionID(String actionId);

        /**
         When native is NOT ready
         */
        void nativeUnavaiableForActionID(String actionId);

        /**
         * Sent after options load when the configured consent version is non-zero and greater than
         * the stored "consentK". Loading then waits until consentAccepted is called.
         */
        void onNeedConsent();
    }

    //*****************************************


    /**
     @param mActivity Refrence to current activity
     */
    public CMSMainNM(Activity mActivity)
    {
        openFullScreenAdActionId = null;
        // The SIM country is read once per instance. Only the "WW" check before a start-action
        // load uses it.
        simCountry = CMSHelperFunctions.getSimCountry(mActivity);
        // Every instance uses this same file, so the removed-ads flag and the consent version
        // survive when getInstance replaces the instance.
        sharedPref = mActivity.getSharedPreferences("com.cms.kovacnica", Context.MODE_PRIVATE);
        sharedEditor = sharedPref.edit();
        // The callbacks are registered on the Application, so they stay active after the activity
        // ends. getInstance unregisters them before it drops this instance.
        mActivity.getApplication().registerComponentCallbacks(mComponentCallbacks = new ComponentCallbacks2()
        {
            @Override
            public void onTrimMemory(int level)
            {
                // TRIM_MEMORY_UI_HIDDEN arrives when the app's UI is no longer visible. stopCMS
                // then tears down actions and providers and flags the instance for replacement on
                // the next resume.
                if (level == TRIM_MEMORY_UI_HIDDEN)
                {
                    stopCMS();
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig)
            {
                Log.d("ApplicationLoger","onConfigurationChanged");
            }

            @Override
            public void onLowMemory()
            {

            }
        });
    }

    /**
     * CMSMainMessageHandler calls this for each message. The work is posted to the UI thread of
     * the parser's activity, so host callbacks run on the main thread. Message names are compared
     * ignoring case and must match the spellings providers send, such as "vieorReady". The
     * openFullScreenAd fields are read from this receiver, while other state goes through
     * mInstance; the two agree while this receiver is mInstance.
     */
    @Override
    public void receiveNotification(final Object notification)
    {
        if(notification instanceof CMSMainMessage)
        {
            final CMSMainMessage mMainMessage = (CMSMainMessage) notification;

            // Messages are dropped when any of these four are missing, for example before an
            // activity has been given or after WorkTaskParser cleared mInstance.
            if (mInstance !=null && mInstance.mCMSMainInterface != null && mInstance.cmsParser != null && mInstance.cmsParser.getContext() != null)
            {
                mInstance.cmsParser.getContext().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String forID = mMainMessage.getForActionId();
                        // A close ends the full-screen state: the retry count resets, native ads
                        // may be removed again, and the host learns which action closed, or "0" if
                        // none was recorded.
                        if ( mMainMessage.getMessage().equalsIgnoreCase("close"))
                        {
                            openFullScreenAdTryCounter = 0;
                            mInstance.shouldRemoveNative = true;
                            if (openFullScreenAdActionId != null)
                            {
                                mInstance.mCMSMainInterface.takeoverADhiddenForActionID(openFullScreenAdActionId);
                                openFullScreenAdActionId = null;
                            }
                            else
                            {
                                mInstance.mCMSMainInterface.takeoverADhiddenForActionID("0");
                            }
                        }
                        else if ( mMainMessage.getMessage().equalsIgnoreCase("reward"))
                        {
                            // The reward goes to the open full-screen action.
                            // openFullScreenAdActionId stays set until the close message arrives,
                            // so a reward sent before the close is attributed correctly.
                            if (openFullScreenAdActionId != null)
                            {
                                mInstance.mCMSMainInterface.videoRewardedForActionID(openFullScreenAdActionId);
                            }
                            else
                            {
                                mInstance.mCMSMainInterface.videoRewardedForActionID("0");
                            }
                        }
                        else if ( mMainMessage.getMessage().equalsIgnoreCase("show"))
                        {
                            // The show message only reports the display. The action ID set by the
                            // show method stays until close.
                            if (openFullScreenAdActionId != null)
                            {
                            mInstance.mCMSMainInterface.takeoverADdisplayedForActionID(openFullScreenAdActionId);
                            }
                            else
                            {
                                mInstance.mCMSMainInterface.takeoverADdisplayedForActionID("0");
                            }
                        }
                        else if ( mMainMessage.getMessage().equalsIgnoreCase("nativeADClick"))
                        {
                            // After a native click, shouldRemoveNativeAd returns false until the
                            // next close, failed first show or resume.
                            mInstance.shouldRemoveNative = false;
                            if (mMainMessage.getForActionId() != null)
                            {
                            mInstance.mCMSMainInterface.nativeDidClick(mMainMessage.getForActionId());
                            }
                            else
                            {
                                mInstance.mCMSMainInterface.nativeDidClick("0");
                            }
                        }
                        else if ( mMainMessage.getMessage().equalsIgnoreCase("bannerReady"))
                        {
                            // Availability is reported unless ads are removed and the parser says
                            // the action can be disabled. adsRemoved rereads the preference on
                            // each message. For example, with ads removed and canActionDisabled
                            // true for forID, no callback is sent.
                            if (!adsRemoved() || (mInstance.cmsParser != null && !mInstance.cmsParser.canActionDisabled(forID))){
                            mInstance.mCMSMainInterface.bannerAvaiableForActionID(forID);}
                        }


                        else if ( mMainMessage.getMessage().equalsIgnoreCase("bannerNotReady"))
                        {
                            // Unavailability is always forwarded, even when ads are removed.
                            mInstance.mCMSMainInterface.bannerUnavaibleForActionID(forID);
                        }
                        else if ( mMainMessage.getMessage().equalsIgnoreCase("vieorReady"))
                        {
                            if (!adsRemoved() || (mInstance.cmsParser != null && !mInstance.cmsParser.canActionDisabled(forID))){
                                mInstance.mCMSMainInterface.videoRewardedAvaiableForActionID(forID);}
                        }


                        else if ( mMainMessage.getMessage().equalsIgnoreCase("videorUNReady"))
                        {
                            mInstance.mCMSMainInterface.videoRewardedUnavaiableForActionID(forID);
                        }
                        else if ( mMainMessage.getMessage().equalsIgnoreCase("startInterstitialReady"))
                        {
                            // Ready is reported only while no start interstitial has been shown.
                            // In both the ready and unready cases the other actions then start
                            // loading. Without either message, only the 6000 ms fallback starts
                            // them.
                            if (!startInterstitialShowed && (!adsRemoved() || (mInstance.cmsParser != null && !mInstance.cmsParser.canActionDisabled(forID)))) {
                                mInstance.mCMSMainInterface.startInterstitialAvaiableForActionID(forID);
                            }
                            if(mInstance != null && mInstance.cmsParser != null && mInstance.cmsParser.getContext() != null)
                            {
                                mInstance.loadAllAction(mInstance.cmsParser.getContext());
                            }
                        }


                        else if ( mMainMessage.getMessage().equalsIgnoreCase("startInterstitialUNReady"))
                        {
                            // Unlike the ready case, unready is forwarded without checking
                            // startInterstitialShowed or removed ads.
                            mInstance.mCMSMainInterface.startInterstitialUnavaiableForActionID(forID);
                            if(mInstance.cmsParser != null && mInstance.cmsParser.getContext() != null)
                            {
                                mInstance.loadAllAction(mInstance.cmsParser.getContext());
                            }
                        }
                        else if ( mMainMessage.getMessage().equalsIgnoreCase("startInterstitialProvLoad"))
                        {
                            // A provider asks for the start action to try again.
                            // loadProviderForAppStartAction calls nextAddProvider again, so
                            // repeated messages can move through the action's providers. Once a
                            // start interstitial has been shown, nothing is loaded.
                            if (!startInterstitialShowed && mInstance != null && mInstance.cmsParser != null && mInstance.cmsParser.getContext() != null)
                            {
                                mInstance.loadProviderForAppStartAction(mInstance.cmsParser.getContext());
                            }
                        }
                        else if ( mMainMessage.getMessage().equalsIgnoreCase("nativeADAVail"))
                        {
                            // This uses the same removed-ads rule as banners and video rewards.
                            if (!adsRemoved() || (mInstance.cmsParser != null && !mInstance.cmsParser.canActionDisabled(forID)))
                            {
                                mInstance.mCMSMainInterface.nativeAvaiableForActionID(forID);
                            }
                        }

                        else if ( mMainMessage.getMessage().equalsIgnoreCase("nativeADunAVail"))
                        {
                            mInstance.mCMSMainInterface.nativeUnavaiableForActionID(forID);
                        }
                    }
                });
            }
        }
    }

    /**
     * Unregisters the receivers of every action and of each CMSUnityAdsProvider, CMSAdMobProvider
     * and CMSIronSource provider, clears all providers and actions, and clears the parser. The
     * instance stays in mInstance until getInstance drops it on the next resume. It runs on the
     * memory trim callback, from stop and from withdrawConsent, and through stop when a resume
     * comes more than five minutes after the last pause.
     */
    private void stopCMS()
    {
        if (mInstance != null && cmsParser != null)
        {
            for (Map.Entry<String, CMSAction> entry : cmsParser.getActions().entrySet())
            {
                entry.getValue().unregisterReceiver();
                for (Map.Entry<String, CMSProvider> iteamProvider : entry.getValue().getProviders().entrySet())
                {
                    CMSProvider mCMSProvider = iteamProvider.getValue();
                    if(mCMSProvider != null)
                    {
                        if(mCMSProvider instanceof CMSUnityAdsProvider)
                        {
                            ((CMSUnityAdsProvider)mCMSProvider).unregisterReceiver();
                        }
                        else if(mCMSProvider instanceof CMSAdMobProvider)
                        {
                            ((CMSAdMobProvider)mCMSProvider).unregisterReceiver();
                        }
                        else if (mCMSProvider instanceof CMSIronSource)
                        {
                            ((CMSIronSource)mCMSProvider).unregisterReceiver();
                        }

                        // clear runs for every non-null provider, whatever its class.
                        mCMSProvider.clear();
                    }
                }
                entry.getValue().clear();
            }
            cmsParser.clearAll();
        }
        // These flags are reset even without a parser, so the next resume still rebuilds the
        // instance.
        startInterstitialShowed = false;
        cmsRestarted = true;
        cmsShouldRefreshCMS = true;
    }

    /**
     Stops the current CMS instance and sets the load options.
     @param fromServerParam boolean isCMSLoadConfigFileFromServer.
     @param isCrossPromotionAvaible boolean hasCrossPromotion.
     */
    public static void startCMS(boolean fromServerParam, boolean isCrossPromotionAvaible)
    {
        // stop only acts on an existing instance. The two flags are static, so they apply to every
        // load made after this call, including loads by the instance created on the next resume.
        CMSMainNM.stop();
        fromServer = fromServerParam;
        hasCrossPromotion = isCrossPromotionAvaible;
    }

    /**
     Creates or refreshes the CMS instance.
     @param mActivity Refrence to current activity
     @param mCMSMainInterface delegate to CMSMainNM
     */
    public static void resume(Activity mActivity, CMSMainInterface mCMSMainInterface)
    {
        // This may create a new instance or re-report the state of the current one. Either way,
        // pausing ends, native ads may be removed again and a loading step held back by the pause
        // runs now.
        getInstance(mActivity,mCMSMainInterface);
        if(mInstance != null)
        {
            mInstance.cmsPaused = false;
            mInstance.shouldRemoveNative = true;
            if (mInstance.loadHeldBackByPause)
            {
                mInstance.loadHeldBackByPause = false;
                // The parser task's onPostExecute is called directly here, on the caller's thread,
                // to replay the step after an options load. A successful load leads to
                // optionsReady, the consent check and app-start loading; a failed one schedules a
                // retry. The argument is rebuilt from isSuccesLoad, for example true gives 1. A
                // freshly created instance has the flag false, so nothing is replayed for it.
                mInstance.new WorkTaskParser().onPostExecute(mInstance.cmsParser.isSuccesLoad() ? 1 : 0);
            }
        }
    }

    /**
     * Stores the current configured consent version. The next options load then compares the
     * configured version with this stored one and does not ask again unless the configured version
     * is higher. It then starts app-start loading, which a pause holds back. Nothing happens
     * without an instance and a parser.
     */
    public static void consentAccepted()
    {
        if (mInstance != null && mInstance.cmsParser != null)
        {
            mInstance.sharedEditor.putInt("consentK", mInstance.cmsParser.getConsentVersion()).apply();
            mInstance.initalLoadOfAppStart();
        }
    }

    /**
     * True whenever the loaded configuration has a consent version above 0, whether or not the
     * user accepted it. False before options load.
     */
    public static boolean shouldShowWithdraw()
    {
        if (mInstance != null && mInstance.cmsParser != null)
        {
            return mInstance.cmsParser.getConsentVersion() > 0;
        }
        return false;
    }

    /**
     * Resets the stored version to 0, so the next options load asks for consent again whenever the
     * configured version is non-zero. stopCMS flags a refresh, so this resume builds a new
     * instance that reloads options. Nothing happens without an instance that has an interface.
     */
    public static void withdrawConsent(Activity mActivity, CMSMainInterface mCMSMainInterface)
    {
        if (mInstance != null && mInstance.mCMSMainInterface != null)
        {
            mInstance.sharedEditor.putInt("consentK", 0).apply();
            mInstance.stopCMS();
            CMSMainNM.resume(mActivity, mCMSMainInterface);
        }
    }

    /**
     Stops the current CMS instance.
     */
    static void stop()
    {
        // Only an existing instance is stopped. The instance itself is replaced later, by
        // getInstance.
        if (mInstance != null)
        {
            mInstance.stopCMS();
        }
    }

    /**
     Pauses all providers.
     @param mActivity Refrence to current activity
     */
    public static void pause(Activity mActivity)
    {
        if(mInstance != null)
        {
            // The pause time feeds the 5-minute staleness check in getInstance. cmsPaused holds
            // back later loading steps until resume.
            mInstance.lastPauseTime = System.currentTimeMillis();
            mInstance.cmsPaused = true;
            // Providers are paused only when options loaded successfully. With no instance the
            // call does nothing.
            if (mInstance.cmsParser != null && mInstance.cmsParser.isSuccesLoad())
            {
                for(Map.Entry<String,CMSAction> entry : mInstance.cmsParser.getActions().entrySet())
                {
                    for (Map.Entry<String, CMSProvider> iteamProvider : entry.getValue().getProviders().entrySet())
                    {
                        iteamProvider.getValue().pause(mActivity);
                    }
                }
            }
        }
    }

    /***********************************************************************************************
     ***********************************************************************************************
     **********
     **********    APP OPTIONS
     **********
     ***********************************************************************************************
     **********************************************************************************************/
    /**
     This method is used for getting the value of a specific field.
     @param mActivity Refrence to current activity
     @param optionID Option ID value
     @param fieldID Field ID value
     @return value of a field for a specific option.
     */
    public static String valueOfFieldForOptionID(Activity mActivity, String optionID, String fieldID)
    {
        // Returns null when there is no instance, no parser, or no such option and field.
        String toReturn = null;
        if (mInstance != null)
        {
            if (mInstance.cmsParser != null)
            {
                toReturn = mInstance.cmsParser.getFieldForAppOption(optionID,fieldID);
                // The error toast appears only when CMSHelperFunctions.checkFromGooglePlay returns
                // false, as with every error toast here.
                if (toReturn == null && !CMSHelperFunctions.checkFromGooglePlay(mActivity))
                {
                    Toast.makeText(mActivity,Html.fromHtml("<big><b>CMS ERROR!</b></big><br /><br />Uneli ste pogresne podatke za idOption i/ili idField!<br /><br />Proverite u CMS konzoli i pokusajte ponovo!"),Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        {
            // The activity is cast to CMSMainInterface, so it must implement the interface or a
            // ClassCastException follows. The value only becomes available on a later call, after
            // options load.
            resume(mActivity, (CMSMainInterface) mActivity);
        }
        return toReturn;
    }

    /***********************************************************************************************
     ***********************************************************************************************
     **********
     **********    AD TYPE METHODS
     **********
     ***********************************************************************************************
     **********************************************************************************************/
    /**
     This method is used for getting info if Add is Ready or not
     @param mActivity Refrence to current activity
     @param actionID Action ID value
     @return boolean if der is any ads ready
     */
    public static boolean isADreadyForActionID(Activity mActivity, String actionID)
    {
        // Returns false until options load successfully. Unlike the show methods, this checks
        // neither the action type nor removed ads; it only asks the action's adTypeReady.
        boolean toReturn = false;
        if (mInstance != null)
        {
            if (mInstance.cmsParser != null && mInstance.cmsParser.isSuccesLoad())
            {
                CMSAction mAction = mInstance.cmsParser.getActions().get(actionID);
                if(mAction != null)
                {
                    toReturn = mAction.adTypeReady();
                }
                else
                {
                    if(!CMSHelperFunctions.checkFromGooglePlay(mActivity))
                    {
                        Toast.makeText(mActivity,Html.fromHtml("<big><b>CMS ERROR!</b></big><br /><br />Uneli ste pogresan action ID za Interstitial!<br /><br />Proverite u CMS konzoli i pokusajte ponovo!"),Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else
        {
            resume(mActivity, (CMSMainInterface) mActivity);
        }
        return toReturn;
    }

    /**
     * Shows a video reward (type 3) using the same lookup, removed-ads rule and open-ad handling
     * as showInterstitialForActionID. It returns true only when CMSAction.showVideoReward reports
     * success.
     */
    public static boolean showVideoRewardlForActionID(Activity mActivity, String actionID)
    {
        boolean toReturn = false;
        if (mInstance != null)
        {
            if (mInstance.cmsParser != null && mInstance.cmsParser.isSuccesLoad())
            {
                CMSAction mAction = mInstance.cmsParser.getActions().get(actionID);
                if(mAction != null)
                {
                    // 3 = video reward
                    if(mAction.getType() == 3)
                    {
                        // Removed ads block only actions that can be disabled. For example, with
                        // adRemoved true and isCanDisable false the ad is still shown.
                        if(!mInstance.adRemoved || !mAction.isCanDisable())
                        {
                            // The action ID is recorded before the show call, so the show, reward
                            // and close messages handled afterwards report this action. A failed
                            // show clears it again.
                            if(mInstance.openFullScreenAdActionId == null)
                            {
                                mInstance.openFullScreenAdActionId = actionID;
                                mInstance.shouldRemoveNative = false;
                                toReturn =  mAction.showVideoReward(mActivity, actionID);
                                if(!toReturn)
                                {
                                    mInstance.openFullScreenAdActionId = null;
                                    mInstance.shouldRemoveNative = true;
                                }
                            }
                            else
                            {
                                // Another full-screen ad is marked open. For example, the count
                                // goes from 0 to 1 and the request is refused; the next request
                                // takes it from 1 to 2, which is greater than 1, so the count
                                // resets and the video is shown. This path leaves
                                // shouldRemoveNative unchanged.
                                mInstance.openFullScreenAdTryCounter++;
                                if (mInstance.openFullScreenAdTryCounter > 1)
                                {
                                    mInstance.openFullScreenAdTryCounter = 0;
                                    mInstance.openFullScreenAdActionId = actionID;
                                    toReturn =  mAction.showVideoReward(mActivity, actionID);
                                    if(!toReturn)
                                    {
                                        mInstance.openFullScreenAdActionId = null;
                                    }
                                }
                            }
                        }

                    }
                    else
                    {
                        if(!CMSHelperFunctions.checkFromGooglePlay(mActivity))
                        {
                            Toast.makeText(mActivity,Html.fromHtml("<big><b>CMS ERROR!</b></big><br /><br />Ova akcija nije tipa VIDEO_REWARD!<br /><br />Proverite u CMS konzoli i pokusajte ponovo!"),Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    if(!CMSHelperFunctions.checkFromGooglePlay(mActivity))
                    {
                        Toast.makeText(mActivity,Html.fromHtml("<big><b>CMS ERROR!</b></big><br /><br />Uneli ste pogresan action ID za VIDEO_REWARD!<br /><br />Proverite u CMS konzoli i pokusajte ponovo!"),Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else
        {
            resume(mActivity, (CMSMainInterface) mActivity);
        }
        return toReturn;
    }

    /**
     This method is used for showing the Interstitial Ad on screen for given actions
     @param mActivity Refrence to current activity
     @param actionID Action ID value
     @return true if the ad was shown
     */
    public static boolean showInterstitialForActionID(Activity mActivity, String actionID)
    {
        // Returns false when the instance is missing, options are not loaded, the ID is unknown,
        // the type is wrong, removed ads apply, or another full-screen ad blocks the first
        // request.
        boolean toReturn = false;
        if (mInstance != null)
        {
            if (mInstance.cmsParser != null && mInstance.cmsParser.isSuccesLoad())
            {
                CMSAction mAction = mInstance.cmsParser.getActions().get(actionID);
                if(mAction != null)
                {
                    // 2 = interstitial
                    if(mAction.getType() == 2)
                    {
                        // Same removed-ads rule as the video reward: only disableable actions are
                        // blocked.
                        if(!mInstance.adRemoved || !mAction.isCanDisable())
                        {
                            if(mInstance.openFullScreenAdActionId == null)
                            {
                                mInstance.openFullScreenAdActionId = actionID;
                                mInstance.shouldRemoveNative = false;
                                toReturn =  mAction.showInterstitial(mActivity, actionID);
                                if(!toReturn)
                                {
                                    mInstance.openFullScreenAdActionId = null;
                                    mInstance.shouldRemoveNative = true;
                                }
                            }
                            else
                            {
                                // Same two-step override as in showVideoRewardlForActionID: the
                                // first request while another ad is open is refused, the second
                                // resets the count and shows.
                                mInstance.openFullScreenAdTryCounter++;
                                if (mInstance.openFullScreenAdTryCounter > 1)
                                {
                                    mInstance.openFullScreenAdTryCounter = 0;
                                    mInstance.openFullScreenAdActionId = actionID;
                                    toReturn =  mAction.showInterstitial(mActivity, actionID);
                                    if(!toReturn)
                                    {
                                        mInstance.openFullScreenAdActionId = null;
                                    }
                                }
                            }
                        }

                    }
                    else
                    {
                        if(!CMSHelperFunctions.checkFromGooglePlay(mActivity))
                        {
                            Toast.makeText(mActivity,Html.fromHtml("<big><b>CMS ERROR!</b></big><br /><br />Ova akcija nije tipa INTERSTITIAL!<br /><br />Proverite u CMS konzoli i pokusajte ponovo!"),Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    if(!CMSHelperFunctions.checkFromGooglePlay(mActivity))
                    {
                        Toast.makeText(mActivity,Html.fromHtml("<big><b>CMS ERROR!</b></big><br /><br />Uneli ste pogresan action ID za Interstitial!<br /><br />Proverite u CMS konzoli i pokusajte ponovo!"),Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else
        {
            resume(mActivity, (CMSMainInterface) mActivity);
        }
        return toReturn;
    }

    /**
     This method is used for showing the Exit Interstitial Ad on screen for given actions
     @param mActivity Refrence to current activity
     @param actionID Action ID value
     @return true if the ad was shown
     */
    public static boolean showExitInterstitialForActionID(Activity mActivity, String actionID)
    {
        // Unlike the other full-screen show methods, this one leaves shouldRemoveNative unchanged
        // in both paths.
        boolean toReturn = false;
        if (mInstance != null)
        {
            if (mInstance.cmsParser != null && mInstance.cmsParser.isSuccesLoad())
            {
                CMSAction mAction = mInstance.cmsParser.getActions().get(actionID);
                if(mAction != null)
                {
                    // 7 = exit interstitial
                    if(mAction.getType() == 7)
                    {
                        if(!mInstance.adRemoved || !mAction.isCanDisable())
                        {
                            if(mInstance.openFullScreenAdActionId == null)
                            {
                                mInstance.openFullScreenAdActionId = actionID;
                                toReturn =  mAction.showExitInterstitial(mActivity, actionID);
                                if(!toReturn)
                                {
                                    mInstance.openFullScreenAdActionId = null;
                                }
                            }
                            else
                            {
                                // The same two-step override applies to exit interstitials.
                                mInstance.openFullScreenAdTryCounter++;
                                if (mInstance.openFullScreenAdTryCounter > 1)
                                {
                                    mInstance.openFullScreenAdTryCounter = 0;
                                    mInstance.openFullScreenAdActionId = actionID;
                                    toReturn =  mAction.showExitInterstitial(mActivity, actionID);
                                    if(!toReturn)
                                    {
                                        mInstance.openFullScreenAdActionId = null;
                                    }
                                }
                            }
                        }

                    }
                    else
                    {
                        if(!CMSHelperFunctions.checkFromGooglePlay(mActivity))
                        {
                            Toast.makeText(mActivity,Html.fromHtml("<big><b>CMS ERROR!</b></big><br /><br />Ova akcija nije tipa EXIT INTERSTITIAL!<br /><br />Proverite u CMS konzoli i pokusajte ponovo!"),Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    if(!CMSHelperFunctions.checkFromGooglePlay(mActivity))
                    {
                        Toast.makeText(mActivity,Html.fromHtml("<big><b>CMS ERROR!</b></big><br /><br />Uneli ste pogresan action ID za Interstitial!<br /><br />Proverite u CMS konzoli i pokusajte ponovo!"),Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else
        {
            resume(mActivity, (CMSMainInterface) mActivity);
        }
        return toReturn;
    }

    /**
     This method is used for showing the START INTERSTITIAL Ad on screen for given actions
     @param mActivity Refrence to current activity
     @param actionID Action ID value
     @return true if the ad was shown
     */
    public static boolean showStartInterstitialForActionID(Activity mActivity, String actionID)
    {
        // A start interstitial is shown at most once until stopCMS resets startInterstitialShowed.
        // This method has no retry-count path, so a call made while another full-screen ad is open
        // just returns false.
        boolean toReturn = false;
        if (mInstance != null)
        {
            if (mInstance.cmsParser != null && mInstance.cmsParser.isSuccesLoad())
            {
                CMSAction mAction = mInstance.cmsParser.getActions().get(actionID);
                if(mAction != null)
                {
                    // 6 = start interstitial
                    if(mAction.getType() == 6)
                    {
                        if(!mInstance.adRemoved || !mAction.isCanDisable())
                        {
                            if(!mInstance.startInterstitialShowed)
                            {
                                if(mInstance.openFullScreenAdActionId == null)
                                {
                                    mInstance.openFullScreenAdActionId = actionID;
                                    mInstance.shouldRemoveNative = false;
                                    toReturn =  mAction.showStartInterstitial(mActivity, actionID);
                                    if(!toReturn)
                                    {
                                        mInstance.openFullScreenAdActionId = null;
                                        mInstance.shouldRemoveNative = true;
                                    }
                                    else
                                    {
                                        // Set only after a successful show. This also stops later
                                        // start-ready messages from reaching the host.
                                        mInstance.startInterstitialShowed = true;
                                    }
                                }
                            }
                        }

                    }
                    else
                    {
                        if(!CMSHelperFunctions.checkFromGooglePlay(mActivity))
                        {
                            Toast.makeText(mActivity,Html.fromHtml("<big><b>CMS ERROR!</b></big><br /><br />Ova akcija nije tipa START INTERSTITIAL!<br /><br />Proverite u CMS konzoli i pokusajte ponovo!"),Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    if(!CMSHelperFunctions.checkFromGooglePlay(mActivity))
                    {
                        Toast.makeText(mActivity,Html.fromHtml("<big><b>CMS ERROR!</b></big><br /><br />Uneli ste pogresan action ID za START Interstitial!<br /><br />Proverite u CMS konzoli i pokusajte ponovo!"),Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else
        {
            resume(mActivity, (CMSMainInterface) mActivity);
        }
        return toReturn;
    }

    /**
     * Calls nativeAdUsed on every native (type 4) action, each receiving actionId, not only the
     * action with that ID. It reads mInstance.cmsParser without checks, so resume must have
     * created the instance first.
     */
    public static void nativeAdUsed(Activity mActivity, String actionId)
    {
        for (Map.Entry<String, CMSAction> entry : mInstance.cmsParser.getActions().entrySet())
        {
            // 4 = native
            if(entry.getValue().getType() == 4)
            {
                entry.getValue().nativeAdUsed(mActivity, actionId);
            }
        }
    }

    public static CMSAd getNativeAdForActionID(Activity mActivity, String actionID)
    {
        // Returns null when the instance is missing, options are not loaded, the ID is unknown,
        // the type is not 4, or removed ads apply to a disableable action.
        CMSAd toReturn = null;
        if (mInstance != null)
        {
            if (mInstance.cmsParser != null && mInstance.cmsParser.isSuccesLoad())
            {
                CMSAction mAction = mInstance.cmsParser.getActions().get(actionID);
                if(mAction != null)
                {
                    // 4 = native
                    if(mAction.getType() == 4)
                    {
                        if(!mInstance.adRemoved || !mAction.isCanDisable())
                        {
                            toReturn =  mAction.nativeAd(mActivity, actionID);
                        }
                    }
                    else
                    {
                        if(!CMSHelperFunctions.checkFromGooglePlay(mActivity))
                        {
                            Toast.makeText(mActivity,Html.fromHtml("<big><b>CMS ERROR!</b></big><br /><br />Ova akcija nije tipa NATIVE!<br /><br />Proverite u CMS konzoli i pokusajte ponovo!"),Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    if(!CMSHelperFunctions.checkFromGooglePlay(mActivity))
                    {
                        Toast.makeText(mActivity,Html.fromHtml("<big><b>CMS ERROR!</b></big><br /><br />Uneli ste pogresan action ID za NATIVE!<br /><br />Proverite u CMS konzoli i pokusajte ponovo!"),Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else
        {
            resume(mActivity, (CMSMainInterface) mActivity);
        }
        return toReturn;
    }

    /**
     This method returns Banner view for given actions
     @param mActivity Refrence to current activity
     @param actionID Action ID value
     @return banner view, or null if unavailable
     */
    public static ViewGroup bannerViewForActionID(Activity mActivity, String actionID)
    {
        ViewGroup toReturn = null;
        if (mInstance != null)
        {
            // Returns null in the same cases as getNativeAdForActionID, with type 1 instead of 4.
            if (mInstance.cmsParser != null && mInstance.cmsParser.isSuccesLoad())
            {
                CMSAction mAction = mInstance.cmsParser.getActions().get(actionID);
                if(mAction != null)
                {
                    // 1 = banner
                    if(mAction.getType() == 1)
                    {
                        if(!mInstance.adRemoved || !mAction.isCanDisable())
                        {
                            toReturn =  mAction.addBanner(mActivity, actionID);
                        }
                    }
                    else
                    {
                        if(!CMSHelperFunctions.checkFromGooglePlay(mActivity))
                        {
                            Toast.makeText(mActivity,Html.fromHtml("<big><b>CMS ERROR!</b></big><br /><br />Ova akcija nije tipa BANNER!<br /><br />Proverite u CMS konzoli i pokusajte ponovo!"),Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    if(!CMSHelperFunctions.checkFromGooglePlay(mActivity))
                    {
                        Toast.makeText(mActivity,Html.fromHtml("<big><b>CMS ERROR!</b></big><br /><br />Uneli ste pogresan action ID za Banner!<br /><br />Proverite u CMS konzoli i pokusajte ponovo!"),Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else
        {
            resume(mActivity, (CMSMainInterface) mActivity);
        }
        return toReturn;
    }

    /**
     This method disables ads of all actions that can be disabled and stores that choice.
     */
    public static void removeADS()
    {
        // Without an instance nothing is stored, so the choice is lost.
        if (mInstance != null)
        {
            mInstance.adRemoved = true;
            // commit writes synchronously, so adsRemoved, which rereads the preference, sees true
            // at once, including in the callbacks below.
            mInstance.sharedEditor.putBoolean("com.cms.kovacnica.remads", true).commit();
            // Disableable banner, video reward and native actions are reported unavailable right
            // away. Interstitial types get no callback; their show calls refuse them through
            // adRemoved.
            if (mInstance.cmsParser != null && mInstance.mCMSMainInterface != null)
            {
                for (Map.Entry<String, CMSAction> entry : mInstance.cmsParser.getActions().entrySet())
                {
                    if(entry.getValue().isCanDisable())
                    {
                        switch (entry.getValue().getType())
                        {
                            case 1: // banner
                                mInstance.mCMSMainInterface.bannerUnavaibleForActionID(entry.getKey());
                                break;
                            case 3: // video reward
                                mInstance.mCMSMainInterface.videoRewardedUnavaiableForActionID(entry.getKey());
                                break;
                            case 4: // native
                                mInstance.mCMSMainInterface.nativeUnavaiableForActionID(entry.getKey());
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     This method is used to enable ads again.
     */
    public static void enableAds()
    {
        // Only the flag is cleared; no availability callbacks are sent. Hosts learn about ads
        // again through later ready messages or the re-report on the next resume.
        if (mInstance != null)
        {
            mInstance.adRemoved = false;
            mInstance.sharedEditor.putBoolean("com.cms.kovacnica.remads", false).commit();
        }
    }


    /**
     This method is used to see is ADS removed.
     */
    public static boolean adsRemoved()
    {
        boolean toReturn = false;
        if (mInstance != null)
        {
            // The in-memory flag is reloaded from preferences on each call, so a value committed
            // by an earlier instance is picked up. With no instance the result is false even if
            // the stored flag is true.
            mInstance.adRemoved = mInstance.sharedPref.getBoolean("com.cms.kovacnica.remads", false);
            toReturn = mInstance.adRemoved;
        }
        return toReturn;
    }




    /*************************************
     Hide start ADD when leading view is present
     *************************************/

    public static void loadingStarted()
    {
        // Call while a loading view is shown. It lets a start action's CMSAdMobProvider or
        // CMSFacebookAdsProvider load instead of being skipped.
        loadingHidden = false;
    }

    public static void loadingHidden()
    {
        // Once loading is hidden, a start-action CMSAdMobProvider or CMSFacebookAdsProvider that
        // has loaded but not yet submitted a status is marked submitted and not ready for type 6.
        // Providers that already submitted are left as they are.
        loadingHidden = true;
        if(mInstance != null && mInstance.cmsParser != null)
        {
            for (Map.Entry<String, CMSAction> entry : mInstance.cmsParser.getActions().entrySet())
            {
                // 6 = start interstitial
                if (entry.getValue().getType() == 6)
                {
                    for (Map.Entry<String, CMSProvider> iteamProvider : entry.getValue().getProviders().entrySet())
                    {
                        CMSProvider mCMSProvider = iteamProvider.getValue();
                        if(mCMSProvider instanceof CMSAdMobProvider || mCMSProvider instanceof CMSFacebookAdsProvider){
                            if (mCMSProvider.isLoadedForAdType(6) && !mCMSProvider.isAlreadySubmitStatusForStartAction())
                            {
                                mCMSProvider.setAlreadySubmitStatusForStartAction(true);
                                mCMSProvider.setIsReadyForAdType(6, false);
                            }
                        }
                    }
                    // Only the first start-interstitial action found is handled, matching
                    // loadProviderForAppStartAction.
                    break;
                }
            }
        }
    }

    /***********************************************************************************************
     ***********************************************************************************************
     **********
     **********    PRIVATE METHODS
     **********
     ***********************************************************************************************
     **********************************************************************************************/

    /**
     Creates a new instance when none exists or a refresh is needed (more than 5 minutes since pause),
     otherwise re-reports the current ad state to the interface.
     */
    private static void getInstance(final Activity mActivity, CMSMainInterface mCMSMainInterface)
    {


        if(mInstance != null)
        {
            // For example, a pause at time t and a resume at t + 301000 ms make stop run. That
            // sets cmsShouldRefreshCMS, so the block below replaces the instance.
            if ((System.currentTimeMillis() - mInstance.lastPauseTime) > 300000)
            {
                stop();
            }
            if (mInstance.cmsShouldRefreshCMS)
            {
                mInstance.cmsShouldRefreshCMS = false;
                // Cancelling the fallback keeps it from calling loadAllAction on the instance
                // being dropped.
                if(mInstance.appStartCountDownTimer != null)
                {
                    mInstance.appStartCountDownTimer.cancel();
                    mInstance.appStartCountDownTimer = null;
                }
                // The old instance is unregistered before the reference is dropped, so it stops
                // receiving ad messages that would otherwise drive callbacks from two instances,
                // and memory events.
                CMSMainMessageHandler.getInstance().unregister(mInstance);
                mActivity.getApplication().unregisterComponentCallbacks(mInstance.mComponentCallbacks);
                mInstance = null;
            }
        }

        if(mInstance == null)
        {
            // The new instance gets its interface and sends cmsStarted before registering for
            // messages and before its parser exists. WorkTaskParser then loads options in the
            // background, and the load continues in its onPostExecute.
            mInstance = new CMSMainNM(mActivity);
            mInstance.mCMSMainInterface = mCMSMainInterface;
            mInstance.mCMSMainInterface.cmsStarted();
            CMSMainMessageHandler.getInstance().register(mInstance);
            mInstance.loadAllActionStarted = false;
            mInstance.cmsParser = new CMSGetOptionParser(mActivity);
            // The parser receives the stored removed-ads flag; adsRemoved also refreshes adRemoved
            // on the new instance here.
            mInstance.cmsParser.setAdRemoved(adsRemoved());
            mInstance.new WorkTaskParser().execute();
        }
        else
        {
            mInstance.mCMSMainInterface = mCMSMainInterface;
            if(mInstance.cmsParser != null)
            {
                // The existing instance takes the new activity as parser context, so later toasts,
                // UI posts and provider loads use it.
                mInstance.cmsParser.setContext(mActivity);
                // After 250 ms, optionsReady is sent again if options loaded, each banner, native
                // and video reward action is re-reported, and every provider is resumed.
                new CountDownTimer(250, 250)
                {
                    @Override
                    public void onTick(long millisUntilFinished) {}

                    @Override
                    public void onFinish()
                    {
                        // These checks are repeated because the activity can finish, or the
                        // instance be dropped, during the wait.
                        if(mInstance != null && mActivity != null && !mActivity.isFinishing() && mInstance.mCMSMainInterface!= null)
                        {
                            if (mInstance.cmsParser.isSuccesLoad())
                            {
                                mInstance.mCMSMainInterface.optionsReady();
                            }
                            for (Map.Entry<String, CMSAction> entry : mInstance.cmsParser.getActions().entrySet())
                            {
                                // Ready actions are reported available unless removed ads apply to
                                // them. Others are reported unavailable only when actionLoaded is
                                // true, so actions still loading send nothing. For example, a
                                // ready but disableable banner with ads removed gets
                                // bannerUnavaibleForActionID if it has loaded.
                                if(entry.getValue().adTypeReady() && (!adsRemoved() || !entry.getValue().isCanDisable()))
                                {
                                    if (entry.getValue().getType() == 1)
                                    {
                                        mInstance.mCMSMainInterface.bannerAvaiableForActionID(entry.getKey());
                                    }
                                    else if (entry.getValue().getType() == 4)
                                    {
                                        mInstance.mCMSMainInterface.nativeAvaiableForActionID(entry.getKey());
                                    }
                                    else if (entry.getValue().getType() == 3)
                                    {
                                        mInstance.mCMSMainInterface.videoRewardedAvaiableForActionID(entry.getKey());
                                    }
                                }
                                else
                                {
                                    if (entry.getValue().getType() == 1 && entry.getValue().actionLoaded())
                                    {
                                        mInstance.mCMSMainInterface.bannerUnavaibleForActionID(entry.getKey());
                                    }
                                    else if (entry.getValue().getType() == 4 && entry.getValue().actionLoaded())
                                    {
                                        mInstance.mCMSMainInterface.nativeUnavaiableForActionID(entry.getKey());
                                    }
                                    else if (entry.getValue().getType() == 3 && entry.getValue().actionLoaded())
                                    {
                                        mInstance.mCMSMainInterface.videoRewardedUnavaiableForActionID(entry.getKey());
                                    }
                                }
                                // Every provider is resumed, whether its action is ready or not.
                                for (Map.Entry<String, CMSProvider> iteamProvider : entry.getValue().getProviders().entrySet())
                                {
                                    CMSProvider mCMSProvider = iteamProvider.getValue();
                                    if(mCMSProvider != null)
                                    {
                                        mCMSProvider.resume(mActivity);
                                    }
                                }
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * This loads the start action first and everything else afterwards. It is held back while
     * paused or without a parser context.
     */
    private void initalLoadOfAppStart()
    {
        if (!cmsPaused && cmsParser != null  && cmsParser.getContext() != null)
        {

            loadProviderForAppStartAction(cmsParser.getContext());
            // This is a fallback: if the start action never reports ready or unready, all other
            // actions start loading after 6000 ms. The check repeats the pause and context
            // conditions because they can change during the wait; a pause holds the load back.
            appStartCountDownTimer = new CountDownTimer(6000, 1000)
            {
                @Override
                public void onTick(long millisUntilFinished) {}
                @Override
                public void onFinish()
                {
                    if(!cmsPaused && cmsParser != null && cmsParser.getContext() != null)
                    {
                        loadAllAction(cmsParser.getContext());
                    }
                    else
                    {
                        loadHeldBackByPause = true;
                    }
                }
            }.start();
        }
        else
        {
            // No timer starts on this path. resume replays the step after the options load, which
            // calls this method again unless consent is needed.
            loadHeldBackByPause = true;
        }
    }

    /**
     * Finds the first type 6 action and asks its next provider to load the start ad. If removed
     * ads apply to that action or it has no providers, it reports the start ad unavailable and
     * loads all other actions. With no type 6 action it reports "0" unavailable and does the same.
     * It is called again on "startInterstitialProvLoad" and after WorkTaskGetAds fetches ads for
     * it.
     */
    private void loadProviderForAppStartAction(Activity mActivity)
    {
        boolean startInterstitialDone = false;
        if (cmsParser != null)
        {
            for (Map.Entry<String, CMSAction> entry : cmsParser.getActions().entrySet())
            {
                // 6 = start interstitial
                if (entry.getValue().getType() == 6)
                {
                    startInterstitialDone = true;
                    // Removed ads skip a disableable start action completely; the other actions
                    // load immediately.
                    if(adRemoved && entry.getValue().isCanDisable())
                    {
                        if(mCMSMainInterface!= null){mCMSMainInterface.startInterstitialUnavaiableForActionID(entry.getKey());}

                        loadAllAction(mActivity);

                        break;
                    }
                    if(entry.getValue().getProviders().size() != 0)
                    {
                        // nextAddProvider picks the provider for this attempt. If it returns null,
                        // nothing loads and the loop ends, leaving the fallback timer to start the
                        // other actions.
                        CMSProvider mProvider = entry.getValue().nextAddProvider();
                        if(mProvider != null)
                        {
                            // A provider already loaded for type 6 is not loaded again.
                            if (!mProvider.isLoadedForAdType(entry.getValue().getType()))
                            {
                                // With no loading view shown, these two provider classes are not
                                // loaded. They are marked loaded and submitted but not ready for
                                // type 6, and no callback is sent here.
                                if ((mProvider instanceof CMSAdMobProvider || mProvider instanceof CMSFacebookAdsProvider)  && loadingHidden)
                                {
                                    mProvider.setAlreadySubmitStatusForStartAction(true);
                                    mProvider.setLoadedForAdType(6, true);
                                    mProvider.setIsReadyForAdType(6, false);
                                }
                                else
                                {
                                    if (mProvider instanceof CMSWBAdsProvider || mProvider instanceof CMSWCrossPromotionProvider || mProvider instanceof CMSWCrossPromotionForceProvider)
                                    {
                                        // The country lookup runs in the background. The load
                                        // below does not wait for it.
                                        if (simCountry.equalsIgnoreCase("WW"))
                                        {
                                            new WorkTaskGetCountry().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                        // Without server configuration the forced cross-promotion
                                        // provider is skipped in the same way. The break leaves
                                        // the action loop without loading anything, so only the
                                        // fallback timer or a later message starts the other
                                        // actions.
                                        if(!fromServer && mProvider instanceof CMSWCrossPromotionForceProvider)
                                        {
                                            mProvider.setAlreadySubmitStatusForStartAction(true);
                                            mProvider.setLoadedForAdType(6, true);
                                            mProvider.setIsReadyForAdType(6, false);
                                            break;
                                        }
                                        // The ad lists are fetched first. WorkTaskGetAds receives
                                        // an argument, so on success it returns 1, and its
                                        // onPostExecute calls this method again, which then
                                        // reaches setAds.
                                        if(!fromServer && !cmsParser.getAdsStatus())
                                        {
                                            new WorkTaskGetAds().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,1);
                                            break;
                                        }
                                        // Each of these providers receives its own list from the
                                        // parser before it loads.
                                        if(mProvider instanceof CMSWBAdsProvider)
                                        {
                                            ((CMSWBAdsProvider)mProvider).setAds(cmsParser.getWbAds());
                                        }
                                        else if (mProvider instanceof CMSWCrossPromotionProvider)
                                        {
                                            ((CMSWCrossPromotionProvider)mProvider).setAds(cmsParser.getCrossPromotionAds());
                                        }
                                        else
                                        {
                                            ((CMSWCrossPromotionForceProvider)mProvider).setAds(cmsParser.getCrossPromotionForceAds());
                                        }
                                    }
                                    else if (mProvider instanceof CMSIronSource)
                                    {
                                        // IronSource is initialized once per instance, before its
                                        // first load.
                                        if(!isIronSourceInit)
                                        {
                                            isIronSourceInit = true;
                                            ((CMSIronSource)mProvider).init(mActivity);
                                        }
                                    }
                                    // Loads with the action's type, which is 6 here.
                                    mProvider.load(mActivity, entry.getValue().getType());
                                }
                            }
                        }
                        // Only the first type 6 action is processed, whatever the outcome.
                        break;
                    }
                    else
                    {
                        if(mCMSMainInterface!= null){mCMSMainInterface.startInterstitialUnavaiableForActionID(entry.getKey());}

                        loadAllAction(mActivity);

                        break;
                    }
                }
            }
            // No start action is configured, so the host gets "0" as unavailable and the other
            // actions load at once.
            if(!startInterstitialDone)
            {
                //SUBMIT THAT START ADD IS UNAVAILABLE
                if (mCMSMainInterface != null) {mCMSMainInterface.startInterstitialUnavaiableForActionID("0");}
                loadAllAction(mActivity);
            }
        }
    }

    /**
     * Loads the providers of every action except the start action, at most once per instance. It
     * needs an activity and an available network; without a network nothing is marked started, so
     * a later call can try again.
     */
    private void loadAllAction(Activity mActivity)
    {
        if ( mActivity != null && CMSHelperFunctions.isNetworkAvailable(mActivity) && !loadAllActionStarted)
        {
            loadAllActionStarted = true;
            // Once this runs, the app-start fallback timer is cancelled.
            if (appStartCountDownTimer != null){appStartCountDownTimer.cancel();}
            if (cmsParser != null && mActivity != null)
            {
                boolean needToLoadAds = false;
                boolean needToLoadUnity = false;
                // This flag tracks banner actions (type 1). If no banner action exists,
                // bannerUnavaibleForActionID("0") is sent after the loop.
                boolean createDummyBanner = true;
                boolean createDummyNative = true;
                boolean createDummyRewardVideo = true;
                for (Map.Entry<String, CMSAction> entry : cmsParser.getActions().entrySet())
                {
                    // types: 1 = banner, 3 = video reward, 4 = native, 6 = start interstitial
                    if (entry.getValue().getType() != 6)
                    {
                        if(entry.getValue().getType() ==  1)
                        {
                            createDummyBanner = false;
                        }
                        else if(entry.getValue().getType() == 4)
                        {
                            createDummyNative = false;
                        }
                        else if(entry.getValue().getType() == 3)
                        {
                            createDummyRewardVideo = false;
                        }
                        // An action with providers loads them unless removed ads apply to it;
                        // otherwise its type is reported unavailable at once. For example, a
                        // disableable banner with adRemoved true gets bannerUnavaibleForActionID.
                        if (entry.getValue().getProviders().size() > 0 && (!adRemoved || !entry.getValue().isCanDisable()))
                        {
                            for(Map.Entry<String, CMSProvider> providerEntry : entry.getValue().getProviders().entrySet())
                            {
                                CMSProvider mProvider = providerEntry.getValue();
                                if (mProvider instanceof CMSWBAdsProvider || mProvider instanceof CMSWCrossPromotionProvider || mProvider instanceof CMSWCrossPromotionForceProvider)
                                {
                                    // Without server configuration and before ads are fetched,
                                    // these providers wait. A single WorkTaskGetAds after the loop
                                    // fetches the lists, and its result 2 loads them.
                                    if(!fromServer && !cmsParser.getAdsStatus())
                                    {
                                        needToLoadAds = true;
                                    }
                                    else
                                    {
                                        if (mProvider instanceof CMSWBAdsProvider)
                                        {
                                            ((CMSWBAdsProvider)mProvider).setAds(cmsParser.getWbAds());
                                        }
                                        else if (mProvider instanceof CMSWCrossPromotionProvider)
                                        {
                                            ((CMSWCrossPromotionProvider)mProvider).setAds(cmsParser.getCrossPromotionAds());
                                        }
                                        else
                                        {
                                            ((CMSWCrossPromotionForceProvider)mProvider).setAds(cmsParser.getCrossPromotionForceAds());
                                        }
                                        // Providers already loaded for this type are skipped.
                                        if (!mProvider.isLoadedForAdType(entry.getValue().getType()))
                                        {
                                            mProvider.load(mActivity, entry.getValue().getType());
                                        }
                                    }
                                }
                                else
                                {
                                    if (!mProvider.isLoadedForAdType(entry.getValue().getType()))
                                    {
                                        // configureAllPlacemnet runs once per call, at the first
                                        // unloaded CMSUnityAdsProvider, with every Unity placement
                                        // from the parser.
                                        if (mProvider instanceof CMSUnityAdsProvider && !needToLoadUnity)
                                        {
                                            needToLoadUnity = true;
                                            ((CMSUnityAdsProvider)mProvider).configureAllPlacemnet(cmsParser.getAllUnityPlacement(), mActivity);
                                        }
                                        if (mProvider instanceof CMSIronSource && !isIronSourceInit)
                                        {
                                            isIronSourceInit = true;
                                            ((CMSIronSource)mProvider).init(mActivity);
                                        }
                                        mProvider.load(mActivity, entry.getValue().getType());
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Start interstitial and exit interstitial types get no callback here.
                            if (mCMSMainInterface != null)
                            {
                                switch (entry.getValue().getType())
                                {
                                    case 1:
                                        mCMSMainInterface.bannerUnavaibleForActionID(entry.getKey());
                                        break;
                                    case 3:
                                        mCMSMainInterface.videoRewardedUnavaiableForActionID(entry.getKey());
                                        break;
                                    case 4:
                                        mCMSMainInterface.nativeUnavaiableForActionID(entry.getKey());
                                        break;
                                }
                            }
                        }
                    }
                }
                // A missing type is reported with the action ID "0", so a host waiting for banner,
                // native or video reward news still gets an answer.
                if (createDummyBanner && mCMSMainInterface != null)
                {
                    mCMSMainInterface.bannerUnavaibleForActionID("0");
                }
                if (createDummyNative && mCMSMainInterface != null)
                {
                    mCMSMainInterface.nativeUnavaiableForActionID("0");
                }
                if (createDummyRewardVideo && mCMSMainInterface != null)
                {
                    mCMSMainInterface.videoRewardedUnavaiableForActionID("0");
                }
                // Runs with no argument, so a successful fetch returns 2 and loads the waiting
                // providers of the non-start actions.
                if(needToLoadAds)
                {
                    new WorkTaskGetAds().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    public static boolean shouldRemoveNativeAd()
    {
        // False when there is no instance.
        return mInstance != null && mInstance.shouldRemoveNative;
    }

    /***********************************************************************************************
     ***********************************************************************************************
     **********
     **********    WORK TASK
     **********
     ***********************************************************************************************
     **********************************************************************************************/

    private class WorkTaskGetAds extends AsyncTask<Integer,Integer,Integer>
    {
        @Override
        protected Integer doInBackground(Integer... integers)
        {
            if(cmsParser != null && cmsParser.getContext() != null)
            {
                cmsParser.getAds();
                if(cmsParser.getAdsStatus())
                {
                    // any argument means the request came from the start action
                    if(integers.length > 0)
                    {
                        return 1;
                    }
                    return 2;
                }
                else
                {
                    return 0;
                }
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            if(cmsParser != null && cmsParser.getContext() != null)
            {
                // Result 1 goes back to the start action, which now finds the ad lists and loads.
                if(result == 1)
                {
                    loadProviderForAppStartAction(cmsParser.getContext());
                }
                else if(result == 2)
                {
                    // Result 2 loads only the CMSWBAdsProvider and cross-promotion providers of
                    // non-start actions that removed ads do not block. loadAllAction already
                    // handled the other providers.
                    for (Map.Entry<String, CMSAction> entry : cmsParser.getActions().entrySet())
                    {
                        if (entry.getValue().getType() != 6)
                        {
                            if (!adRemoved || !entry.getValue().isCanDisable())
                            {
                                for(Map.Entry<String, CMSProvider> providerEntry : entry.getValue().getProviders().entrySet())
                                {
                                    CMSProvider mProvider = providerEntry.getValue();
                                    if (mProvider instanceof CMSWBAdsProvider || mProvider instanceof CMSWCrossPromotionProvider || mProvider instanceof CMSWCrossPromotionForceProvider)
                                    {
                                        if (mProvider instanceof CMSWBAdsProvider)
                                        {
                                            ((CMSWBAdsProvider)mProvider).setAds(cmsParser.getWbAds());
                                        }
                                        else if (mProvider instanceof CMSWCrossPromotionProvider)
                                        {
                                            ((CMSWCrossPromotionProvider)mProvider).setAds(cmsParser.getCrossPromotionAds());
                                        }
                                        else
                                        {
                                            ((CMSWCrossPromotionForceProvider)mProvider).setAds(cmsParser.getCrossPromotionForceAds());
                                        }
                                        if(!mProvider.isLoadedForAdType(entry.getValue().getType()))
                                        {
                                            mProvider.load(cmsParser.getContext(), entry.getValue().getType());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads options on a background thread, then continues startup on the main thread. resume also
     * calls onPostExecute directly to replay a step that a pause held back.
     */
    private class WorkTaskParser extends AsyncTask<Integer,Integer,Integer>
    {
        @Override
        protected Integer doInBackground(Integer... integers)
        {
            // getOptions blocks the background thread while it fetches. isSuccesLoad then decides
            // between 1 and 0.
            cmsParser.getOptions();
            if (cmsParser.isSuccesLoad()){ return 1; }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer)
        {
            // An empty configuration, with no actions and no options, shows an error toast at most
            // three times per instance. This check runs whatever the load result.
            if (cmsParser != null && cmsParser.getContext() != null && cmsParser.getNumberOfActions() == 0 && cmsParser.getNumberOfAppOption() == 0 && unknowIdentityDialogShowCounter < 3)
            {
                unknowIdentityDialogShowCounter++;
                if(!CMSHelperFunctions.checkFromGooglePlay(cmsParser.getContext()))
                {
                    Toast.makeText(cmsParser.getContext(), Html.fromHtml("<big><b>CMS ERROR!</b></big><br /><br />Ova app ne postoji u CMS-u <br /> ili nema actions i/ili options  <br /> ili ni jedan izvor nije vratio podatke (server, kes, fajl) <br /><br />Proverite u CMS konzoli i pokusajte ponovo!"), Toast.LENGTH_LONG).show();
                }
            }
            if (integer == 1)
            {
                if (mCMSMainInterface != null) { mCMSMainInterface.optionsReady(); }
                if (!cmsPaused && cmsParser != null  && cmsParser.getContext() != null)
                {
                    // For example, configured version 2 with stored 1 asks for consent, while
                    // stored 2 starts loading. A configured version of 0 never asks.
                    if (cmsParser.getConsentVersion() != 0 && cmsParser.getConsentVersion() > sharedPref.getInt("consentK", 0))
                    {
                        if (mCMSMainInterface != null){mCMSMainInterface.onNeedConsent();}
                    }
                    else
                    {
                        initalLoadOfAppStart();
                    }
                }
                else
                {
                    // A pause or a missing context holds the load back. resume replays this step
                    // with the same result.
                    loadHeldBackByPause = true;
                }
            }
            else if (cmsParser != null && cmsParser.getContext() != null)
            {
                // retry loading options
                new CountDownTimer(3500, 500)
                {
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                    }

                    @Override
                    public void onFinish()
                    {
                        if(!cmsPaused && cmsParser.getContext() != null && !cmsParser.getContext().isFinishing())
                        {
                            new WorkTaskParser().execute();
                        }
                        else
                        {
                            loadHeldBackByPause = true;
                        }
                    }
                }.start();
            }
            else
            {
                // With no parser context the instance is dropped. The next static call that finds
                // no instance calls resume to build one.
                mInstance = null;
            }
        }
    }

    /**
     * Runs CMSCountryParser.getIpCountry on a background thread using the parser's context. It
     * returns 1 when it ran and 0 when there is no context.
     */
    private class WorkTaskGetCountry extends AsyncTask<Integer,Integer,Integer>
    {

        /**
         * Created inside doInBackground, so it stays null until the task runs with a context.
         */
        CMSCountryParser mCMSCountryParser;
        @Override
        protected Integer doInBackground(Integer... integers)
        {
            if(cmsParser != null && cmsParser.getContext() != null)
            {
                mCMSCountryParser = new CMSCountryParser(cmsParser.getContext());
                mCMSCountryParser.getIpCountry();
                return 1;
            }
            return 0;
        }


    }
}
