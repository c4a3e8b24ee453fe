package com.cms.parsers;

import android.app.Activity;
import android.content.Context;

import com.cms.helpers.CMSHelperFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class CMSCountryParser
{
    private final Activity mContext;

    public CMSCountryParser(Activity mActivity)
    {
        mContext = mActivity;
    }

    /**
     * Asks the CMS server for this device's country and stores it where CMSGetOptionParser reads it.
     */
    public void getIpCountry()
    {
        String answer = CMSHelperFunctions.httpGet(CMSGetOptionParser.serverUrl + "country");
        if (answer != null)
        {
            try
            {
                String country = new JSONObject(answer).getString("country");
                mContext.getSharedPreferences("com.cms.kovacnica", Context.MODE_PRIVATE).edit().putString(CMSGetOptionParser.IP_COUNTRY, country).apply();
            }
            catch (JSONException e)
            {
                // the country stays unknown
            }
        }
    }
}
