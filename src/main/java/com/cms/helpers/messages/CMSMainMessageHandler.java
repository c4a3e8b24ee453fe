package com.cms.helpers.messages;

import java.util.ArrayList;
import java.util.List;

/**
 * The one message bus of the SDK. Providers post their results for their action, actions post
 * CMSMainMessages for CMSMainNM, and each notification reaches every registered observer.
 */
public class CMSMainMessageHandler
{
    private static final CMSMainMessageHandler mInstance = new CMSMainMessageHandler();
    private final List<CMSObserver> mObservers = new ArrayList<>();

    public static CMSMainMessageHandler getInstance()
    {
        return mInstance;
    }

    public synchronized void register(CMSObserver observer)
    {
        if (!mObservers.contains(observer))
        {
            mObservers.add(observer);
        }
    }

    public synchronized void unregister(CMSObserver observer)
    {
        mObservers.remove(observer);
    }

    public void sendNotification(Object notification)
    {
        List<CMSObserver> observers;
        synchronized (this)
        {
            // A copy, so that an observer may register or unregister while it is notified.
            observers = new ArrayList<>(mObservers);
        }
        for (CMSObserver observer : observers)
        {
            observer.receiveNotification(notification);
        }
    }
}
