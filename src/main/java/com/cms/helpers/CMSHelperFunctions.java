/*
 * Small static helpers for device facts and networking: the SIM's country, the installing store,
 * whether a network is connected, and a blocking HTTP GET whose body readStream decodes as UTF-8.
 */
package com.cms.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CMSHelperFunctions
{
    /**
     * The SIM's country code in upper case, or "WW" when there is none.
     */
    public static String getSimCountry(Context context)
    {
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = mTelephonyManager != null ? mTelephonyManager.getSimCountryIso() : null;
        // A missing service, a null code and an empty code all fall back to "WW"; a code such as
        // "us" becomes "US".
        if (country == null || country.length() == 0)
        {
            return "WW";
        }
        return country.toUpperCase();
    }

    /**
     * True when the app was installed from Google Play.
     */
    public static boolean checkFromGooglePlay(Context context)
    {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // A null installer, as for a sideloaded app, gives false because equals is called on the
        // constant.
        return "com.android.vending".equals(installer);
    }

    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager != null ? mConnectivityManager.getActiveNetworkInfo() : null;
        return mNetworkInfo != null && mNetworkInfo.isConnected();
    }

    /**
     * The body of a GET request, or null when the request fails.
     */
    public static String httpGet(String url)
    {
        try
        {
            HttpURLConnection mConnection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and each read wait at most 5000 ms. The call blocks its thread until the
            // body arrives or one of these runs out.
            mConnection.setConnectTimeout(5000);
            mConnection.setReadTimeout(5000);
            try
            {
                // Any status other than 200, 204 included, gives null, just as an exception does.
                if (mConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    return null;
                }
                return readStream(mConnection.getInputStream());
            }
            finally
            {
                // Runs on every path, including the early null return.
                mConnection.disconnect();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static String readStream(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1; a 5000-byte body arrives as 4096
        // bytes, then 904.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer))
        {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
