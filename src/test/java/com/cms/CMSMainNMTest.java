/*
 * Runs the SDK end to end under Robolectric. Each test starts a local HTTP server over the sample
 * data, points CMSGetOptionParser.serverUrl at it, builds the example activity and checks the
 * callback names that the activity records in mCallbacks. Loading runs on background threads and
 * posted tasks, so the helpers advance the main looper in small steps with real sleeps until a
 * callback appears. setUp resets the SDK to bundled options, so a test that wants the server's
 * config calls startCMS(true, ...) itself before start. Within one test, SDK state such as consent
 * and stored preferences carries over from one restart to the next.
 */
package com.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.cms.example.ExampleActivity;
import com.cms.models.ads.CMSAd;
import com.cms.parsers.CMSGetOptionParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import cmsserver.CMSServer;

/**
 * Drives the SDK through the example app against the CMS server stand-in with the sample data:
 * the bundled config serves network ads and WB ads, the server's config house ads only.
 */
@RunWith(RobolectricTestRunner.class)
public class CMSMainNMTest
{
    /**
     * A new server for each test; stopping it midway forces the cache and file fallbacks.
     */
    private HttpServer mServer;
    /**
     * Holds the callback log that every assertion reads.
     */
    private ExampleActivity mActivity;

    @Before
    public void setUp() throws IOException
    {
        // The port is read back from the running server, so the URL matches whatever port it was
        // bound to.
        mServer = CMSServer.start(new File("stubs/data"), 0);
        CMSGetOptionParser.serverUrl = "http://localhost:" + mServer.getAddress().getPort() + "/";
        // drops the instance of the test before
        CMSMainNM.startCMS(false, false);
        CMSMainNM.loadingHidden = true;
    }

    @After
    public void tearDown()
    {
        // A zero delay stops the server at once, without waiting for open exchanges to finish.
        mServer.stop(0);
    }

    private ExampleActivity start()
    {
        // setup() drives create, start and resume, and the example activity starts the SDK from
        // its lifecycle, so tests need no resume before the first callbacks.
        mActivity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        return mActivity;
    }

