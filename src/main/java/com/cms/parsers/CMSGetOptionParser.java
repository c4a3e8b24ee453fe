/*
 * Loads the SDK's configuration and keeps it as parsed state that the rest of the SDK queries.
 * getOptions picks a source: with server mode on, it fetches from the server for this app and
 * country, then falls back to the last good answer cached in shared preferences, and last to the
 * JSON file bundled in assets. Each source goes through parse, which first empties all state, so a
 * failed source leaves nothing half-loaded. parse builds the actions with their providers, the app
 * options and, through readAds, three house-ad lists; getAds can later refresh only those lists.
 * clearAll makes each action unregister its receiver before the state is dropped.
 */
package com.cms.parsers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cms.CMSMainNM;
import com.cms.helpers.CMSHelperFunctions;
import com.cms.models.actions.CMSAction;
import com.cms.models.ads.CMSAd;
import com.cms.models.providers.CMSAdMobProvider;
import com.cms.models.providers.CMSFacebookAdsProvider;
import com.cms.models.providers.CMSIronSource;
import com.cms.models.providers.CMSProvider;
import com.cms.models.providers.CMSUnityAdsProvider;
import com.cms.models.providers.CMSWBAdsProvider;
import com.cms.models.providers.CMSWCrossPromotionForceProvider;
import com.cms.models.providers.CMSWCrossPromotionProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the config (consent version, app options, actions and the house ads) from the CMS server,
 * its cache or the file bundled in the app's assets.
 */
public class CMSGetOptionParser
{
    /**
     * The CMS server's address; this machine by default.
     */
    public static String serverUrl = "http://localhost:8080/";
    /**
     * Asset read when server mode is off, or when neither the server nor the cache gives a config
     * with an action or option.
     */
    public static final String CONFIG_FILE = "cms_config.json";
    /**
     * Package-private so CMSCountryParser writes the IP country under the same key that getCountry
     * reads.
     */
    static final String IP_COUNTRY = "com.cms.kovacnica.ipCountry";
    /**
     * Holds the raw text of the last server answer that parsed with at least one action or option;
     * only getOptions writes it.
     */
    private static final String CACHE = "com.cms.kovacnica.cache";
    private Activity mContext;
    private final SharedPreferences mSharedPref;
    /**
     * True after a parse that produced at least one action or app option; clearAll resets it.
     */
    private boolean mSuccesLoad = false;
    /**
     * Read only while parse builds providers, so a change takes effect at the next getOptions.
     */
    private boolean mAdRemoved = false;
    /**
     * True when the last readAds found any of the three house-ad keys, even one holding an empty
     * array.
     */
    private boolean mAdsStatus = false;
    private int mConsentVersion = 0;
    /**
     * A linked map keeps actions in config order; a repeated id replaces the earlier action but
     * keeps its first position.
     */
    private final Map<String, CMSAction> mActions = new LinkedHashMap<>();
    private final Map<String, JSONObject> mAppOptions = new HashMap<>();
    /**
     * readAds and clearAll replace these lists rather than emptying them, so a list a caller got
     * earlier keeps its old ads.
     */
    private List<CMSAd> mWbAds = new ArrayList<>();
    private List<CMSAd> mCrossPromotionAds = new ArrayList<>();
    private List<CMSAd> mCrossPromotionForceAds = new ArrayList<>();

    public CMSGetOptionParser(Activity mActivity)
    {
        mContext = mActivity;
        // This is the same preferences file that CMSCountryParser writes, which is how the IP
        // country reaches getCountry; the server cache lives here too.
        mSharedPref = mActivity.getSharedPreferences("com.cms.kovacnica", Context.MODE_PRIVATE);
    }

    public Activity getContext()
    {
        return mContext;
    }

    /**
     * Later calls use the new activity for assets, package name and SIM country; the preferences
     * object stays the one opened in the constructor.
     */
    public void setContext(Activity mActivity)
    {
        mContext = mActivity;
    }

    public void setAdRemoved(boolean adRemoved)
    {
        mAdRemoved = adRemoved;
    }

