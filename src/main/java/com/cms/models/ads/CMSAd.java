package com.cms.models.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.cms.helpers.messages.CMSMainMessageHandler;
import com.cms.models.message.CMSMainMessage;

import org.json.JSONObject;

/**
 * A native or house ad: title, image and link. The provider that hands it out sets
 * the action it is for; a click opens the link and tells CMSMainNM ("nativeADClick").
 */
public class CMSAd
{
    private final String mTitle;
    private final String mImage;
    private final String mLink;
    private Bitmap mBitmap;
    private String mForActionId;

    public CMSAd(JSONObject json)
    {
        mTitle = json.optString("title");
        mImage = json.optString("image", null);
        mLink = json.optString("link", null);
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getImage()
    {
        return mImage;
    }

    public Bitmap getBitmap()
    {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap)
    {
        mBitmap = bitmap;
    }

    public void setForActionId(String forActionId)
    {
        mForActionId = forActionId;
    }

    /**
     Call when the user clicks the ad.
     @param mActivity Refrence to current activity
     */
    public void onClick(Activity mActivity)
    {
        openLink(mActivity);
        CMSMainMessageHandler.getInstance().sendNotification(new CMSMainMessage("nativeADClick", mForActionId));
    }

    public void openLink(Activity mActivity)
    {
        if (mLink != null)
        {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mLink)));
        }
    }
}
