package adsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the four ad networks' SDKs (AdMob, Audience Network, ironSource, Unity Ads), which
 * cannot be had here. It is none of their code and serves no real ads: one network per name, which
 * once started loads a plain ad for any placement while the device has a network, shows it as a
 * plain full-screen view with a close button, gives a plain banner view and a native ad's text,
 * and reports loaded, failed, shown, rewarded, closed and clicked to its listeners.
 */
public class AdNetwork
{
    public interface Listener
    {
        void onAdEvent(String placement, String event);
    }

    private static final Map<String, AdNetwork> sNetworks = new HashMap<>();
    private final String mName;
    private final List<Listener> mListeners = new ArrayList<>();
    private final Map<String, String> mLoadedFormats = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mStarted = false;

    private AdNetwork(String name)
    {
        mName = name;
    }

    public static synchronized AdNetwork get(String name)
    {
        if (!sNetworks.containsKey(name))
        {
            sNetworks.put(name, new AdNetwork(name));
        }
        return sNetworks.get(name);
    }

    public void init(Context context)
    {
        mStarted = true;
    }

    public synchronized void addListener(Listener listener)
    {
        mListeners.add(listener);
    }

    public synchronized void removeListener(Listener listener)
    {
        mListeners.remove(listener);
    }

    /**
     * Loads an ad of a format ("banner", "interstitial", "rewarded", "native"); the answer, loaded
     * or failed, comes on the main thread.
     */
    public void load(Context context, final String placement, String format)
    {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        final boolean loaded = mStarted && placement != null && placement.length() > 0 && mNetworkInfo != null && mNetworkInfo.isConnected();
        if (loaded)
        {
            mLoadedFormats.put(placement, format);
        }
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                report(placement, loaded ? "loaded" : "failed");
            }
        });
    }

    /**
     * Shows a loaded full-screen ad once; false when none is loaded for the placement.
     */
    public boolean show(Activity activity, final String placement)
    {
        final String format = mLoadedFormats.remove(placement);
        if (format == null || format.equals("banner") || format.equals("native"))
        {
            return false;
        }
        final Dialog mDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout mLayout = new LinearLayout(activity);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        Button mClose = new Button(activity);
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
        mLayout.addView(text(activity, mName + " " + format + " " + placement));
        mDialog.setContentView(mLayout);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (format.equals("rewarded"))
                {
                    report(placement, "rewarded");
                }
                report(placement, "closed");
            }
        });
        mDialog.show();
        report(placement, "shown");
        return true;
    }

    /**
     * A loaded banner's view, or null.
     */
    public View banner(Context context, final String placement)
    {
        if (!"banner".equals(mLoadedFormats.get(placement)))
        {
            return null;
        }
        TextView mBanner = text(context, mName + " banner " + placement);
        mBanner.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                report(placement, "clicked");
            }
        });
        return mBanner;
    }

    /**
     * A loaded native ad's text, or null.
     */
    public String nativeText(String placement)
    {
        return "native".equals(mLoadedFormats.get(placement)) ? mName + " native " + placement : null;
    }

    private TextView text(Context context, String text)
    {
        TextView mText = new TextView(context);
        mText.setText(text);
        return mText;
    }

    private void report(String placement, String event)
    {
        List<Listener> listeners;
        synchronized (this)
        {
            listeners = new ArrayList<>(mListeners);
        }
        for (Listener listener : listeners)
        {
            listener.onAdEvent(placement, event);
        }
    }
}