    /**
     * Runs the main looper, its clock going on with real time, until the condition holds.
     */
    private void waitUntil(BooleanSupplier condition) throws InterruptedException
    {
        // At most 1000 rounds of 10 ms, about 10 s of looper time; on timeout it returns quietly,
        // so callers assert afterwards.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep lets background work such as the HTTP requests finish while the
            // looper clock moves on.
            Thread.sleep(10);
        }
    }

    private void waitFor(String callback) throws InterruptedException
    {
        waitUntil(() -> mActivity.mCallbacks.contains(callback));
        // The failure message lists every callback seen, which shows what arrived instead.
        assertTrue(callback + " in " + mActivity.mCallbacks, mActivity.mCallbacks.contains(callback));
    }

    private int count(String callback)
    {
        return Collections.frequency(mActivity.mCallbacks, callback);
    }

    /**
     * Restarts the SDK with options from the server and waits for them.
     */
    private void restartFromServer() throws InterruptedException
    {
        // Counting first makes the wait look for a new optionsReady rather than one from earlier.
        int optionsReady = count("optionsReady");
        // Server mode is switched on here; the resume with the activity as listener is what
        // triggers the reload.
        CMSMainNM.startCMS(true, false);
        CMSMainNM.resume(mActivity, mActivity);
        waitUntil(() -> count("optionsReady") > optionsReady);
    }

    private void closeAd()
    {
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissal queues its listener on the main looper, so idling delivers the rewarded and
        // closed reports before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resumeStartsAndReportsEveryAction() throws InterruptedException
    {
        start();
        waitFor("nativeAvaiableForActionID native");
        waitFor("bannerAvaiableForActionID banner");
        waitFor("videoRewardedAvaiableForActionID video");
        // The first three callbacks come in a fixed order, ahead of any other availability report.
        assertEquals("cmsStarted", mActivity.mCallbacks.get(0));
        assertEquals("optionsReady", mActivity.mCallbacks.get(1));
        assertEquals("startInterstitialAvaiableForActionID start", mActivity.mCallbacks.get(2));
        assertEquals(1, count("optionsReady"));
        // A second resume within 5 minutes re-reports after 250 ms.
        CMSMainNM.pause(mActivity);
        CMSMainNM.resume(mActivity, mActivity);
        // 300 ms covers the 250 ms delay; cmsStarted stays at one because no new instance is
        // built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, count("cmsStarted"));
        assertEquals(2, count("optionsReady"));
        assertEquals(2, count("videoRewardedAvaiableForActionID video"));
    }

    @Test
    public void optionsComeFromServerThenCacheThenFile() throws InterruptedException
    {
        // In server mode the sample data gives game.level 5; the bundled file gives 3.
        CMSMainNM.startCMS(true, false);
        start();
        waitFor("optionsReady");
        assertEquals("5", CMSMainNM.valueOfFieldForOptionID(mActivity, "game", "level"));
        // With the server down, the answer cached by the first load still supplies 5.
        mServer.stop(0);
        restartFromServer();
        assertEquals("5", CMSMainNM.valueOfFieldForOptionID(mActivity, "game", "level"));
        // commit writes synchronously, so the cache is gone before the restart and only the
        // bundled file remains.
        mActivity.getSharedPreferences("com.cms.kovacnica", Context.MODE_PRIVATE).edit().clear().commit();
        restartFromServer();
        assertEquals("3", CMSMainNM.valueOfFieldForOptionID(mActivity, "game", "level"));
    }

    @Test
    public void pauseOverFiveMinutesRebuilds() throws Exception
    {
        start();
        waitFor("optionsReady");
        CMSMainNM.pause(mActivity);
        // the pause was six minutes ago
        Field mInstance = CMSMainNM.class.getDeclaredField("mInstance");
        Field lastPauseTime = CMSMainNM.class.getDeclaredField("lastPauseTime");
        mInstance.setAccessible(true);
        lastPauseTime.setAccessible(true);
        // 360000 ms is six minutes, past the five-minute limit that resume checks.
        lastPauseTime.setLong(mInstance.get(null), System.currentTimeMillis() - 360000);
        CMSMainNM.resume(mActivity, mActivity);
        // A second cmsStarted shows that a new instance was built.
        assertEquals(2, count("cmsStarted"));
    }

    @Test
    public void pauseDuringLoadingHoldsTheLoadUntilResume() throws InterruptedException
    {
        // the options load ends while paused
        List<Runnable> mTasks = new ArrayList<>();
        // AsyncTasks are queued instead of run, so the options load cannot finish before the
        // pause.
        ShadowPausedAsyncTask.overrideExecutor(mTasks::add);
        start();
        CMSMainNM.pause(mActivity);
        // Passing null restores the default executor before the queued tasks run, so any tasks
        // they start run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        mTasks.forEach(Runnable::run);
        // optionsReady still arrives while paused, but the ads wait for the resume.
        waitFor("optionsReady");
        CMSMainNM.resume(mActivity, mActivity);
        waitFor("nativeAvaiableForActionID native");
        // the server's AdMob start ad leaves the rest to the 6 s fallback, which comes due while paused
        restartFromServer();
        CMSMainNM.pause(mActivity);
        // Seven seconds of looper time passes the 6 s fallback while the SDK is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        CMSMainNM.resume(mActivity, mActivity);
        waitUntil(() -> count("nativeAvaiableForActionID native") >= 2);
        // Exactly two in all: the earlier one and the one after this resume, so the paused
        // fallback was neither lost nor run twice.
        assertEquals(2, count("nativeAvaiableForActionID native"));
    }

    @Test
    public void consentIsAskedUntilAcceptedAndAgainAfterWithdraw() throws InterruptedException
    {
        // The example activity answers onNeedConsent by accepting, so loading goes on without
        // further calls.
        CMSMainNM.startCMS(true, false);
        start();
        waitFor("onNeedConsent");
        // the example accepted it, so loading goes on
        waitFor("nativeAvaiableForActionID native");
        // Once consent is accepted, the app is told to offer a withdraw option.
        assertTrue(CMSMainNM.shouldShowWithdraw());
        restartFromServer();
        // Accepted consent survives the restart, so it is not asked for again.
        assertEquals(1, count("onNeedConsent"));
        CMSMainNM.withdrawConsent(mActivity, mActivity);
        waitUntil(() -> count("onNeedConsent") >= 2);
        // Withdrawing clears the consent, so the SDK asks again.
        assertEquals(2, count("onNeedConsent"));
        // an app that accepts while paused, on its consent screen, has its ads loaded at resume
        CMSMainNM.CMSMainInterface mAsking = (CMSMainNM.CMSMainInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CMSMainNM.CMSMainInterface.class}, (proxy, method, args) ->
        {
            // Logs the way the example activity does, method name plus first argument, but does
            // nothing else, so it never accepts consent itself.
            mActivity.mCallbacks.add(args == null ? method.getName() : method.getName() + " " + args[0]);
            return null;
        });
        CMSMainNM.withdrawConsent(mActivity, mAsking);
        waitUntil(() -> count("onNeedConsent") >= 3);
        CMSMainNM.pause(mActivity);
        // Accepted while paused, so the ad load has to wait for the resume below.
        CMSMainNM.consentAccepted();
        int natives = count("nativeAvaiableForActionID native");
        CMSMainNM.resume(mActivity, mAsking);
        // Seven seconds of looper time lets the delayed loading steps due in that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        waitUntil(() -> count("nativeAvaiableForActionID native") > natives);
        // Exactly one new native report follows the resume.
        assertEquals(natives + 1, count("nativeAvaiableForActionID native"));
    }

    @Test
    public void appOptionWrongIdGivesNullAndToast() throws InterruptedException
    {
        start();
        waitFor("optionsReady");
        assertEquals("3", CMSMainNM.valueOfFieldForOptionID(mActivity, "game", "level"));
        // A known option with an unknown field gives null and a toast rather than an exception.
        assertNull(CMSMainNM.valueOfFieldForOptionID(mActivity, "game", "lives"));
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("CMS ERROR!"));
    }

    @Test
    public void interstitialShowsClosesAndHoldsTheFullScreenSlot() throws InterruptedException
    {
        start();
        waitFor("videoRewardedAvaiableForActionID video");
        // "none" is not an action in the config, so it is never ready.
        assertTrue(CMSMainNM.isADreadyForActionID(mActivity, "inter"));
        assertFalse(CMSMainNM.isADreadyForActionID(mActivity, "none"));
        // True means the show was accepted; the displayed callback arrives only once the looper
        // runs.
        assertTrue(CMSMainNM.showInterstitialForActionID(mActivity, "inter"));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("takeoverADdisplayedForActionID inter");
        // one open ad: the first call while it is open is refused, the second is forced
        assertFalse(CMSMainNM.showVideoRewardlForActionID(mActivity, "video"));
        assertTrue(CMSMainNM.showVideoRewardlForActionID(mActivity, "video"));
        // The forced video is now on screen, so that action is no longer ready.
        assertFalse(CMSMainNM.isADreadyForActionID(mActivity, "video"));
        closeAd();
        // The hidden callback names the video, the ad shown last.
        waitFor("takeoverADhiddenForActionID video");
        // a closed ad is loaded again
        waitUntil(() -> CMSMainNM.isADreadyForActionID(mActivity, "video"));
        assertTrue(CMSMainNM.showVideoRewardlForActionID(mActivity, "video"));
    }

    @Test
    public void videoRewardIsRewardedThenClosedAndLoadedAgain() throws InterruptedException
    {
        start();
        waitFor("videoRewardedAvaiableForActionID video");
        assertTrue(CMSMainNM.showVideoRewardlForActionID(mActivity, "video"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CMSMainNM.unityVideoRewardIsPlaying);
        // without a network, the next load after the close finds no ad
        shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        closeAd();
        waitFor("videoRewardedUnavaiableForActionID video");
        int reward = mActivity.mCallbacks.indexOf("videoRewardedForActionID video");
        // The reward has to be reported before the hidden callback for the same action.
        assertTrue(reward >= 0 && reward < mActivity.mCallbacks.indexOf("takeoverADhiddenForActionID video"));
        // The playing flag is cleared when the video closes.
        assertFalse(CMSMainNM.unityVideoRewardIsPlaying);
        assertFalse(CMSMainNM.isADreadyForActionID(mActivity, "video"));
    }

    @Test
    public void exitInterstitialShows() throws InterruptedException
    {
        start();
        waitFor("videoRewardedAvaiableForActionID video");
        // The exit call refuses "inter" and accepts "exit".
        assertFalse(CMSMainNM.showExitInterstitialForActionID(mActivity, "inter"));
        assertTrue(CMSMainNM.showExitInterstitialForActionID(mActivity, "exit"));
        waitFor("takeoverADdisplayedForActionID exit");
    }

    @Test
    public void startInterstitialShowsOnce() throws InterruptedException
    {
        start();
        waitFor("startInterstitialAvaiableForActionID start");
        assertTrue(CMSMainNM.showStartInterstitialForActionID(mActivity, "start"));
        waitFor("takeoverADdisplayedForActionID start");
        closeAd();
        waitFor("takeoverADhiddenForActionID start");
        shadowOf(Looper.getMainLooper()).idle();
        // A second show after the close is refused: the start interstitial is offered once.
        assertFalse(CMSMainNM.showStartInterstitialForActionID(mActivity, "start"));
    }

    @Test
    public void networkStartAdFollowsTheLoadingView() throws InterruptedException
    {
        // the server's config starts with an AdMob start ad, then a WB one
        CMSMainNM.startCMS(true, false);
        // The loading view is reported visible before the activity starts the SDK.
        CMSMainNM.loadingStarted();
        start();
        waitFor("startInterstitialAvaiableForActionID start");
        // Hidden only after the start ad was offered, so showing it still works.
        CMSMainNM.loadingHidden();
        assertTrue(CMSMainNM.showStartInterstitialForActionID(mActivity, "start"));
        // with the loading view hidden, the AdMob start ad is not loaded and nothing is offered
        CMSMainNM.startCMS(true, false);
        CMSMainNM.resume(mActivity, mActivity);
        // 5000 ms of looper time passes without a second start offer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, count("startInterstitialAvaiableForActionID start"));
    }

    @Test
    public void bannerViewShowsTheAd() throws InterruptedException
    {
        start();
        waitFor("bannerAvaiableForActionID banner");
        ViewGroup mBanner = CMSMainNM.bannerViewForActionID(mActivity, "banner");
        assertNotNull(mBanner);
        // The returned container holds the ad's view as a child.
        assertTrue(mBanner.getChildCount() > 0);
        // An action that is not a banner gives null.
        assertNull(CMSMainNM.bannerViewForActionID(mActivity, "video"));
    }

    @Test
    public void nativeAdClickAndUse() throws InterruptedException
    {
        start();
        waitFor("nativeAvaiableForActionID native");
        CMSAd mAd = CMSMainNM.getNativeAdForActionID(mActivity, "native");
        assertNotNull(mAd.getTitle());
        assertTrue(CMSMainNM.shouldRemoveNativeAd());
        mAd.onClick(mActivity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("nativeDidClick native"));
        // After a click the app is told not to remove the native ad.
        assertFalse(CMSMainNM.shouldRemoveNativeAd());
        // Marking the ad used starts a new native load, which brings a second availability report.
        CMSMainNM.nativeAdUsed(mActivity, "native");
        waitUntil(() -> count("nativeAvaiableForActionID native") >= 2);
        assertEquals(2, count("nativeAvaiableForActionID native"));
    }

    @Test
    public void removeAdsDisablesOnlyDisableableActions() throws InterruptedException
    {
        start();
        waitFor("videoRewardedAvaiableForActionID video");
        CMSMainNM.removeADS();
        assertTrue(CMSMainNM.adsRemoved());
        // Only the disableable banner and native actions report unavailable; the video stays
        // available.
        assertEquals(1, count("bannerUnavaibleForActionID banner"));
        assertEquals(1, count("nativeUnavaiableForActionID native"));
        assertEquals(0, count("videoRewardedUnavaiableForActionID video"));
        // The interstitial is refused while the rewarded video below still shows.
        assertFalse(CMSMainNM.showInterstitialForActionID(mActivity, "inter"));
        assertTrue(CMSMainNM.showVideoRewardlForActionID(mActivity, "video"));
        CMSMainNM.enableAds();
        assertFalse(CMSMainNM.adsRemoved());
    }

    /**
     * An application that keeps the component callbacks registered with it.
     */
    public static class CallbackListApplication extends Application
    {
        /**
         * Mirrors the registrations so the test can count the callbacks still registered.
         */
        final List<ComponentCallbacks> mComponentCallbacks = new ArrayList<>();

        @Override
        public void registerComponentCallbacks(ComponentCallbacks callback)
        {
            super.registerComponentCallbacks(callback);
            mComponentCallbacks.add(callback);
        }

        @Override
        public void unregisterComponentCallbacks(ComponentCallbacks callback)
        {
            super.unregisterComponentCallbacks(callback);
            mComponentCallbacks.remove(callback);
        }
    }

    @Test
    @Config(application = CallbackListApplication.class)
    public void hiddenUiStopsAndNextResumeRebuilds() throws InterruptedException
    {
        start();
        waitFor("optionsReady");
        List<ComponentCallbacks> mComponentCallbacks = ((CallbackListApplication) mActivity.getApplication()).mComponentCallbacks;
        int callbacks = mComponentCallbacks.size();
        // The UI-hidden trim level makes the SDK stop, so the next resume builds a new instance.
        mActivity.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        CMSMainNM.resume(mActivity, mActivity);
        assertEquals(2, count("cmsStarted"));
        // the dropped instance no longer hears memory events
        assertEquals(callbacks, mComponentCallbacks.size());
    }

    @Test
    public void houseAdsServeTheServersOptions() throws InterruptedException
    {
        // Options come from the server here, whose config serves house ads.
        CMSMainNM.startCMS(true, true);
        start();
        waitFor("nativeAvaiableForActionID native");
        // Both full-screen actions become ready later than the native report, so the test waits
        // for them.
        waitUntil(() -> CMSMainNM.isADreadyForActionID(mActivity, "exit") && CMSMainNM.isADreadyForActionID(mActivity, "inter"));
        assertTrue(CMSMainNM.isADreadyForActionID(mActivity, "inter"));
        assertTrue(CMSMainNM.showExitInterstitialForActionID(mActivity, "exit"));
        closeAd();
        // a WB video reward rewards on its close
        assertTrue(CMSMainNM.showVideoRewardlForActionID(mActivity, "video"));
        closeAd();
        // Exactly one reward, reported when the house video closes.
        assertEquals(1, count("videoRewardedForActionID video"));
    }

    @Test
    public void houseAdsAreAskedForTheIpCountry() throws InterruptedException
    {
        start();
        waitFor("nativeAvaiableForActionID native");
        // Waits until the country lookup has stored the IP country in preferences.
        waitUntil(() -> mActivity.getSharedPreferences("com.cms.kovacnica", Context.MODE_PRIVATE).contains("com.cms.kovacnica.ipCountry"));
        // Restarts with bundled options; the house-ad request now carries the stored country.
        CMSMainNM.startCMS(false, false);
        CMSMainNM.resume(mActivity, mActivity);
        waitUntil(() -> CMSMainNM.getNativeAdForActionID(mActivity, "native") != null && CMSMainNM.getNativeAdForActionID(mActivity, "native").getTitle().equals("WB for RS"));
        // The title is the one the sample data gives for the stored IP country.
        assertEquals("WB for RS", CMSMainNM.getNativeAdForActionID(mActivity, "native").getTitle());
    }
}