    /**
     * With CMSMainNM.fromServer set: the server, kept as the cache, else the cache; then, or
     * without it, the bundled file.
     */
    public void getOptions()
    {
        if (CMSMainNM.fromServer)
        {
            // The path is appended straight to serverUrl, so serverUrl must end with a slash; the
            // country is the stored IP country, else the SIM one.
            String config = CMSHelperFunctions.httpGet(serverUrl + "options?app=" + mContext.getPackageName() + "&country=" + getCountry());
            if (parse(config))
            {
                // Cached only after it parsed with an action or option, so an empty or failed
                // answer never overwrites the last good config.
                mSharedPref.edit().putString(CACHE, config).apply();
                return;
            }
            // When the server gives nothing usable, the last good answer is reused; a null cache
            // makes parse return false.
            if (parse(mSharedPref.getString(CACHE, null)))
            {
                return;
            }
        }
        try
        {
            // The result is not checked here; callers learn it from isSuccesLoad.
            parse(CMSHelperFunctions.readStream(mContext.getAssets().open(CONFIG_FILE)));
        }
        catch (IOException e)
        {
            // With the asset missing, parse(null) just clears everything and leaves isSuccesLoad
            // false.
            parse(null);
        }
    }

    /**
     @return true when the config holds an action or an app option
     */
    private boolean parse(String config)
    {
        // Every attempt starts from empty state, so nothing from an earlier source survives a
        // fallback.
        clearAll();
        if (config == null)
        {
            return false;
        }
        try
        {
            JSONObject json = new JSONObject(config);
            mConsentVersion = json.optInt("consentVersion", 0);
            JSONArray options = json.optJSONArray("options");
            for (int i = 0; options != null && i < options.length(); i++)
            {
                // An option without id or fields throws, and the whole config is then dropped.
                mAppOptions.put(options.getJSONObject(i).getString("id"), options.getJSONObject(i).getJSONObject("fields"));
            }
            JSONArray actions = json.optJSONArray("actions");
            for (int i = 0; actions != null && i < actions.length(); i++)
            {
                JSONObject action = actions.getJSONObject(i);
                String actionId = action.getString("id");
                // canDisable is false when absent; a missing id or type throws.
                CMSAction mAction = new CMSAction(actionId, action.getInt("type"), action.optBoolean("canDisable"));
                mActions.put(actionId, mAction);
                JSONArray providers = action.optJSONArray("providers");
                // With ads removed and a disableable action, the loop never runs: the action is
                // kept, but it has no providers.
                for (int j = 0; providers != null && !(mAdRemoved && mAction.isCanDisable()) && j < providers.length(); j++)
                {
                    String name = providers.getJSONObject(j).getString("name");
                    // placement is null when absent; an unknown name gives null and is skipped,
                    // and a later provider with the same name replaces the earlier one.
                    CMSProvider mProvider = makeProvider(name, actionId, providers.getJSONObject(j).optString("placement", null));
                    if (mProvider != null)
                    {
                        mAction.getProviders().put(name, mProvider);
                    }
                }
            }
            // A malformed house-ad entry throws here too, so one bad ad list discards the whole
            // config.
            readAds(json);
        }
        catch (JSONException e)
        {
            // Removes the actions and options added before the error, so a broken config counts as
            // nothing loaded.
            clearAll();
        }
        // Example: a config holding only house ads gives 0 + 0 = 0, so parse returns false and
        // getOptions moves on to the next source.
        mSuccesLoad = mActions.size() + mAppOptions.size() > 0;
        return mSuccesLoad;
    }

    private CMSProvider makeProvider(String name, String actionId, String placement)
    {
        // Names match exactly and by case; the two cross-promotion names yield a provider only
        // while CMSMainNM.hasCrossPromotion is set, and the house-ad providers take no placement.
        switch (name)
        {
            case "admob":
                return new CMSAdMobProvider(actionId, placement);
            case "facebook":
                return new CMSFacebookAdsProvider(actionId, placement);
            case "ironsource":
                return new CMSIronSource(actionId, placement);
            case "unity":
                return new CMSUnityAdsProvider(actionId, placement);
            case "wb":
                return new CMSWBAdsProvider(actionId);
            case "crosspromotion":
                return CMSMainNM.hasCrossPromotion ? new CMSWCrossPromotionProvider(actionId) : null;
            case "crosspromotionforce":
                return CMSMainNM.hasCrossPromotion ? new CMSWCrossPromotionForceProvider(actionId) : null;
        }
        return null;
    }

