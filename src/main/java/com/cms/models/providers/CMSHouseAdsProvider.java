/*
 * Serves house ads from a list given by setAds. Each load downloads one ad's image on a background
 * thread and reports the result through CMSProvider's loadStarted and loadFinished. The last
 * loaded ad, mAd, is what show, getBanner and getNativeAd use, and each of them first checks the
 * ready flag kept by CMSProvider. A shown full-screen ad posts "show". Its dismissal posts
 * "reward" for type 3, then "close", and starts the next load.
 */
package com.cms.models.providers;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cms.models.ads.CMSAd;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The base of the house-ad providers, which serve the CMS server's ads. A load takes the next ad
 * of its list and loads its image; it is ready when the image came.
 */
public abstract class CMSHouseAdsProvider extends CMSProvider
{
    private List<CMSAd> mAds = new ArrayList<>();
    /**
     * Counts loads. Taken modulo the list size it cycles the ads, so with three ads the loads pick
     * 0, 1, 2, 0.
     */
    private int mNextAd = 0;
    /**
     * Set on the main thread when an image download ends, even a failed one, so only the ready
     * flag tells whether it can be shown.
     */
    private CMSAd mAd;

    public CMSHouseAdsProvider(String actionId)
    {
        super(actionId, null);
    }

    public void setAds(List<CMSAd> ads)
    {
        // mNextAd is kept, so the next pick continues the count modulo the new list's size.
        mAds = ads;
    }

    @Override
    public void load(Activity mActivity, final int adType)
    {
        // Clears the previous answer first, so the action sees this provider as unanswered until
        // loadFinished.
        loadStarted(adType);
        if (mAds.isEmpty())
        {
            // An empty list answers not-ready at once, synchronously, without a background task.
            loadFinished(adType, false);
            return;
        }
        final CMSAd ad = mAds.get(mNextAd++ % mAds.size());
        new AsyncTask<Void, Void, Bitmap>()
        {
            @Override
            protected Bitmap doInBackground(Void... voids)
            {
                try (InputStream in = new URL(ad.getImage()).openStream())
                {
                    return BitmapFactory.decodeStream(in);
                }
                catch (Exception e)
                {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap)
            {
                ad.setBitmap(bitmap);
                mAd = ad;
                // A null bitmap from any download or decode failure makes the answer not-ready.
                loadFinished(adType, bitmap != null);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The ad's image and title; a tap opens its link.
     */
    private LinearLayout adView(final Activity mActivity)
    {
        // Captured now, so a later load that replaces mAd does not change a view already built. A
        // tap only opens the link and posts no click message.
        final CMSAd ad = mAd;
        LinearLayout mLayout = new LinearLayout(mActivity);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        ImageView mImage = new ImageView(mActivity);
        mImage.setImageBitmap(ad.getBitmap());
        TextView mTitle = new TextView(mActivity);
        mTitle.setText(ad.getTitle());
        mLayout.addView(mImage);
        mLayout.addView(mTitle);
        mLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ad.openLink(mActivity);
            }
        });
        return mLayout;
    }

    /**
     * Shows the ad full screen with a close button. Showing sends "show"; closing sends "reward"
     * for a video reward (type 3), then "close".
     */
    @Override
    public boolean show(final Activity mActivity, final int adType)
    {
        if (!isReadyForAdType(adType))
        {
            return false;
        }
        final Dialog mDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout mLayout = new LinearLayout(mActivity);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        Button mClose = new Button(mActivity);
        mClose.setText("X");
        mClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
            }
        });
        mLayout.addView(mClose);
        mLayout.addView(adView(mActivity));
        mDialog.setContentView(mLayout);
        // Fires on the X button and on any other dismissal, so the reward and close messages go
        // out whichever way the dialog ends.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (adType == 3)
                {
                    sendMessage("reward");
                }
                fullScreenClosed(mActivity, adType);
            }
        });
        mDialog.show();
        sendMessage("show");
        return true;
    }

    @Override
    public ViewGroup getBanner(Activity mActivity)
    {
        return isReadyForAdType(1) ? adView(mActivity) : null;
    }

    @Override
    public CMSAd getNativeAd(Activity mActivity)
    {
        if (!isReadyForAdType(4))
        {
            return null;
        }
        mAd.setForActionId(mActionId);
        return mAd;
    }
}
