package com.cms.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example app under Robolectric against the CMS server stand-in on this machine's port
 * 8080, and prints every callback it received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun
{
    @Test
    public void run() throws InterruptedException
    {
        ExampleActivity mActivity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        for (int i = 0; i < 500 && !mActivity.mCallbacks.contains("nativeAvaiableForActionID native"); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (String callback : mActivity.mCallbacks)
        {
            System.out.println("callback: " + callback);
        }
    }
}