    /**
     * Takes the house-ad lists that the server's answer holds.
     */
    private void readAds(JSONObject json) throws JSONException
    {
        mWbAds = ads(json.optJSONArray("wbAds"));
        mCrossPromotionAds = ads(json.optJSONArray("crossPromotionAds"));
        mCrossPromotionForceAds = ads(json.optJSONArray("crossPromotionForceAds"));
        // Presence of a key counts, not its contents, so an empty array still sets the status.
        mAdsStatus = json.has("wbAds") || json.has("crossPromotionAds") || json.has("crossPromotionForceAds");
    }

    private List<CMSAd> ads(JSONArray array) throws JSONException
    {
        List<CMSAd> ads = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
        {
            // A non-object entry throws JSONException, which the caller handles.
            ads.add(new CMSAd(array.getJSONObject(i)));
        }
        return ads;
    }

    /**
     * Asks the server for the house ads of this device's country.
     */
    public void getAds()
    {
        // Only the three house-ad lists and the status can change here; actions and options stay
        // as they are.
        String answer = CMSHelperFunctions.httpGet(serverUrl + "ads?country=" + getCountry());
        try
        {
            // A null answer becomes an empty string, which JSONObject rejects, so the catch covers
            // a failed request as well as bad JSON.
            readAds(new JSONObject(answer != null ? answer : ""));
        }
        catch (JSONException e)
        {
            // no ads: getAdsStatus stays false
        }
    }

    /**
     @return the IP country that CMSCountryParser stored, else the SIM country
     */
    private String getCountry()
    {
        // The SIM country is the default argument, so it is computed on every call, even when an
        // IP country is stored.
        return mSharedPref.getString(IP_COUNTRY, CMSHelperFunctions.getSimCountry(mContext));
    }

    public boolean isSuccesLoad()
    {
        return mSuccesLoad;
    }

    public int getNumberOfActions()
    {
        return mActions.size();
    }

    public int getNumberOfAppOption()
    {
        return mAppOptions.size();
    }

    public Map<String, CMSAction> getActions()
    {
        // Returns the live map, which parse and clearAll empty, so callers should not hold it
        // across a reload.
        return mActions;
    }

    public boolean canActionDisabled(String actionId)
    {
        CMSAction mAction = mActions.get(actionId);
        // An unknown id counts as not disableable.
        return mAction != null && mAction.isCanDisable();
    }

    public List<String> getAllUnityPlacement()
    {
        List<String> placements = new ArrayList<>();
        // Follows action config order; an entry is null when the config gave that provider no
        // placement.
        for (CMSAction mAction : mActions.values())
        {
            for (CMSProvider mProvider : mAction.getProviders().values())
            {
                if (mProvider instanceof CMSUnityAdsProvider)
                {
                    placements.add(mProvider.getPlacement());
                }
            }
        }
        return placements;
    }

    /**
     @return the field's value, or null when the option or the field is unknown
     */
    public String getFieldForAppOption(String optionId, String fieldId)
    {
        JSONObject fields = mAppOptions.get(optionId);
        // optString turns a non-string value into its text, so a numeric 5 comes back as "5"; a
        // missing field gives the null fallback.
        return fields != null ? fields.optString(fieldId, null) : null;
    }

    /**
     @return the config's consent version; 0 when it asks for no consent
     */
    public int getConsentVersion()
    {
        return mConsentVersion;
    }

    public boolean getAdsStatus()
    {
        return mAdsStatus;
    }

    public List<CMSAd> getWbAds()
    {
        return mWbAds;
    }

    public List<CMSAd> getCrossPromotionAds()
    {
        return mCrossPromotionAds;
    }

    public List<CMSAd> getCrossPromotionForceAds()
    {
        return mCrossPromotionForceAds;
    }

    public void clearAll()
    {
        // Each action unregisters its receiver and clears before the map drops it, so no receiver
        // stays registered on a discarded action.
        for (CMSAction mAction : mActions.values())
        {
            mAction.unregisterReceiver();
            mAction.clear();
        }
        mActions.clear();
        mAppOptions.clear();
        mWbAds = new ArrayList<>();
        mCrossPromotionAds = new ArrayList<>();
        mCrossPromotionForceAds = new ArrayList<>();
        mAdsStatus = false;
        mSuccesLoad = false;
        // mAdRemoved and the context are kept, so the next parse still honours removed ads.
        mConsentVersion = 0;
    }
}
