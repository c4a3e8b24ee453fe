/*
 * Demonstrates the SDK from an activity. onCreate builds a vertical layout of three buttons and a
 * title view, and onResume and onPause hand the activity to the SDK and take it back. The SDK then
 * calls the CMSMainInterface methods below. Every callback goes through log, which writes to
 * logcat and also appends to mCallbacks. The banner and native callbacks also fetch their ad and
 * put it on screen, and the consent callback answers at once.
 */
package com.cms.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cms.CMSMainNM;
import com.cms.models.ads.CMSAd;

import java.util.ArrayList;
import java.util.List;

/**
 * An app that uses the CMS SDK: it resumes and pauses the SDK with its lifecycle, accepts consent,
 * puts up the banner and the native ad's title when they are available, has buttons for the
 * interstitial, the rewarded video and removing ads, and logs every callback.
 */
public class ExampleActivity extends Activity implements CMSMainNM.CMSMainInterface
{
    /**
     * Public so a test can poll it. Entries read "callback actionId", such as
     * "nativeAvaiableForActionID native", or just the callback name when there is no action id.
     */
    public final List<String> mCallbacks = new ArrayList<>();
    private LinearLayout mLayout;
    private TextView mNativeTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mLayout = new LinearLayout(this);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        // Each button passes a fixed action id to the SDK; removing ads takes none.
        addButton("Interstitial", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CMSMainNM.showInterstitialForActionID(ExampleActivity.this, "inter");
            }
        });
        addButton("Video", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CMSMainNM.showVideoRewardlForActionID(ExampleActivity.this, "video");
            }
        });
        addButton("Remove ads", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CMSMainNM.removeADS();
            }
        });
        // Added before setContentView, so the native title sits under the buttons and banners
        // added later go below it.
        mNativeTitle = new TextView(this);
        mLayout.addView(mNativeTitle);
        setContentView(mLayout);
    }

    private void addButton(String text, View.OnClickListener listener)
    {
        Button mButton = new Button(this);
        mButton.setText(text);
        mButton.setOnClickListener(listener);
        mLayout.addView(mButton);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Called on every return to the front, not only once, with this activity, which also
        // implements the callback interface.
        CMSMainNM.resume(this, this);
    }

    @Override
    protected void onPause()
    {
        // The SDK is paused before super.onPause, the mirror of onResume, which resumes it after
        // super.onResume.
        CMSMainNM.pause(this);
        super.onPause();
    }

    private void log(String callback, String actionId)
    {
        Log.d("CMSExample", callback + " " + actionId);
        // Logcat gets "null" for a missing action id, while the list stores the bare callback
        // name.
        mCallbacks.add(actionId != null ? callback + " " + actionId : callback);
    }

    @Override
    public void bannerAvaiableForActionID(String actionId)
    {
        log("bannerAvaiableForActionID", actionId);
        // May be null. Each availability callback that returns a view appends another one to the
        // layout.
        ViewGroup mBanner = CMSMainNM.bannerViewForActionID(this, actionId);
        if (mBanner != null)
        {
            mLayout.addView(mBanner);
        }
    }

    @Override
    public void bannerUnavaibleForActionID(String actionId)
    {
        log("bannerUnavaibleForActionID", actionId);
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionId)
    {
        log("startInterstitialAvaiableForActionID", actionId);
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionId)
    {
        log("startInterstitialUnavaiableForActionID", actionId);
    }

    @Override
    public void videoRewardedForActionID(String actionId)
    {
        log("videoRewardedForActionID", actionId);
    }

    @Override
    public void videoRewardedAvaiableForActionID(String actionId)
    {
        log("videoRewardedAvaiableForActionID", actionId);
    }

    @Override
    public void videoRewardedUnavaiableForActionID(String actionId)
    {
        log("videoRewardedUnavaiableForActionID", actionId);
    }

    @Override
    public void cmsStarted()
    {
        log("cmsStarted", null);
    }

    @Override
    public void optionsReady()
    {
        log("optionsReady", null);
    }

    @Override
    public void takeoverADhiddenForActionID(String actionId)
    {
        log("takeoverADhiddenForActionID", actionId);
    }

    @Override
    public void takeoverADdisplayedForActionID(String actionId)
    {
        log("takeoverADdisplayedForActionID", actionId);
    }

    @Override
    public void nativeDidClick(String actionId)
    {
        log("nativeDidClick", actionId);
    }

    @Override
    public void nativeAvaiableForActionID(String actionId)
    {
        log("nativeAvaiableForActionID", actionId);
        // Only the title of the native ad is shown, and a later native callback overwrites it.
        CMSAd mAd = CMSMainNM.getNativeAdForActionID(this, actionId);
        if (mAd != null)
        {
            mNativeTitle.setText(mAd.getTitle());
        }
    }

    @Override
    public void nativeUnavaiableForActionID(String actionId)
    {
        log("nativeUnavaiableForActionID", actionId);
    }

    @Override
    public void onNeedConsent()
    {
        log("onNeedConsent", null);
        // Consent is accepted straight away, with no prompt to the user.
        CMSMainNM.consentAccepted();
    }
}
